/*
 * Stand-in for the Crashlytics SDK's Crashlytics kit, which no registry serves: a Fabric Kit that
 * reports nothing (crash reporting is a service that cannot be had here).
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
