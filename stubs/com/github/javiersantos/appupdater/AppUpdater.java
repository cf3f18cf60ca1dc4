// Stand-in for the store-backed update checker library. There is no store to ask here, so a
// check never finds an update; it counts the check and logs the result.
package com.github.javiersantos.appupdater;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.github.javiersantos.appupdater.enums.Display;

import java.util.EnumSet;

public class AppUpdater {
    private final Context context;
    private final EnumSet<Display> displays = EnumSet.noneOf(Display.class);
    private int showEvery = 1;
    private boolean stopped;

    public AppUpdater(Context context) {
        this.context = context;
    }

    /** A found update would be shown on every N-th check. */
    public AppUpdater showEvery(Integer times) {
        showEvery = times == null || times < 1 ? 1 : times;
        return this;
    }

    public AppUpdater setDisplay(Display display) {
        displays.add(display);
        return this;
    }

    /** Runs the check (counted in SharedPreferences "AppUpdater", key "checks"). */
    public void start() {
        if (stopped) return;
        SharedPreferences prefs = context.getSharedPreferences("AppUpdater", Context.MODE_PRIVATE);
        int count = prefs.getInt("checks", 0) + 1;
        prefs.edit().putInt("checks", count).apply();
        Log.i("AppUpdater", "Update check #" + count + " ran (display " + displays + ", every "
                + showEvery + " checks): no update found");
    }

    /** Stops checking; later start() calls do nothing. */
    public void stop() {
        stopped = true;
        Log.i("AppUpdater", "Update checks stopped");
    }
}
