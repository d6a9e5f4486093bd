/*
 * Lets the user pick up to three phone contacts and texts each one an invitation to the loop
 * passed in the launching intent, then returns whether three sends succeeded. On the first onStart
 * a chain of permission checks runs (send SMS, then read contacts); once they pass, init loads the
 * contacts into a list and a token field and starts building a referral link in the background.
 * Taps and typed tokens keep a selection counter in step, and at three selections the "Done" label
 * opens a send dialog for the contact at mContactToSendIndex. The dialog's send callback (after a
 * phone-state permission on newer platforms) calls sendSms, and the sent broadcast either advances
 * the index and reopens the dialog for the next contact or marks the current one failed. The send
 * index, link, message, current contact and success list are shared by these steps and saved
 * across recreation.
 */
package com.calbetec.calbetec.controllers;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.telephony.SmsManager;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;
import com.calbetec.calbetec.R;
import com.calbetec.calbetec.AutoCompleteTextView.TokenCompleteTextView;
import com.calbetec.calbetec.adapters.FriendRewardInviteAdapter;
import com.calbetec.calbetec.classes.Friend;
import com.calbetec.calbetec.classes.Loop;
import com.calbetec.calbetec.classes.SmsSendObserver;
import com.calbetec.calbetec.dialogs.InviteSmsDialogFragment;
import com.calbetec.calbetec.helpers.CheckOrGrantPermission;
import com.calbetec.calbetec.helpers.SharedPreferencesManager;
import com.calbetec.calbetec.utils.ImageUtils;
import com.calbetec.calbetec.views.ContactsCompletionView;
import com.calbetec.calbetec.views.NotifiableActionBarActivity;

import io.branch.invite.util.Defines;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.BranchReferralUrlBuilder;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.codec.Charsets;

/**
 * Receives row taps from the list, token add and remove events from the completion view, the send
 * and cancel callbacks of the SMS dialog, and clicks on the counter label; every handler works on
 * the same instance fields.
 */
