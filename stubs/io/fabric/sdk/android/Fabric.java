// Stand-in for the crash reporting SDK entry point: no remote reporting, it only logs that
// each kit started.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public final class Fabric {
    private Fabric() {
    }

    public static void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            Log.i("Fabric", "Started kit " + kit.getClass().getName() + " for " + context.getPackageName());
        }
    }
}
