/*
 * Shows one SMS invitation for confirmation, titled with its position out of three, together with
 * the recipient and the message text. The values given to create travel through the fragment
 * arguments and are read back in onCreate before onCreateDialog builds the view. Send does not
 * close the dialog: it switches to a progress state and calls onSendSms on the host activity,
 * which must implement OnSendSmsDialogCallback. Cancel calls onCancelSendSms and then cancels the
 * dialog.
 */
package com.calbetec.calbetec.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calbetec.calbetec.R;

public class InviteSmsDialogFragment extends DialogFragment {
    private String url;
    private int index;
    private String name;
    private String phone;
    private String invitationMsg;

    private int screenWidth;

    private OnSendSmsDialogCallback mListener;

    private TextView mTextSendSmsToLabel, mTextSendSmsTo, mEditTextSendSmsMessage;
    private Button mButtonSendSms;
    private ProgressBar mProgressBarSend;

    public interface OnSendSmsDialogCallback {
        void onSendSms();
        void onCancelSendSms();
    }

    /**
     * The values are stored in the arguments Bundle, so onCreate can read them back when the
     * system recreates the fragment.
     */
    public static InviteSmsDialogFragment create (String url, int index, String name, String phone, String message) {
        InviteSmsDialogFragment fragment =  new InviteSmsDialogFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putInt("index", index);
        args.putString("name", name);
        args.putString("phone", phone);
        args.putString("message", message);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        url = getArguments().getString("url");
        index = getArguments().getInt("index");
        name = getArguments().getString("name");
        phone = getArguments().getString("phone");
        invitationMsg = getArguments().getString("message");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // index is zero-based and adding one gives the label; for example, index 1 becomes the
        // title "SMS 2/3". The total of 3 is fixed in the text.
        index = index + 1;
        String title = "SMS ".concat(Integer.toString(index)).concat("/3");

        View v = initView();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The positive button's listener is set in onStart() so the dialog stays open while sending
        builder.setView(v)
                .setTitle(title)
                .setPositiveButton(R.string.text_send, null)
                .setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The host is told first, then the dialog is cancelled.
                        mListener.onCancelSendSms();
                        InviteSmsDialogFragment.this.getDialog().cancel();
                    }
                });
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();

        AlertDialog d = (AlertDialog) getDialog();
        if (d != null) {
            Button positiveButton = d.getButton(Dialog.BUTTON_POSITIVE);
            // getButton returns the button only once the dialog is shown, which is why this runs
            // in onStart. The progress state is shown before the host is notified.
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showProgress();
                    mListener.onSendSms();
                }
            });
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }


    private View initView() {
        View v = getActivity().getLayoutInflater()
                .inflate(R.layout.fragment_invite_sms_dialog, null, false);

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        screenWidth = displayMetrics.widthPixels;

        mTextSendSmsToLabel = (TextView) v.findViewById(R.id.send_sms_to_label);
        mTextSendSmsTo = (TextView) v.findViewById(R.id.send_sms_to);
        mEditTextSendSmsMessage = (TextView) v.findViewById(R.id.send_sms_message);
        mProgressBarSend = (ProgressBar) v.findViewById(R.id.progressBarSend);

        // Shown as "name <phone>"; name and phone must be non-null, since String.concat throws on
        // a null argument.
        mTextSendSmsTo.setText(name.concat(" <").concat(phone).concat(">"));
        mEditTextSendSmsMessage.setText(invitationMsg);

        return v;
    }

    /**
     * Hides the recipient, the message and both buttons so neither can be tapped again during
     * sending, then shows an indeterminate progress bar under the new title.
     */
    private void showProgress() {
        getDialog().setTitle("Sending SMS...");
        mTextSendSmsToLabel.setVisibility(View.INVISIBLE);
        mTextSendSmsTo.setVisibility(View.INVISIBLE);
        mEditTextSendSmsMessage.setVisibility(View.INVISIBLE);

        AlertDialog d = (AlertDialog) getDialog();
        if (d != null) {
            (d.getButton(Dialog.BUTTON_POSITIVE)).setVisibility(View.GONE);
            (d.getButton(Dialog.BUTTON_NEGATIVE)).setVisibility(View.GONE);
        }

        mProgressBarSend.setIndeterminate(true);
        mProgressBarSend.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        mProgressBarSend.setVisibility(View.GONE);
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails at attach time with a clear message when the host activity does not implement
            // the callbacks.
            mListener = (OnSendSmsDialogCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnSendSmsDialogCallback");
        }
    }

    /**
     * Updates both the stored values and the visible text, so it works only after onCreateDialog
     * has built the views. The recipient line then shows the phone alone, and the title keeps the
     * old index.
     */
    public void setContactInfo(String url, int index, String name, String phone, String message) {
        this.url = url;
        this.phone = phone;
        this.name = name;
        this.index = index;
        this.invitationMsg = message;

        mTextSendSmsTo.setText(phone);
        mEditTextSendSmsMessage.setText(invitationMsg);
    }
}
