// Stand-in for the store-backed update checker library. There is no store to ask here, so a
// check never finds an update; it counts the check and logs the result.
package com.github.javiersantos.appupdater;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.github.javiersantos.appupdater.a.b_2;

import java.util.EnumSet;

public class a_2 {
    private final Context context;
    private final EnumSet<b_2> displays = EnumSet.noneOf(b_2.class);
    private int showEvery = 1;
    private boolean stopped;

    public a_2(Context context) {
        this.context = context;
    }

    /** A found update would be shown on every N-th check. */
    public a_2 a(Integer times) {
        showEvery = times == null || times < 1 ? 1 : times;
        return this;
    }

    public a_2 a(b_2 display) {
        displays.add(display);
        return this;
    }

    /** Runs the check (counted in SharedPreferences "AppUpdater", key "checks"). */
    public void a() {
        if (stopped) return;
        SharedPreferences prefs = context.getSharedPreferences("AppUpdater", Context.MODE_PRIVATE);
        int count = prefs.getInt("checks", 0) + 1;
        prefs.edit().putInt("checks", count).apply();
        Log.i("AppUpdater", "Update check #" + count + " ran (display " + displays + ", every "
                + showEvery + " checks): no update found");
    }

    /** Stops checking; later a() calls do nothing. */
    public void b() {
        stopped = true;
        Log.i("AppUpdater", "Update checks stopped");
    }
}
