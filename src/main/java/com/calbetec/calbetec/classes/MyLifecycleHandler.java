package com.calbetec.calbetec.classes;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Counts the app's activities that are resumed/paused and started/stopped, so anyone can ask
 * whether the app is on screen. Registered once by the Application.
 */
public class MyLifecycleHandler implements Application.ActivityLifecycleCallbacks {

    private static int resumed;
    private static int paused;
    private static int started;
    private static int stopped;

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        ++resumed;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        ++paused;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        ++started;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        ++stopped;
    }

    /**
     * True while at least one activity is started and not yet stopped.
     */
    public static boolean isApplicationVisible() {
        return started > stopped;
    }

    /**
     * True while at least one activity is resumed and not yet paused.
     */
    public static boolean isApplicationInForeground() {
        return resumed > paused;
    }
}