public class InviteRewardActivity extends NotifiableActionBarActivity implements
        AdapterView.OnItemClickListener, SmsSendObserver.SmsSendListener, View.OnClickListener, InviteSmsDialogFragment.OnSendSmsDialogCallback, TokenCompleteTextView.TokenListener<Friend> {
    /**
     * Request code for the phone-state permission; onRequestPermissionsResult matches it and, on a
     * grant, resumes the send that was waiting.
     */
    private static final int MY_PERMISSIONS_REQUEST_READ_PHONE_STATE = 190;
    private static final String EXTRA_SMS_RESULT_TOKEN = "sms_result_token";
    /**
     * Random value fixed once per process, so it stays the same when the activity is recreated and
     * a result for a send started before recreation still matches. Both receivers drop any
     * broadcast whose extra differs.
     */
    private static final String SMS_RESULT_TOKEN = Long.toHexString(new SecureRandom().nextLong());

    private TextView mTextNoAccessToContacts, mTextHintText, mTextFriendsSelected;
    private ContactsCompletionView mAddOrEditText;
    private FriendRewardInviteAdapter mContactsAdapter;
    /**
     * Contacts whose cleaned number is all digits, sorted by name; it backs the adapter, and
     * setSelectedRow flips isSelected on its entries.
     */
    private ArrayList<Friend> contactsList;
    private HashMap<String, String> selectedContactHashMap;
    private ListView mListView;
    private ImageView mImage;
    private InputMethodManager manager;
    /**
     * These two actions are used both for the outgoing PendingIntents in sendSms and for the
     * IntentFilters in onResume, so the values must stay identical in both places.
     */
    private final String SMS_SENT = "SMS_SENT";
    private final String SMS_DELIVERED = "SMS_DELIVERED";
    private Loop loop;
    private AlertDialog _alertDialog;

    private CheckOrGrantPermission mCheckOrGrantPermissionReadContacts, mCheckOrGrantPermission;

    private boolean loaded = false;

    private String mTypeNoAccess;

    /**
     * Number of tokens in the completion view, kept in step by onTokenAdded and onTokenRemoved;
     * onItemClick stops adding at 3, and setCounterText draws it.
     */
    private int selectedContacts = 0;
    /**
     * Index into the completion view's tokens of the contact being invited; it moves forward only
     * after a successful send, so a failed send retries the same contact.
     */
    private int mContactToSendIndex = 0;
    /**
     * Filled asynchronously by createUrlToInvite; while it is still empty, sendInvite leaves the
     * link off the message.
     */
    private String mUrlToSend = "";

    private boolean mIsFirstLoad = true;

    /**
     * Message built by sendInvite and sent as is; it is saved so a permission result that arrives
     * after recreation can still send it.
     */
    private String invitationMsg_;
    /**
     * Set to true just before sendSms and cleared when the sent broadcast for this app's token
     * arrives.
     */
    private boolean mSending = false;
    private SmsManager mSsmsManager;

    /**
     * Contact being invited right now, set by sendInvite and read by every send path; it is saved
     * so the phone-state permission result can still reach it.
     */
    private Friend contact;

    /**
     * Contacts whose send reported RESULT_OK. closeActivity counts their success flags. Kept with
     * the send index in the saved state.
     */
    private ArrayList<Friend> contactsSentSuccess;

    /**
     * Send dialog for the current contact, looked up by the tag "invite_sms_dialog" and dismissed
     * when the sent result arrives.
     */
    private InviteSmsDialogFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_reward);

        // Must run before setText and loadImage, because both read loop, which is restored here;
        // initUi must come before setText and setListeners, which use the views.
        processActivityInstance(savedInstanceState);
        initUi();
        initLoopToolbar();
        setText();
        setListeners();

        // Assigned after the restore in processActivityInstance, so each new instance, recreated
        // ones included, runs the permission chain on its first onStart.
        mIsFirstLoad = true;
        // A fresh start, or a saved state without the list, leaves this null; closeActivity reads
        // it, so it is created here.
        if (contactsSentSuccess == null) contactsSentSuccess = new ArrayList<>();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The flag limits the permission chain to one run per instance, even though onStart runs
        // again after every return from the background.
        if (mIsFirstLoad) {
            checkPermissionsToSendSMS();
            mIsFirstLoad = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Receivers are registered only while the activity is in the foreground and removed in
        // onPause, so send or delivery results broadcast while it is paused don't reach them.
        registerReceiver(sendBroadcastReceiver, new IntentFilter(SMS_SENT));
        registerReceiver(broadcastReceiver, new IntentFilter(SMS_DELIVERED));
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(sendBroadcastReceiver);
        unregisterReceiver(broadcastReceiver);
    }

    /**
     * The first call builds the permission helper and runs its check; later calls, such as a
     * retry, only ask again. A grant moves on to the contacts check; when the helper says no
     * request is needed, init is posted 100 ms later, so it runs after the current callback
     * returns.
     */
    private void checkPermissionsToSendSMS() {
        if (mCheckOrGrantPermission != null) {
            mCheckOrGrantPermission.askPermission();
        } else {
            mCheckOrGrantPermission = new CheckOrGrantPermission()
                    .init(this, Manifest.permission.SEND_SMS)
                    .setButtonAction(mTextNoAccessToContacts)
                    .setMessage(getResources().getString(R.string.text_permission_to_send_sms))
                    .setListener(new CheckOrGrantPermission.OnCheckOrGrantPermissionCallback() {
                        @Override
                        public void onGrantPermission(String _permission) {
                            if (_permission.equals(Manifest.permission.SEND_SMS)) {
                                checkPermissionsToReadContacts();
                            }
                        }

                        @Override
                        public void onCancelPermission() {
                            // On platforms below M the denial leaves the no-access label hidden.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                mTextNoAccessToContacts.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onNotNeedPermission() {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    init();
                                }
                            }, 100);
                        }
                    })
                    .check();
        }
    }

    /**
     * Second link of the chain: a grant, or a report that no request is needed, leads to init,
     * which queries the contacts provider.
     */
    private void checkPermissionsToReadContacts() {
        if (mCheckOrGrantPermissionReadContacts != null) {
            mCheckOrGrantPermissionReadContacts.askPermission();
        } else {
            mCheckOrGrantPermissionReadContacts = new CheckOrGrantPermission()
                    .init(this, Manifest.permission.READ_CONTACTS)
                    .setButtonAction(mTextNoAccessToContacts)
                    .setMessage(getResources().getString(R.string.text_get_phone_contacts))
                    .setListener(new CheckOrGrantPermission.OnCheckOrGrantPermissionCallback() {
                        @Override
                        public void onGrantPermission(String _permission) {
                            if (_permission.equals(Manifest.permission.READ_CONTACTS)) {
                                init();
                            }
                        }

                        @Override
                        public void onCancelPermission() {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                mTextNoAccessToContacts.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onNotNeedPermission() {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    init();
                                }
                            }, 100);
                        }
                    })
                    .check();
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Three request codes are handled. Each denial path shows a dialog, and for the first two
        // codes its retry button re-asks the same helper or builds it if it is missing. A
        // grantResults array that is empty, as after a cancelled request, counts as a denial.
        switch (requestCode) {
            // A grant here calls init; the retry on denial re-asks the read-contacts helper.
            case 160:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    init();
                } else {
                    AlertDialog.Builder _builder = new AlertDialog.Builder(this);
                    _builder.setMessage(this.getResources().getString(R.string.text_permission_get_phone_contacts_cancel_text));
                    _builder.setPositiveButton(R.string.text_retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (mCheckOrGrantPermissionReadContacts != null)
                                mCheckOrGrantPermissionReadContacts.askPermission();
                            else
                                checkPermissionsToReadContacts();
                        }
                    });
                    _builder.setNegativeButton(R.string.text_deny, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                mTextNoAccessToContacts.setVisibility(View.VISIBLE);
                            }
                        }
                    });

                    AlertDialog _alertDialog = _builder.create();
                    _alertDialog.show();
                }
                break;

            // A grant here continues to the read-contacts check, as the SEND_SMS helper callback
            // does; the retry on denial re-asks the send-SMS helper.
            case 180:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkPermissionsToReadContacts();
                } else {
                    AlertDialog.Builder _builder = new AlertDialog.Builder(this);
                    _builder.setMessage(this.getResources().getString(R.string.text_permission_to_send_sms_cancel_text));
                    _builder.setPositiveButton(R.string.text_retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (mCheckOrGrantPermission != null)
                                mCheckOrGrantPermission.askPermission();
                            else
                                checkPermissionsToSendSMS();
                        }
                    });
                    _builder.setNegativeButton(R.string.text_deny, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                mTextNoAccessToContacts.setVisibility(View.VISIBLE);
                            }
                        }
                    });

                    AlertDialog _alertDialog = _builder.create();
                    _alertDialog.show();
                }
                break;
            case MY_PERMISSIONS_REQUEST_READ_PHONE_STATE:
                // If request is cancelled, the result arrays are empty.

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Resumes the send that askForReadStatePermissions held back, using the saved
                    // contact and message.
                    mSending = true;
                    sendSms(mUrlToSend, contact.name, contact.phone, invitationMsg_);
                } else {
                    AlertDialog.Builder _builder = new AlertDialog.Builder(this);
                    _builder.setMessage(this.getResources().getString(R.string.text_permission_get_phone_contacts_cancel_text));
                    _builder.setPositiveButton(R.string.text_ok, null);

                    AlertDialog _alertDialog = _builder.create();
                    _alertDialog.show();
                }
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys must match the ones read in processActivityInstance; the success list and the
        // contact are stored as Serializable, which requires Friend to be Serializable.
        outState.putParcelable("loop_details", loop);
        outState.putInt("CONTACT_TO_SEND_SMS_INDEX", mContactToSendIndex);
        outState.putString("CONTACT_TO_SEND_SMS_URL", mUrlToSend);
        outState.putBoolean("activity_first_start", mIsFirstLoad);
        outState.putSerializable("CONTACTS_SENT_SUCCESS", contactsSentSuccess);
        outState.putSerializable("CONTACT_TO_SEND_SMS", contact);
        outState.putString("INVITATION_MSG", invitationMsg_);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_invite_reward_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean result = false;

        switch (item.getItemId()) {
            case android.R.id.home:
                // The up button leaves through closeActivity, so the caller gets the same result
                // extra as it does on back.
                closeActivity();
                finish();
                result = true;
                break;
        }

        if (!result) result = super.onOptionsItemSelected(item);

        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        System.out.println("onActivityResultonActivityResultonActivityResult");
        System.out.println("requestCoderequestCode" + requestCode);
        System.out.println("resultCoderesultCode" + resultCode);
        System.out.println("datadatadatadatadatadata" + data);

    }

    @Override
    public void onBackPressed() {
        // Back also goes through closeActivity rather than only finishing, so the caller receives
        // the sent-invites flag.
        closeActivity();
        finish();
    }


    /**
     * msg becomes the title, and messageId, when it is not 0, supplies the body. The dialog is
     * kept in _alertDialog, and the OK button clears that field again.
     */
    private void buildAlertDialog(String msg, int messageId) {
        AlertDialog.Builder _builder = new AlertDialog.Builder(InviteRewardActivity.this);
        _builder.setTitle(msg);

        if (messageId != 0)
            _builder.setMessage(InviteRewardActivity.this.getResources().getString(messageId));

        _builder.setPositiveButton(InviteRewardActivity.this
                .getResources().getString(R.string.text_ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                _alertDialog = null;
            }
        });

        _alertDialog = _builder.create();
        _alertDialog.show();
    }

    private BroadcastReceiver sendBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores SMS_SENT broadcasts that don't carry this process's token.
            if (!SMS_RESULT_TOKEN.equals(intent.getStringExtra(EXTRA_SMS_RESULT_TOKEN))) {
                return;
            }
            mSending = false;

            // The dialog is dismissed before the result is handled, so a success can go on to a
            // new dialog for the next contact.
            if (fragment != null) {
                fragment.dismiss();
                // Removed at once, so sendInvite shows a new dialog for the next contact.
                getSupportFragmentManager().executePendingTransactions();
            }

            System.out.println("getResultCode: " + getResultCode());
            // The result code is set by the telephony stack on the sent PendingIntent; RESULT_OK
            // advances to the next contact.
            switch (getResultCode()) {
                case Activity.RESULT_OK:
                    Toast.makeText(context, "SMS sent successfully", Toast.LENGTH_SHORT).show();
                    onSendSmsSuccess();
                    break;
                // Every non-OK code, including the default case, marks the current contact as
                // failed and leaves the index where it was. Tapping "Done" again then reopens the
                // dialog for the same contact.
                case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                    onSendSmsFail();
                    buildAlertDialog("Generic failure cause", R.string.text_permission_to_send_sms_error_number);
                    break;
                case SmsManager.RESULT_ERROR_NO_SERVICE:
                    onSendSmsFail();
                    buildAlertDialog("Service is currently unavailable", R.string.text_permission_to_send_sms);
                    break;
                case SmsManager.RESULT_ERROR_NULL_PDU:
                    onSendSmsFail();
                    buildAlertDialog("No pdu provided", R.string.text_permission_to_send_sms);
                    break;
                case SmsManager.RESULT_ERROR_RADIO_OFF:
                    onSendSmsFail();
                    buildAlertDialog("Radio was explicitly turned off", R.string.text_permission_to_send_sms);
                    break;
                case 2500:
                    onSendSmsFail();
                    buildAlertDialog("Error on Sending SMS! Number is incorrect.", R.string.text_permission_to_send_sms_error_number);
                    break;
                case 133404:
                    onSendSmsFail();
                    buildAlertDialog("Error on Sending SMS! Number is incorrect.", R.string.text_permission_to_send_sms_error_number);
                    break;
                default:
                    onSendSmsFail();
                    buildAlertDialog("Error on Sending SMS! Number is incorrect.", R.string.text_permission_to_send_sms_error_number);
                    break;
            }
        }
    };

    /**
     * Sends invitationMsg_ to phoneNumber; sendInvite has already appended the link to that
     * message. The outcome arrives later through the two receivers and is not returned here.
     */
    private void sendSms(String url, String name, String phoneNumber, String invitationMsg_) {
        // setPackage keeps the broadcast inside this app, and the token extra lets the receivers
        // check that it came from this class.
        Intent sentIntent = new Intent(SMS_SENT)
                .setPackage(getPackageName())
                .putExtra(EXTRA_SMS_RESULT_TOKEN, SMS_RESULT_TOKEN);
        Intent deliveredIntent = new Intent(SMS_DELIVERED)
                .setPackage(getPackageName())
                .putExtra(EXTRA_SMS_RESULT_TOKEN, SMS_RESULT_TOKEN);
        // The same request code and action give back the same PendingIntent on every send;
        // FLAG_UPDATE_CURRENT replaces its extras, and the token never changes.
        PendingIntent sentPendingIntent = PendingIntent.getBroadcast(this, 0, sentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent deliveredPendingIntent = PendingIntent.getBroadcast(this, 0, deliveredIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // One sent intent and one delivery intent are passed for the whole message, whatever
        // number of parts divideMessage returns.
        ArrayList<PendingIntent> plist = new ArrayList<>();
        plist.add(sentPendingIntent);
        ArrayList<PendingIntent> dplist = new ArrayList<>();
        dplist.add(deliveredPendingIntent);

        if (this.mSsmsManager == null)
            this.mSsmsManager = SmsManager.getDefault();
        if (this.mSsmsManager != null) {

            // divideMessage splits the text into pieces that each fit one SMS, so a long
            // invitation with a link still goes out as a single multipart send.
            ArrayList<String> parts = this.mSsmsManager.divideMessage(invitationMsg_);
            this.mSsmsManager.sendMultipartTextMessage(phoneNumber, null, parts, plist, dplist);
        }
    }

    /**
     * Called only on API level M and above. If the permission is already granted, the send happens
     * at once; otherwise the request's result is handled in onRequestPermissionsResult under
     * MY_PERMISSIONS_REQUEST_READ_PHONE_STATE.
     */
    private void askForReadStatePermissions() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_PHONE_STATE)) {
                // Show an expanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                AlertDialog.Builder _builder = new AlertDialog.Builder(this);
                // The message is shown first; OK then asks for the permission, and its result
                // resumes the send.
                _builder.setMessage(this.getResources().getString(R.string.text_permission_to_send_sms));
                _builder.setPositiveButton(R.string.text_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        ActivityCompat.requestPermissions(InviteRewardActivity.this,
                                new String[]{Manifest.permission.READ_PHONE_STATE},
                                MY_PERMISSIONS_REQUEST_READ_PHONE_STATE);
                    }
                });
                _alertDialog = _builder.create();
                _alertDialog.show();
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_PHONE_STATE},
                        MY_PERMISSIONS_REQUEST_READ_PHONE_STATE);
                // MY_PERMISSIONS_REQUEST_READ_PHONE_STATE is an
                // app-defined int constant. The callback method gets the
                // result of the request.
            }
        } else {
            // Permission already granted, so no request is made and the send runs now.
            mSending = true;
            sendSms(mUrlToSend, contact.name, contact.phone, invitationMsg_);
        }
    }

    /**
     * Marks the token at the current index as failed; nothing happens if the view has no tokens.
     * The local variable hides the contact field, and the field is not changed.
     */
    private void onSendSmsFail() {
        if (mAddOrEditText != null) {
            List<Friend> contacts = mAddOrEditText.getObjects();

            if (contacts.size() > 0) {
                Friend contact = contacts.get(mContactToSendIndex);
                contact.sentSmsSucess = false;
            }
        }
    }

    /**
     * For example, successes at indexes 0 and 1 reopen the dialog for indexes 1 and 2; the third
     * success raises the index to 3 and closes the activity.
     */
    private void onSendSmsSuccess() {
        List<Friend> contacts = mAddOrEditText.getObjects();
        Friend contact = contacts.get(mContactToSendIndex);
        contact.sentSmsSucess = true;

        // The list is what closeActivity counts, and it is saved across recreation together with
        // the index.
        contactsSentSuccess.add(contact);

        mContactToSendIndex++;

        if (mContactToSendIndex >= 0 && mContactToSendIndex < 3) sendInvite();
        else closeActivity();
    }

    /**
     * Requires READ_CONTACTS for the provider query and a non-null loop for the link parameters.
     */
    private void init() {
        populateListWithTextContacts();
        createUrlToInvite();
    }

    /*******************************************************************
     * Use Case Methods
     *******************************************************************/
    private void processActivityInstance(Bundle savedInstanceState) {
        // finish only requests closing, and onCreate carries on; loop then stays null, which
        // setText and loadImage check for.
        Bundle extras = getIntent().getExtras();

        if (extras == null) {
            finish();
        }

        if (savedInstanceState == null) {
            if (extras != null) {
                loop = extras.getParcelable("loop_details");
            } else {
                finish();
            }
        } else {
            // Restores the send state, so a permission result or sent broadcast that arrives after
            // recreation continues the same contact.
            loop = (Loop) savedInstanceState.getParcelable("loop_details");
            mContactToSendIndex = savedInstanceState.getInt("CONTACT_TO_SEND_SMS_INDEX", mContactToSendIndex);
            mUrlToSend = savedInstanceState.getString("CONTACT_TO_SEND_SMS_URL");
            mIsFirstLoad = savedInstanceState.getBoolean("activity_first_start", true);
            // null when the key is missing; onCreate then puts an empty list in its place.
            contactsSentSuccess = (ArrayList<Friend>) savedInstanceState.getSerializable("CONTACTS_SENT_SUCCESS");
            contact = (Friend) savedInstanceState.getSerializable("CONTACT_TO_SEND_SMS");
            invitationMsg_ = savedInstanceState.getString("INVITATION_MSG");
        }
    }

    private void initUi() {
        manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        mImage = (ImageView) findViewById(R.id.image);
        mTextNoAccessToContacts = (TextView) findViewById(R.id.no_access);
        mTextHintText = (TextView) findViewById(R.id.text_hint_text);
        mTextFriendsSelected = (TextView) findViewById(R.id.text_friends_selected);
        mListView = (ListView) findViewById(R.id.listView);
        mAddOrEditText = (ContactsCompletionView) findViewById(R.id.add_or_Serach_contacts);
        // Keeps the keyboard from opening on the token field when the screen loads.
        mAddOrEditText.clearFocus();
        selectedContactHashMap = new HashMap<>();
    }

    private void setListeners() {
        // The image request is sized from the view, so it waits for a layout pass that gives a
        // non-zero height; loaded stops it from starting again on later layout passes, which
        // happen repeatedly.
        mImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (mImage.getHeight() > 0 && !loaded) {
                    loadImage();
                    loaded = true;
                }
            }
        });
        mListView.setOnItemClickListener(this);
        // The listener is set here, but the label only becomes clickable at three selections.
        mTextFriendsSelected.setOnClickListener(this);
        // Clickable only as "Done" (setCounterText).
        mTextFriendsSelected.setClickable(false);
    }

    /********************************************************************************
     * Main Image Methods
     ********************************************************************************/
    private void initLoopToolbar() {

        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);

        try {
            setSupportActionBar(mToolbar);
        } catch (Throwable e) {
        }

        // A null title keeps the toolbar free of text over the image.
        setTitle(null);
        mToolbar.setBackgroundColor(Color.TRANSPARENT);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        this.colorizeToolbar(mToolbar, ContextCompat.getColor(this, R.color.white), this);
    }

    private void loadImage() {
        if (loop != null) {
            // The image URL is the asset host prefix followed by the path ImageUtils returns for
            // the loop's picture.
            String loopImageUrl = "http://static.assets-host.example/".concat(ImageUtils.getResizedPath(loop.eventPicture, 1));
            // Loading through the application context ties the request to the application rather
            // than to this activity.
            Glide.with(getApplicationContext())
                    .load(loopImageUrl)
                    .asBitmap()
                    .centerCrop()
                    .into(new SimpleTarget<Bitmap>(mImage.getWidth(), mImage.getHeight()) {
                        @Override
                        public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                                mImage.setImageBitmap(bitmap);
                        }
                    });
        }
    }

    private void setText() {
        if (loop != null) {
            // Builds the hint from the resource text, a space, the loop name and " community.".
            mTextHintText.setText(getResources().getString(R.string.text_hint_reward_invite_text).concat(" ").concat(loop.name).concat(" community."));
        }
    }

    /**
     * Sorts the given list in place by name, ignoring case, and returns that same list.
     */
    private ArrayList<Friend> sortFriends(ArrayList<Friend> data) {
        Collections.sort(data, new Comparator<Friend>() {
            @Override
            public int compare(Friend f1, Friend f2) {
                return f1.name.compareToIgnoreCase(f2.name);
            }
        });

        return data;
    }

    /**
     * Reads every phone row from the contacts provider, reduces each number to digits, keeps the
     * rows that end up all digits, then gives the sorted list to one adapter shared by the list
     * view and the token field.
     */
    private void populateListWithTextContacts() {

        String regexStr = "^[0-9]*$";

        String[] projection = new String[]{
                ContactsContract.CommonDataKinds.Phone._ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.TYPE
        };

        contactsList = new ArrayList<>();
        // The provider already sorts by display name, but sortFriends sorts again without regard
        // to case.
        Cursor phoneCursor_ = getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection,
                null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");

        // With a null cursor or no rows, the adapter still gets the empty list, so both views are
        // set up.
        if (phoneCursor_ != null && phoneCursor_.getCount() > 0) {
            phoneCursor_.moveToFirst();

            do {
                String id 			= phoneCursor_.getString(phoneCursor_.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
                String displayName 	= phoneCursor_.getString(phoneCursor_.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                String phoneNum 	= phoneCursor_.getString(phoneCursor_.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                if (phoneNum != null) {
                    String phone = phoneNum;

                    // Clean Value
                    phone = phone.replaceAll("\\(", "");
                    phone = phone.replaceAll("\\)", "");
                    phone = phone.replaceAll(" ", "");
                    phone = phone.replaceAll("-", "");

                    // A leading match of the saved country code is removed. If it were "+44",
                    // "+447700900123" would become "7700900123".
                    String countryCode = SharedPreferencesManager.getCountryCode(getApplicationContext());
                    if (phone != null) {
                        if (!countryCode.equals("")) {
                            if (phone.startsWith(countryCode)) {
                                phone = phone.substring(countryCode.length());
                            }
                        }

                        // Drops a leading "00" or "++", then a single "+", so "0044..." and
                        // "+44..." both end up starting with "44...".
                        if (phone.startsWith("00") || phone.startsWith("++")) {
                            phone = phone.substring(2);
                        }

                        if (phone.startsWith("+")) {
                            phone = phone.substring(1);
                        }

                        // Numbers still holding other characters, such as "*123#", are left out of
                        // the list.
                        if (phone.trim().matches(regexStr)) {
                            // Rebuilds the name from its bytes, decoding them as UTF-8.
                            String name = new String(displayName.getBytes(), Charsets.UTF_8);

                            Friend f = new Friend();
                            f.id 				= Long.decode(id);
                            f.name 				= name;
                            // phone keeps the number as stored and is the number the SMS goes to;
                            // phone_trimed holds the cleaned digits.
                            f.phone 			= phoneNum;
                            f.phone_trimed 		= phone;
                            f.isPhoneContact 	= true;

                            // Skips an entry that Friend.equals reports as already in the list.
                            if (!contactsList.contains(f)) {
                                contactsList.add(f);
                            }
                        }
                    }
                }
            } while (phoneCursor_.moveToNext());

            contactsList = sortFriends(contactsList);
            phoneCursor_.close();
        }

        mContactsAdapter = new FriendRewardInviteAdapter(this, R.layout.invite_friends_list_item, contactsList);
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mAddOrEditText.setAdapter(mContactsAdapter);
        mAddOrEditText.allowDuplicates(false);
        mAddOrEditText.showFilterDropdown(false);
        mAddOrEditText.allowCollapse(false);

        SwingBottomInAnimationAdapter animationAdapter = new SwingBottomInAnimationAdapter(mContactsAdapter);
        animationAdapter.setAbsListView(mListView);
        mListView.setAdapter(animationAdapter);

        // From here on, every token change calls onTokenAdded or onTokenRemoved, which keep the
        // counter and the row checkmarks in step.
        mAddOrEditText.setTokenListener(this);
        mAddOrEditText.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Select);
        mAddOrEditText.setDeletionStyle(TokenCompleteTextView.TokenDeleteStyle.Clear);
    }

    /**
     * For example, two selections show "2 of 3 Selected". At three the label becomes "Done",
     * larger, blue and clickable. The grey, smaller, unclickable style comes back only when leaving "Done".
     */
    private void setCounterText() {
        String text = "";
        text = text.concat(Integer.toString(selectedContacts)).concat(" of 3 Selected");

        if (selectedContacts == 3) {
            text = "Done";
            mTextFriendsSelected.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            mTextFriendsSelected.setTextColor(ContextCompat.getColor(this, R.color.create_loop_blue));
            mTextFriendsSelected.setClickable(true);
        } else {
            if (mTextFriendsSelected.getText().equals("Done")) {
                mTextFriendsSelected.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                mTextFriendsSelected.setTextColor(ContextCompat.getColor(this,
                        R.color.loop_feed_text_light_grey_color));
                mTextFriendsSelected.setClickable(false);
            }
        }

        mTextFriendsSelected.setText(text);
    }

    /**
     * Updates the first list entry with the same id as friend, then redraws the rows so the new
     * isSelected shows.
     */
    private void setSelectedRow(Friend friend, boolean status) {
        for (Friend f : contactsList) {
            if (f.id == friend.id) {
                f.isSelected = status;
                break;
            }
        }
        mContactsAdapter.notifyDataSetChanged();
    }

    /*******************************************************************
     * Checkers
     ******************************************************************/
    private void checkIfSmsIsAvaliable() {
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {}
    }

    /********************************************************************************
     * Actions
     ********************************************************************************/

    private void createUrlToInvite() {
        // Builds the referral link for the "sms" channel; the $og_ parameters give the title,
        // description and image for the link preview.
        BranchReferralUrlBuilder referralURIBuilder = new BranchReferralUrlBuilder(this, "sms");

        // Requires loop to be non-null; init reaches this method only after the permission chain.
        String loopImageUrl = "http://static.assets-host.example/".concat(ImageUtils.getResizedPath(loop.eventPicture, 1));

        referralURIBuilder
                .addParameters("loopName", loop.name)
                .addParameters("numberOfFollowers", Long.toString(loop.totalNumberOfFollowers))
                .addParameters("$og_title", loop.name)
                .addParameters("$og_description", loop.description)
                .addParameters("$og_image_url", loopImageUrl)
                .addParameters(Defines.INVITE_USER_ID.getKey(), Long.toString(SharedPreferencesManager.getUserId(getApplicationContext())))
                .addParameters(Defines.INVITE_USER_FULLNAME.getKey(), SharedPreferencesManager.getFirstName(getApplicationContext()))
                .addParameters(Defines.INVITE_USER_IMAGE_URL.getKey(), loopImageUrl);

        // The listener runs later; until then mUrlToSend is empty. On an error, the store listing
        // URL built from the package name is used instead.
        referralURIBuilder.generateReferralUrl(new Branch.BranchLinkCreateListener() {
            @Override
            public void onLinkCreate(String url, BranchError branchError) {

                String defaultInvitationUrl_ = "https://play.google.com/store/apps/details?id=" + getPackageName();
                mUrlToSend = (branchError != null) ? defaultInvitationUrl_ : url;
            }
        });
    }

    /**
     * Returns the token at mContactToSendIndex; the index must be less than the number of tokens.
     */
    private Friend getContactPhoneNumberToSend() {
        List<Friend> contacts = mAddOrEditText.getObjects();
        Friend contact = contacts.get(mContactToSendIndex);
        return contact;
    }

    /**
     * Builds the message for the current contact and shows the send dialog, or updates it when one
     * is already on screen; the send itself starts only from the dialog's onSendSms callback.
     */
    private void sendInvite() {

        String subject = null;

        final ApplicationInfo applicationInfo = getApplicationInfo();
        final PackageManager packageManager_ = getPackageManager();
        String appLabel = applicationInfo.loadLabel(packageManager_).toString();
        subject = "Check out " + appLabel + "!";

        invitationMsg_ = "I am able to invite up to three people to join the ".concat(loop.name).concat(" community on Loopster! ")
                .concat("This really seems like something you would enjoy, so sending you one of my invites: ");

        // Sets the field that all send paths read, so it must come before the dialog is created.
        contact = getContactPhoneNumberToSend();

        if (!mUrlToSend.equals("")) {
            invitationMsg_ = invitationMsg_.concat(" ").concat(mUrlToSend);
        }

        FragmentManager fragmentManager = getSupportFragmentManager();

        // After recreation the fragment manager brings back the dialog under this tag, so the
        // existing one is found and updated rather than a second one being shown.
        fragment = (InviteSmsDialogFragment) fragmentManager
                .findFragmentByTag("invite_sms_dialog");

        System.out.println("fragmentManagerfragmentManager: " + fragment);
        if (fragment == null) {
            fragment = InviteSmsDialogFragment.create(mUrlToSend,
                    mContactToSendIndex,
                    contact.name,
                    contact.phone,
                    invitationMsg_);
            fragment.show(fragmentManager, "invite_sms_dialog");
        } else {
            fragment.setContactInfo(mUrlToSend,
                    mContactToSendIndex,
                    contact.name,
                    contact.phone,
                    invitationMsg_);
        }
    }

    private Intent getDefaultIntent(String referralUrl, String contact, String subject, String message) {
        Intent invitationIntent = null;

        return invitationIntent;
    }

    /**
     * Builds an intent that opens the SMS app with the invitation prefilled.
     */
    private Intent getInviteIntent(String referralUrl, String contact, String subject, String message) {
        Intent inviteIntent;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            inviteIntent = new Intent(Intent.ACTION_VIEW);
            inviteIntent.addCategory(Intent.CATEGORY_DEFAULT);
            inviteIntent.setType("vnd.android-dir/mms-sms");
            inviteIntent.setData(Uri.parse("sms:" + Uri.encode(contact)));
            inviteIntent.putExtra("sms_body", message + "\n" + referralUrl);
            inviteIntent.putExtra("exit_on_sent", true);

        } else {

            inviteIntent = new Intent(Intent.ACTION_VIEW);
            inviteIntent.setType("vnd.android-dir/mms-sms");
            inviteIntent.putExtra("sms_body", message + "\n" + referralUrl);
            inviteIntent.setData(Uri.parse("smsto:" + Uri.encode(contact)));
            inviteIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            inviteIntent.putExtra(Intent.EXTRA_TEXT, message + "\n" + referralUrl);
            inviteIntent.putExtra("address", Uri.encode(contact));
            inviteIntent.putExtra("exit_on_sent", true);

            String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(this);

            inviteIntent.setPackage(defaultSmsPackageName);
        }

        return inviteIntent;
    }

    private void sendInvitation(Intent invitationIntent, ArrayList<String> selectedContactList, String inviteUrl) {
        try {
            startActivityForResult(invitationIntent, 3567);
        } catch (ActivityNotFoundException e) {

        }
    }

    /**
     * Counts the entries in contactsSentSuccess whose success flag is set; three or more give true
     * (for example three successes give true, two give false).
     */
    private void closeActivity() {
        boolean sentSuccess = false;

        System.out.println("contacts.size(): " + contactsSentSuccess.size());
        int howmanycontactssend = 0;
        if (contactsSentSuccess.size() > 0) {
            for (Friend f : contactsSentSuccess) {
                System.out.println("f.sentSmsSucess: " + f.sentSmsSucess);
                if (f.sentSmsSucess) {
                    howmanycontactssend++;
                }
            }
        } else {
            sentSuccess = false;
        }

        System.out.println("howmanycontactssend: " + howmanycontactssend);
        if (howmanycontactssend >= 3) {
            sentSuccess = true;
        }


        System.out.println("All Invites are sent: " + sentSuccess);

        // The result code is RESULT_OK in both cases; the caller reads the outcome from the
        // LOOP_SENT_INVITES_STATUS extra.
        Intent i = new Intent();
        i.putExtra("LOOP_SENT_INVITES_STATUS", sentSuccess);
        setResult(Activity.RESULT_OK, i);
        finish();
    }

    private void addSelectedContact(Friend friend) {
        // Typed search text is cleared before the token is added; the count and the row checkmark
        // are updated in onTokenAdded, not here.
        mAddOrEditText.clearText();
        mAddOrEditText.addObject(friend);
    }

    private void removeSelectedContact(Friend friend) {
        mAddOrEditText.removeObject(friend);
    }

    /********************************************************************************
     * Listeners
     ********************************************************************************/
    /**
     * ListView Callback
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Hides the keyboard so it doesn't cover the list after a tap.
        manager.hideSoftInputFromWindow(mAddOrEditText.getWindowToken(), 0);

        // The row's holder comes from the adapter's view tag; a row without one is ignored.
        FriendRewardInviteAdapter.FriendHolder holder = (FriendRewardInviteAdapter.FriendHolder) view.getTag();

        if (holder != null) {

            // Tapping a selected row removes its token, and onTokenRemoved then clears the
            // checkmark.
            if (holder.friend.isSelected) {
                removeSelectedContact(holder.friend);
            } else {

                // A new contact is added only while fewer than three are selected; a fourth tap
                // has no effect.
                if (selectedContacts >= 0 && selectedContacts < 3) {
                    addSelectedContact(holder.friend);
                }
            }
        }
    }

    @Override
    public void onSmsSendEvent(boolean sent) {
        // Shows "Message was sent" when sent is true and "Timed out" otherwise.
        Toast.makeText(this, sent ? "Message was sent" : "Timed out", Toast.LENGTH_SHORT).show();
    }

    /**
     * SMS delivery Broadcast Receiver
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Delivery reports carry the same token check; the result only shows a toast, and the
            // send index is not changed.
            if (!SMS_RESULT_TOKEN.equals(intent.getStringExtra(EXTRA_SMS_RESULT_TOKEN))) {
                return;
            }
            switch (getResultCode()) {
                case Activity.RESULT_OK:
                    Toast.makeText(InviteRewardActivity.this, "SMS delivered", Toast.LENGTH_SHORT).show();
                    break;
                case Activity.RESULT_CANCELED:
                    Toast.makeText(InviteRewardActivity.this, "SMS not delivered", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * The dialog's send button. From API level M the phone-state permission is checked first;
     * below that the SMS is sent at once.
     */
    @Override
    public void onSendSms() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            askForReadStatePermissions();
        } else {
            mSending = true;
            sendSms(mUrlToSend, contact.name, contact.phone, invitationMsg_);
        }
    }

    @Override
    public void onCancelSendSms() {

    }

    @Override
    public void onTokenAdded(Friend token) {
        // Not capped here; onItemClick limits list taps to three before tokens are added.
        selectedContacts++;
        setSelectedRow(token, true);
        setCounterText();
    }

    @Override
    public void onTokenRemoved(Friend token) {
        // The count never drops below zero; going from 3 to 2, for example, makes setCounterText
        // replace "Done" and restore the grey style.
        if (selectedContacts >= 0 && selectedContacts <= 3) {
            if (selectedContacts > 0) {
                selectedContacts--;
            }

            setSelectedRow(token, false);
            setCounterText();

        }
    }

    @Override
    public void onClick(View view) {
        // The counter label is clickable only while it shows "Done", so this starts sending to the
        // contact at the current index.
        switch (view.getId()) {
            case R.id.text_friends_selected:
                sendInvite();
                break;
        }
    }
}
