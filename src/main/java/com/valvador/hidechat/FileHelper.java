package com.valvador.hidechat;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Snackbars, toasts, view animations, version lookup and cropped-bitmap saving. Holds its own
 * Preferences on the given context.
 */
public class FileHelper {
    private final Context context;
    Preferences preferences;

    public FileHelper(Context context) {
        this.context = context;
        preferences = new Preferences(this.context);
    }

    public void showSnackbar(Context context, String msg, boolean isRight) {
        if (!TextUtils.isEmpty(msg)) {
            // context must be a BaseActivity, or the cast throws ClassCastException. A null or
            // empty message shows nothing.
            Snackbar snackbar = Snackbar.make(((BaseActivity) context).findViewById(android.R.id.content), msg, Snackbar.LENGTH_LONG);
            View sbView = snackbar.getView();
            if (isRight) {
                sbView.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary));
            } else {
                sbView.setBackgroundColor(ContextCompat.getColor(context, R.color.red_bg));
            }
            TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
            textView.setMaxLines(5);
            // setTextAlignment exists from API 17; older versions center with gravity instead.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            } else {
                textView.setGravity(Gravity.CENTER_HORIZONTAL);
            }
            snackbar.show();
        }
    }

    public void setBoolean(String key, boolean value) {
        preferences.putBoolean(key, value);
    }

    public boolean getBoolean(String key) {
        return preferences.getBoolean(key);
    }

    /**
     * Returns null when the package info lookup fails.
     */
    public String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Writes a JPEG at quality 100 to a new path and returns it; a failed write throws, so the
     * caller's onError runs and nothing is stored.
     */
    public String saveBitmap(Bitmap bitmapImage) {
        String filePath = createCropPath();
        File file = new File(filePath);
        if (file.exists()) {
            file.delete();
        }
        try {
            FileOutputStream fos = new FileOutputStream(file);
            bitmapImage.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        } catch (Exception exception) {
            throw new RuntimeException(exception);
        }
        return filePath;
    }

    public String createCropPath() {
        // A dot-prefixed folder under external storage, created when first needed.
        File destPath = new File(Environment.getExternalStorageDirectory().getPath(), "maskview/.crop");
        if (!destPath.exists()) {
            destPath.mkdirs();
        }
        // Names the file by the current time in milliseconds. Two saves in the same millisecond
        // share a path, and saveBitmap then deletes the earlier file.
        return destPath.getAbsolutePath() + "/" + System.currentTimeMillis() + ".jpg";
    }

    public String getPathFromUri(Uri uri, Context context) {
        // Reads the "_data" column of the first row. When the resolver returns no cursor, no row
        // or no such column, the URI's own path is used.
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        if (cursor == null) {
            return uri.getPath();
        }
        int idx = cursor.getColumnIndex("_data");
        String path = cursor.moveToFirst() && idx >= 0 ? cursor.getString(idx) : uri.getPath();
        cursor.close();
        return path;
    }

    public void slideOutToTop(Context context, View view) {
        // GONE is set right after the animation starts. The slide-in and fade-in helpers set
        // VISIBLE before starting.
        view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_out_to_top));
        view.setVisibility(View.GONE);
    }

    public void slideInFromTop(Context context, View view) {
        view.setVisibility(View.VISIBLE);
        view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_in_from_top));
    }

    public void fadeOut(Context context, View view) {
        view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_out));
        view.setVisibility(View.GONE);
    }

    public void fadeIn(Context context, View view) {
        view.setVisibility(View.VISIBLE);
        view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_in));
    }

    public void showToast(Context context, String msg, int color_id) {
        // Background comes from color_id and the text is always white.
        new com.muddzdev.styleabletoastlibrary.StyleableToast.Builder(context, msg).backgroundColor(ContextCompat.getColor(context, color_id)).textColor(ContextCompat.getColor(context, R.color.white)).length(Toast.LENGTH_SHORT).build().show();
    }
}
