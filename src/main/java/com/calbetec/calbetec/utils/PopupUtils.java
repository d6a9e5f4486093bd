/*
 * Shows short toasts, a blocking progress spinner and an OK/Cancel alert for any Context.
 */
package com.calbetec.calbetec.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

public class PopupUtils {

    public static void showSimpleMessage(String message, Context context){

        CharSequence text = message;
        int duration = Toast.LENGTH_SHORT;

        Toast toast = Toast.makeText(context, text, duration);
        toast.show();

    }

    public static void showSimpleErrorMessage(String message,Context context){

        int duration = Toast.LENGTH_SHORT;

        Toast toast = Toast.makeText(context, message, duration);
        toast.show();
    }

    /**
     * The spinner has an empty title and is indeterminate. The caller must keep the returned
     * dialog and dismiss it, since nothing here closes it.
     */
    public static ProgressDialog showProgressDialog(String message, Context context){

        return  ProgressDialog.show(context, "", message, true);
    }

    /**
     * OK is always added. Cancel appears only when cancelListener is non-null. Button labels come
     * from platform strings, so they follow the system language.
     */
    public static void showAlertDialog(Context context,String msg, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
        AlertDialog a_dialog = new AlertDialog.Builder(context).create();
        a_dialog.setMessage(msg);
        a_dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getResources().getString(android.R.string.ok), okListener);
        if(cancelListener != null)
            a_dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getResources().getString(android.R.string.cancel), cancelListener);
        a_dialog.show();
    }
}
