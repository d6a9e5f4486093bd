/*
 * Stand-in for the Fabric SDK's Fabric, which no registry serves: with() keeps the kits it is
 * given and starts nothing (crash reporting is a service that cannot be had here).
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private static Fabric singleton;

    private final Kit[] kits;

    private Fabric(Kit[] kits) {
        this.kits = kits;
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric(kits);
        }
        return singleton;
    }
}
