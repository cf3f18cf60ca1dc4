// Stand-in for the tooltip library: a PopupWindow holding a content view, placed next to an
// anchor view.
package io.github.douglasjunior.androidSimpleTooltip;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

public class c_2 {
    /** Dismiss listener. */
    public interface b_2 {
        void a(c_2 tooltip);
    }

    /** Show listener. */
    public interface c_3 {
        void a(c_2 tooltip);
    }

    private final a_2 options;
    private PopupWindow popup;
    private boolean cancelled;

    private c_2(a_2 options) {
        this.options = options;
    }

    /** Shows the tooltip once the anchor is attached to a window. */
    public void a() {
        cancelled = false;
        options.anchor.post(this::show);
    }

    /** Dismisses the tooltip, or cancels a show still pending. */
    public void b() {
        cancelled = true;
        if (popup != null && popup.isShowing()) popup.dismiss();
    }

    private void show() {
        View anchor = options.anchor;
        if (cancelled || !anchor.isAttachedToWindow() || (popup != null && popup.isShowing())) {
            return;
        }
        TextView content = options.content != null ? options.content : new TextView(options.context);
        if (content.getParent() instanceof ViewGroup) {
            ((ViewGroup) content.getParent()).removeView(content);
        }
        if (options.text != null) content.setText(options.text);
        GradientDrawable background = new GradientDrawable();
        background.setColor(options.backgroundColor);
        background.setCornerRadius(16);
        content.setBackground(background);
        if (options.dismissOnInsideTouch) content.setOnClickListener(v -> b());

        popup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(options.dismissOnOutsideTouch);
        popup.setOnDismissListener(() -> {
            if (options.dismissListener != null) options.dismissListener.a(this);
        });

        content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int w = content.getMeasuredWidth(), h = content.getMeasuredHeight(), m = Math.round(options.margin);
        int[] loc = new int[2];
        anchor.getLocationOnScreen(loc);
        // Centred on the anchor, above it for Gravity.TOP and below it otherwise.
        int x = loc[0] + (anchor.getWidth() - w) / 2;
        int y = options.gravity == Gravity.TOP ? loc[1] - h - m : loc[1] + anchor.getHeight() + m;
        popup.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
        if (options.showListener != null) options.showListener.a(this);
    }

    public static class a_2 {
        private final Context context;
        private View anchor;
        private TextView content;
        private String text;
        private int backgroundColor = Color.DKGRAY;
        private float margin;
        private boolean dismissOnOutsideTouch = true, dismissOnInsideTouch = true;
        private int gravity = Gravity.BOTTOM;
        private b_2 dismissListener;
        private c_3 showListener;

        public a_2(Context context) {
            this.context = context;
        }

        public a_2 a(View anchor) { this.anchor = anchor; return this; }
        public a_2 a(TextView content) { this.content = content; return this; }
        public a_2 a(String text) { this.text = text; return this; }
        public a_2 b(int backgroundColor) { this.backgroundColor = backgroundColor; return this; }
        public a_2 a(float margin) { this.margin = margin; return this; }
        public a_2 b(boolean dismissOnOutsideTouch) { this.dismissOnOutsideTouch = dismissOnOutsideTouch; return this; }
        public a_2 a(boolean dismissOnInsideTouch) { this.dismissOnInsideTouch = dismissOnInsideTouch; return this; }
        public a_2 a(int gravity) { this.gravity = gravity; return this; }
        public a_2 a(b_2 listener) { this.dismissListener = listener; return this; }
        public a_2 a(c_3 listener) { this.showListener = listener; return this; }

        public c_2 a() {
            if (anchor == null) throw new IllegalStateException("Tooltip needs an anchor view");
            return new c_2(this);
        }
    }
}
