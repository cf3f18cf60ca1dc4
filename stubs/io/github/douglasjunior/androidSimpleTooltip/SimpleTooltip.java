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

public class SimpleTooltip {
    public interface OnDismissListener {
        void onDismiss(SimpleTooltip tooltip);
    }

    public interface OnShowListener {
        void onShow(SimpleTooltip tooltip);
    }

    private final Builder options;
    private PopupWindow popup;
    private boolean cancelled;

    private SimpleTooltip(Builder options) {
        this.options = options;
    }

    /** Shows the tooltip once the anchor is attached to a window. */
    public void show() {
        cancelled = false;
        options.anchor.post(this::showNow);
    }

    /** Dismisses the tooltip, or cancels a show still pending. */
    public void dismiss() {
        cancelled = true;
        if (popup != null && popup.isShowing()) popup.dismiss();
    }

    private void showNow() {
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
        if (options.dismissOnInsideTouch) content.setOnClickListener(v -> dismiss());

        popup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(options.dismissOnOutsideTouch);
        popup.setOnDismissListener(() -> {
            if (options.dismissListener != null) options.dismissListener.onDismiss(this);
        });

        content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int w = content.getMeasuredWidth(), h = content.getMeasuredHeight(), m = Math.round(options.margin);
        int[] loc = new int[2];
        anchor.getLocationOnScreen(loc);
        // Centred on the anchor, above it for Gravity.TOP and below it otherwise.
        int x = loc[0] + (anchor.getWidth() - w) / 2;
        // Any gravity other than Gravity.TOP puts the tooltip below the anchor in this stub, and
        // no arrow or overlay is drawn, whereas the library can also place it to the start or end
        // side and shows an arrow by default.
        int y = options.gravity == Gravity.TOP ? loc[1] - h - m : loc[1] + anchor.getHeight() + m;
        popup.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
        if (options.showListener != null) options.showListener.onShow(this);
    }

    public static class Builder {
        private final Context context;
        private View anchor;
        private TextView content;
        private String text;
        private int backgroundColor = Color.DKGRAY;
        private float margin;
        private boolean dismissOnOutsideTouch = true, dismissOnInsideTouch = true;
        private int gravity = Gravity.BOTTOM;
        private OnDismissListener dismissListener;
        private OnShowListener showListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder anchorView(View anchor) { this.anchor = anchor; return this; }
        public Builder contentView(TextView content) { this.content = content; return this; }
        public Builder text(String text) { this.text = text; return this; }
        public Builder backgroundColor(int backgroundColor) { this.backgroundColor = backgroundColor; return this; }
        public Builder margin(float margin) { this.margin = margin; return this; }
        public Builder dismissOnOutsideTouch(boolean dismissOnOutsideTouch) { this.dismissOnOutsideTouch = dismissOnOutsideTouch; return this; }
        public Builder dismissOnInsideTouch(boolean dismissOnInsideTouch) { this.dismissOnInsideTouch = dismissOnInsideTouch; return this; }
        public Builder gravity(int gravity) { this.gravity = gravity; return this; }
        public Builder onDismissListener(OnDismissListener listener) { this.dismissListener = listener; return this; }
        public Builder onShowListener(OnShowListener listener) { this.showListener = listener; return this; }

        public SimpleTooltip build() {
            if (anchor == null) throw new IllegalStateException("Tooltip needs an anchor view");
            return new SimpleTooltip(this);
        }
    }
}
