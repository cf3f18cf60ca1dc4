// Stand-in for the colour picker library: a dialog showing a grid of colour swatches.
package petrov.kristiyan.colorpicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.GridLayout;

public class ColorPicker {
    public interface OnChooseColorListener {
        void onChooseColor(int position, int color);

        void onCancel();
    }

    private final Activity activity;
    private int[] colors = new int[0];
    private OnChooseColorListener listener;
    private AlertDialog dialog;

    public ColorPicker(Activity activity) {
        this.activity = activity;
    }

    public ColorPicker setColors(int... colors) {
        this.colors = colors.clone();
        return this;
    }

    public ColorPicker setOnChooseColorListener(OnChooseColorListener listener) {
        this.listener = listener;
        return this;
    }

    /** Shows the dialog; each swatch view is tagged with its position (an Integer). */
    public void show() {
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
                // A tap on a swatch closes the dialog and reports its colour at once in this stub,
                // whereas the library calls this listener only when its OK button is pressed.
                if (listener != null) listener.onChooseColor(position, color);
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
        if (listener != null) listener.onCancel();
    }
}
