// Stand-in for the crash reporting SDK: the base type of a kit started by Fabric.with.
package io.fabric.sdk.android;

public abstract class Kit {
}
