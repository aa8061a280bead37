// Stand-in for com.crashlytics.android.Crashlytics (a crash reporting service's kit for Fabric).
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
