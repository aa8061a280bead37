// Stand-in for io.fabric.sdk.android.Kit of Fabric (a crash reporting service's SDK): a part of
// the SDK handed to Fabric.with.
package io.fabric.sdk.android;

public abstract class Kit {
}
