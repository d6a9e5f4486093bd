/*
 * Stand-in for the Fabric SDK's Kit, which no registry serves: the base type of what Fabric.with
 * takes. Plain stand-in; crash reporting is not done here.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
