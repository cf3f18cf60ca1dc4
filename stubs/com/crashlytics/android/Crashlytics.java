// Stand-in for the crash reporting kit (no remote reporting).
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
