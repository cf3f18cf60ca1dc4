package com.valvador.hidechat;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.widget.TextView;

import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Collections;

/**
 * Shared test set-up: the curtain handler is a singleton that would keep the first test's activity.
 */
final class TestSupport {
    private TestSupport() {
    }

    static void resetCurtain() throws Exception {
        Field instance = MaskViewHandler.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** The system's running-service list shows the curtain service, so isServiceRunning() is true. */
    static void markCurtainRunning(Context context) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(context, MaskViewHandler.FloatHeadService.class);
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
    }

    /** The text of the latest styled toast. */
    static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }
}
