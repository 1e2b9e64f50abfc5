// Stand-in for Fabric's Kit (crash reporting service, not served): the type that Fabric.with takes.
package io.fabric.sdk.android;

public abstract class Kit {
}
