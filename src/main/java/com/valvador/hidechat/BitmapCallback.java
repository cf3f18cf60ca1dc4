package com.valvador.hidechat;

import android.graphics.Bitmap;

/**
 * Passes results of the rx.functions.Func1 callback to MainScreenActivity.saveBitmapToFile. A non-Bitmap
 * argument throws ClassCastException.
 */
final class BitmapCallback implements rx.functions.Func1 {
    private final MainScreenActivity activity;

    private BitmapCallback(MainScreenActivity activity) {
        this.activity = activity;
    }

    public static rx.functions.Func1 of(MainScreenActivity activity) {
        return new BitmapCallback(activity);
    }

    @Override
    public Object call(Object obj) {
        return this.activity.saveBitmapToFile((Bitmap) obj);
    }
}
