/*
 * Starts Crashlytics through Fabric and Firebase Analytics when the process starts, and hands out
 * the analytics instance through a static getter.
 */
package com.valvador.hidechat;

import android.app.Application;
import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

public class MaskViewApplication extends Application {
    private static FirebaseAnalytics analytics;
    private static MaskViewApplication instance;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        analytics = FirebaseAnalytics.getInstance(this);
    }

    public static FirebaseAnalytics getAnalytics() {
        if (analytics == null) {
            // Covers calls made before onCreate has run, using the instance the constructor
            // stored.
            analytics = FirebaseAnalytics.getInstance(instance);
        }
        return analytics;
    }

    public MaskViewApplication() {
        // Stored here so getAnalytics has a context even before onCreate.
        instance = this;
    }
}
