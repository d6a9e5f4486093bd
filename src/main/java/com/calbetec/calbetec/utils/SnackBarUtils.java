/*
 * Shows long-duration Snackbars in three styles: info keeps the default background, warning turns
 * it yellow and error turns it red. Each public method has a String overload and a string-resource
 * overload, and both go through a matching private builder before showing at once.
 * showWarningWithAction instead returns an indefinite warning with green action text. It is not
 * yet shown and has no action, so the caller adds the action and calls show.
 */
package com.calbetec.calbetec.utils;

import android.graphics.Color;
import android.support.design.widget.Snackbar;
import android.view.View;

public class SnackBarUtils {

    /**
     * These codes only choose a background colour in the switch; any other value would leave the
     * default style.
     */
    private static final int SNACK_STATUS_INFO = 100;
    private static final int SNACK_STATUS_WARNING = 101;
    private static final int SNACK_STATUS_ERROR = 102;

    private static Snackbar snackbar(int snack_type, View v, String message) {
        // Snackbar.make searches up from v for a suitable parent and throws
        // IllegalArgumentException if none is found, so v must be attached to a view hierarchy.
        Snackbar snackbar = Snackbar.make(v, message, Snackbar.LENGTH_LONG);
        View sbView = snackbar.getView();

        switch (snack_type) {
            case SNACK_STATUS_INFO:
                break;
            case SNACK_STATUS_WARNING:
                sbView.setBackgroundColor(Color.YELLOW);
                break;
            case SNACK_STATUS_ERROR:
                sbView.setBackgroundColor(Color.RED);
                break;
        }
        return snackbar;
    }

    /**
     * This overload treats message as a string resource id that Snackbar resolves. An invalid id
     * throws Resources.NotFoundException.
     */
    private static Snackbar snackbar(int snack_type, View v, int message) {
        Snackbar snackbar = Snackbar.make(v, message, Snackbar.LENGTH_LONG);
        View sbView = snackbar.getView();

        switch (snack_type) {
            case SNACK_STATUS_INFO:
                break;
            case SNACK_STATUS_WARNING:
                sbView.setBackgroundColor(Color.YELLOW);
                break;
            case SNACK_STATUS_ERROR:
                sbView.setBackgroundColor(Color.RED);
                break;
        }
        return snackbar;
    }

    /**
     * Show info Snack bar.
     *
     * @param v     view.
     * @param message text.
     */
    public static void showInfo(View v, String message) {
        snackbar(SNACK_STATUS_INFO, v, message).show();
    }

    public static void showInfo(View v, int message) {
        snackbar(SNACK_STATUS_INFO, v, message).show();
    }

    /**
     * Show warning Snack bar.
     *
     * @param v     view.
     * @param message text.
     */
    public static void showWarning(View v, String message) {
        snackbar(SNACK_STATUS_WARNING, v, message).show();
    }

    public static void showWarning(View v, int message) {
        snackbar(SNACK_STATUS_WARNING, v, message).show();
    }

    /**
     * Show error Snack bar.
     *
     * @param v     view.
     * @param message text.
     */
    public static void showError(View v, String message) {
        snackbar(SNACK_STATUS_ERROR, v, message).show();
    }

    public static void showError(View v, int message) {
        snackbar(SNACK_STATUS_ERROR, v, message).show();
    }

    public static Snackbar showWarningWithAction(View v, String message) {
        Snackbar snackbar = snackbar(SNACK_STATUS_WARNING, v, message);
        snackbar.setActionTextColor(Color.GREEN);
        // An indefinite Snackbar stays until it is dismissed, swiped away or replaced by another
        // Snackbar.
        snackbar.setDuration(Snackbar.LENGTH_INDEFINITE);
        return snackbar;
    }
}
