/*
 * Fluent helper that checks one runtime permission and, when needed, asks for it. Callers chain
 * init, then setMessage, setListener and optionally setButtonAction, and finish with check. On API
 * 23 and above, a missing permission leads to either a rationale dialog or a direct system
 * request, and a granted one calls onGrantPermission. Below API 23, onNotNeedPermission is called
 * instead. System requests use request code 160 for contacts and 180 for SMS. Their outcome
 * arrives in the Activity's onRequestPermissionsResult, not in this callback, so the context must
 * be an Activity.
 */
package com.calbetec.calbetec.helpers;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.calbetec.calbetec.R;

public class CheckOrGrantPermission implements View.OnClickListener {

    /**
     * Holds the result of shouldShowRequestPermissionRationale from the last check, and decides
     * what the dialog's OK button does.
     */
    private boolean mShouldAskForPermission;
    private String mPermission = NONE;
    private Context mContext;
    private String mMessage;
    private AlertDialog.Builder mAlertDialogBuilder;
    private OnCheckOrGrantPermissionCallback mOnCheckOrGrantPermissionCallback;
    private AlertDialog mAlertDialog;

    public final static String NONE  = "NONE";
    public final static String READ_CONTACTS  = Manifest.permission.READ_CONTACTS;

    public final static String SEND_SMS  = Manifest.permission.SEND_SMS;
    private View action;

    /**
     * Every method is optional for the caller, because each call site checks for a null listener
     * first.
     */
    public interface OnCheckOrGrantPermissionCallback{

        void onCancelPermission();

        void onGrantPermission(String permission);

        void onNotNeedPermission();
    }

    public CheckOrGrantPermission init(Context context, String permission){
        mPermission = permission;
        mContext = context;
        return this;
    }

    /**
     * Clicking the given view hides it and triggers the system request directly, with no check or
     * dialog.
     */
    public CheckOrGrantPermission setButtonAction(View button){
        action = button;
        action.setOnClickListener(this);
        return this;
    }

    public CheckOrGrantPermission setMessage(String message){
        mMessage = message;
        return this;
    }

    public CheckOrGrantPermission setListener(OnCheckOrGrantPermissionCallback listener){
        mOnCheckOrGrantPermissionCallback = listener;
        return this;
    }

    /**
     * Returns null without doing anything if init was never called or the permission is NONE;
     * otherwise returns this after starting the check.
     */
    public CheckOrGrantPermission check(){

        if(mContext == null){
            return null;
        }

        if(mPermission.equals(NONE)){
            return null;
        }

        return checkPermission();
    }

    /**
     * The dialog shows mMessage, so setMessage must be called before check when a rationale can be
     * needed.
     */
    private void buildAlertDialog(){
        mAlertDialogBuilder = new AlertDialog.Builder(mContext);
        mAlertDialogBuilder.setMessage(mMessage);
        mAlertDialogBuilder.setPositiveButton(R.string.text_ok,grantPermissionOnClickListener);
        mAlertDialogBuilder.setNegativeButton(R.string.text_cancel,cancelPermissionOnClickListener);
        mAlertDialog = mAlertDialogBuilder.create();
        mAlertDialog.show();
    }

    private DialogInterface.OnClickListener grantPermissionOnClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
            // On API 23 and above, OK asks the system only when a rationale was due; otherwise it
            // reports the permission as granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (mShouldAskForPermission) {
                    dialog.dismiss();
                    activityRequestPermission();
                }
                else {
                    if(mOnCheckOrGrantPermissionCallback != null){
                        mOnCheckOrGrantPermissionCallback.onGrantPermission(mPermission);
                    }
                }
            }else{
                if(mOnCheckOrGrantPermissionCallback != null){
                    mOnCheckOrGrantPermissionCallback.onNotNeedPermission();
                }
            }
        }
    };

    private DialogInterface.OnClickListener cancelPermissionOnClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
            if(mOnCheckOrGrantPermissionCallback != null){
                mOnCheckOrGrantPermissionCallback.onCancelPermission();
            }
            dialog.dismiss();
        }
    };

    /**
     * Only the two known permissions lead to a request; any other string does nothing.
     */
    private void activityRequestPermission(){

        switch (mPermission){
            case READ_CONTACTS:
                ActivityCompat.requestPermissions((Activity)mContext,
                        new String[]{mPermission},
                        160);
                break;
            case SEND_SMS:
                ActivityCompat.requestPermissions((Activity)mContext,
                        new String[]{mPermission},
                        180);
                break;
        }
    }

    private CheckOrGrantPermission checkPermission() {
        System.out.println("checkPermissioncheckPermission");
        // Check if the permission is already granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int checkSelfPermission = ContextCompat.checkSelfPermission(mContext, mPermission);
            System.out.println("checkSelfPermissioncheckSelfPermission"+checkSelfPermission);
            if (checkSelfPermission != PackageManager.PERMISSION_GRANTED) {
                // Android returns true here only after the user has already denied the permission
                // once without choosing "don't ask again". That case shows the explanation dialog
                // first, and all others go straight to the system prompt.
                mShouldAskForPermission = ActivityCompat.shouldShowRequestPermissionRationale((Activity)mContext,mPermission);
                System.out.println("shouldAskForPermission"+mShouldAskForPermission);
                if(mShouldAskForPermission){
                    buildAlertDialog();
                }else{
                    activityRequestPermission();
                }
            }else{
                if(mOnCheckOrGrantPermissionCallback != null){
                    mOnCheckOrGrantPermissionCallback.onGrantPermission(mPermission);
                }
            }
        }else{
            if(mOnCheckOrGrantPermissionCallback != null){
                mOnCheckOrGrantPermissionCallback.onNotNeedPermission();
            }
        }

        return this;
    }

    @Override
    public void onClick(View view) {
        if(action!= null && action.getVisibility() == View.VISIBLE){
            action.setVisibility(View.GONE);
        }
        activityRequestPermission();
    }

    public void askPermission() {
        activityRequestPermission();
    }
}
