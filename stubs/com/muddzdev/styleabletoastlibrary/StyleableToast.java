// Stand-in for the styled toast library: a Toast whose view is a TextView with a rounded
// coloured background.
package com.muddzdev.styleabletoastlibrary;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

public class StyleableToast {
    private final Toast toast;

    private StyleableToast(Toast toast) {
        this.toast = toast;
    }

    public void show() {
        toast.show();
    }

    public static class Builder {
        private final Context context;
        private final String text;
        private int backgroundColor = Color.DKGRAY;
        private int textColor = Color.WHITE;
        private int length;

        public Builder(Context context, String text) {
            this.context = context;
            this.text = text;
        }

        public Builder backgroundColor(int backgroundColor) { this.backgroundColor = backgroundColor; return this; }
        public Builder textColor(int textColor) { this.textColor = textColor; return this; }
        /** Toast.LENGTH_SHORT or Toast.LENGTH_LONG. */
        public Builder length(int length) { this.length = length; return this; }

        @SuppressWarnings("deprecation")
        public StyleableToast build() {
            GradientDrawable background = new GradientDrawable();
            background.setColor(backgroundColor);
            background.setCornerRadius(48);
            TextView view = new TextView(context);
            view.setText(text);
            view.setTextColor(textColor);
            view.setGravity(Gravity.CENTER);
            view.setBackground(background);
            view.setPadding(32, 20, 32, 20);
            Toast toast = new Toast(context);
            toast.setView(view);
            toast.setDuration(length);
            return new StyleableToast(toast);
        }
    }
}
