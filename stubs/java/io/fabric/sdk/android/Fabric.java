/*
 * Stand-in for the Fabric SDK's Fabric, which no registry serves: with() starts none of the kits
 * it is given (crash reporting is a service that cannot be had here).
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private static final Fabric singleton = new Fabric();

    public static Fabric with(Context context, Kit... kits) {
        return singleton;
    }
}
