// Stand-in for the colour picker library: a dialog showing a grid of colour swatches.
package petrov.kristiyan.colorpicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.GridLayout;

public class b_2 {
    public interface a_2 {
        /** A colour was picked. */
        void a(int position, int color);

        /** The dialog was cancelled. */
        void a();
    }

    private final Activity activity;
    private int[] colors = new int[0];
    private a_2 listener;
    private AlertDialog dialog;

    public b_2(Activity activity) {
        this.activity = activity;
    }

    public b_2 a(int[] colors) {
        this.colors = colors.clone();
        return this;
    }

    public b_2 a(a_2 listener) {
        this.listener = listener;
        return this;
    }

    /** Shows the dialog; each swatch view is tagged with its position (an Integer). */
    public void a() {
        int gap = Math.round(6 * activity.getResources().getDisplayMetrics().density);
        GridLayout grid = new GridLayout(activity);
        grid.setColumnCount(5);
        grid.setPadding(gap, gap, gap, gap);
        for (int i = 0; i < colors.length; i++) {
            final int position = i;
            final int color = colors[i];
            GradientDrawable swatch = new GradientDrawable();
            swatch.setShape(GradientDrawable.OVAL);
            swatch.setColor(color);
            View view = new View(activity);
            view.setBackground(swatch);
            view.setTag(position);
            view.setOnClickListener(v -> {
                dialog.dismiss();
                if (listener != null) listener.a(position, color);
            });
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            lp.width = lp.height = gap * 7;
            lp.setMargins(gap, gap, gap, gap);
            grid.addView(view, lp);
        }
        dialog = new AlertDialog.Builder(activity)
                .setTitle("Choose a colour")
                .setView(grid)
                .setNegativeButton(android.R.string.cancel, (d, which) -> cancelled())
                .setOnCancelListener(d -> cancelled())
                .create();
        dialog.show();
    }

    private void cancelled() {
        if (listener != null) listener.a();
    }
}
