package com.valvador.hidechat;

import android.graphics.Bitmap;

/**
 * Passes results of the d.c.c_2 callback to MainScreenActivity.saveBitmapToFile. A non-Bitmap
 * argument throws ClassCastException.
 */
final class BitmapCallback implements d.c.c_2 {
    private final MainScreenActivity activity;

    private BitmapCallback(MainScreenActivity activity) {
        this.activity = activity;
    }

    public static d.c.c_2 of(MainScreenActivity activity) {
        return new BitmapCallback(activity);
    }

    @Override
    public Object a(Object obj) {
        return this.activity.saveBitmapToFile((Bitmap) obj);
    }
}
