// Stand-in for the styled toast library: a Toast whose view is a TextView with a rounded
// coloured background.
package com.muddzdev.styleabletoastlibrary;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

public class b_2 {
    private final Toast toast;

    private b_2(Toast toast) {
        this.toast = toast;
    }

    /** Shows the toast. */
    public void e() {
        toast.show();
    }

    public static class a_2 {
        private final Context context;
        private final String text;
        private int backgroundColor = Color.DKGRAY;
        private int textColor = Color.WHITE;
        private int length;

        public a_2(Context context, String text) {
            this.context = context;
            this.text = text;
        }

        public a_2 a(int backgroundColor) { this.backgroundColor = backgroundColor; return this; }
        public a_2 b(int textColor) { this.textColor = textColor; return this; }
        /** 0 short, 1 long. */
        public a_2 c(int length) { this.length = length; return this; }

        @SuppressWarnings("deprecation")
        public b_2 a() {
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
            toast.setDuration(length == 1 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
            return new b_2(toast);
        }
    }
}
