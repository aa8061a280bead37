// Stand-in for io.fabric.sdk.android.Fabric (a crash reporting service's SDK): with() would start
// the kits; here nothing is reported anywhere, so it does nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static void with(Context context, Kit... kits) {
    }
}
