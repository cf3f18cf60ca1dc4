package com.valvador.hidechat;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import java.io.IOException;

/**
 * The "display pop-up window" permission of MIUI devices, which is granted on the system's own
 * permission screen rather than through the overlay settings.
 */
public class OverlayPermission {
    /**
     * True on a device whose build.prop carries the MIUI version keys; false when it cannot be read.
     */
    public static boolean needsSpecialPermission() {
        try {
            BuildProperties properties = BuildProperties.load();
            return properties.getProperty("ro.miui.ui.version.code") != null
                    || properties.getProperty("ro.miui.ui.version.name") != null;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean hasPermission(Context context) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        return appOps.checkOpNoThrow("android:system_alert_window", Process.myUid(),
                context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }

    public static Intent createPermissionIntent(Context context, String packageName) {
        Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
        intent.putExtra("extra_pkgname", packageName);
        return intent;
    }
}
