/*
 * Shows the conversation between the signed-in user and one other user, lets the user send, delete
 * and flag messages, and reports changes back to the screen that opened it. onCreate reads the
 * other user's id, name, a message id and a count from the intent extras or saved state, builds
 * the list in initUi, and starts the first load through getMessages. Network work runs in four
 * AsyncTask subclasses that post a body built with PostRequest to Constants.USERS_URL endpoints
 * and apply the result on the UI thread, each skipping that step when cancelled or when the
 * activity is finishing. They share the data list that backs the CommentAdapter, so loaded, sent
 * or dismissed messages are merged into it in place and the adapter is then notified. On back or
 * home, setResultActivity packs whether a message was added or the last one removed, plus the
 * bottom message, into the result intent.
 */
package com.calbetec.calbetec.controllers.profile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.calbetec.calbetec.R;
import com.calbetec.calbetec.adapters.CommentAdapter;
import com.calbetec.calbetec.classes.Message;
import com.calbetec.calbetec.classes.User;
import com.calbetec.calbetec.connection.JSONResponse;
import com.calbetec.calbetec.connection.PostRequest;
import com.calbetec.calbetec.helpers.SharedPreferencesManager;
import com.calbetec.calbetec.interfaces.ICallbackListener;
import com.calbetec.calbetec.utils.Constants;
import com.calbetec.calbetec.utils.Helper;
import com.calbetec.calbetec.utils.PostHelperContent;
import com.calbetec.calbetec.views.NotifiableActionBarActivity;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends NotifiableActionBarActivity, from which initBlueToolbar, showSimpleWarning and
 * showSimpleError are inherited and called here.
 */
public class UserMessagesActivity extends NotifiableActionBarActivity {

    /**
     * Set when a send starts and cleared in SendMessage.onPostExecute, so submit ignores further
     * taps while a message is in flight.
     */
    private boolean mMessageRequestSend = false;
    /**
     * Date of the last entry in the most recent loaded batch; -1 until the first load returns, and
     * while it is -1 getMessages sends no from value.
     */
    private long last_from = -1;
    /**
     * Id of the other user, sent as userId in every load, send and flag request.
     */
    private long mFriendId = -1;
    private String mFriendName = "";
    private EditText txtMessage;
    private ImageButton btnSendMessage;
    private InputMethodManager manager;
    private SwipeListView listViewMessages;
    private SwipeRefreshLayout swipeLayout;
    private CommentAdapter listMessagesAdapter;
    /**
     * Backing list shared with CommentAdapter; index 0 is the top of the list, loaded batches are
     * inserted there and sent messages are appended at the end.
     */
    private ArrayList<Message> data;
    private ProgressBar progressComment;
    /**
     * Non-null while a send is running; sendMessage starts a new one only when this is null.
     */
    private SendMessage send_message_task = null;
    /**
     * True until the first GetMessages result is applied; while true, the duplicate check in
     * GetMessages is bypassed.
     */
    private boolean isFirstLoad = false;
    /**
     * Set after a successful send and returned to the caller as added_new_comment.
     */
    private boolean mAddedNewMessage = false;
    /**
     * Read from the extras or saved state and returned unchanged in the result.
     */
    private long mMessageId = -1;
    /**
     * The only task cancelRequest can stop; each getMessages call replaces this reference.
     */
    private GetMessages getMessages_task = null;
    /**
     * Passed from the extras to the result unchanged.
     */
    private int mNumOfNewMessages = 0;
    /**
     * Set when the bottom message is deleted and cleared by a successful send; together with
     * mAddedNewMessage it decides whether latest_message is filled.
     */
    private boolean mRemovedLastMessage = false;
    /**
     * Set by a pull-to-refresh so the next load can report an empty batch with a toast, then
     * cleared.
     */
    private boolean isFromSwipeRefresh = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_to);

        initBlueToolbar();

        // Must be set before getMessages below so the first batch skips the duplicate check.
        isFirstLoad = true;
        manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Created before initUi, which hands this same list to the adapter.
        data = new ArrayList<Message>();


        // A fresh start reads the arguments from the intent; a recreated activity reads the same
        // four keys written by onSaveInstanceState. Bundle getters return 0 for a missing long or
        // int key.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();

            if (extras == null) {

                // Without extras there is no conversation to show, so the screen closes before any
                // view is looked up or request sent.
                finish();

                return;
            } else {
                mFriendId = extras.getLong("USER_ID");
                mFriendName = extras.getString("Friend_Name");
                mMessageId = extras.getLong("message_id");
                mNumOfNewMessages = extras.getInt("#ofNewMessages");
            }
        } else {
            // Only these four values survive recreation; data and last_from start empty, so the
            // conversation loads again from the first batch.
            mFriendId = savedInstanceState.getLong("USER_ID");
            mFriendName = savedInstanceState.getString("Friend_Name");
            mMessageId = savedInstanceState.getLong("message_id");
            mNumOfNewMessages = savedInstanceState.getInt("#ofNewMessages");
        }

        setTitle(mFriendName);

        // Both views must be found before initUi, which attaches listeners to them.
        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.commentsRefresh);
        listViewMessages = (SwipeListView) findViewById(R.id.list_Messages);

        progressComment = (ProgressBar) findViewById(R.id.progressComment);

        initUi();

        // false means the batch is inserted at the top and last_from is recorded for the next
        // load.
        getMessages(false);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.user_profile_message, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();

        switch (id) {
            // The toolbar home button mirrors onBackPressed: the result is set before finish so
            // the caller receives it.
            case android.R.id.home:
                setResultActivity(mAddedNewMessage, mRemovedLastMessage);
                cancelRequest();
                finish();
                break;
            case R.id.action_flag:
                goToFlagConversation();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Lets the adapter drop whatever it caches once the screen is gone.
        if (listMessagesAdapter != null)
            listMessagesAdapter.clearCache();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Same keys read in onCreate; the two must stay in sync.
        outState.putLong("USER_ID", mFriendId);
        outState.putLong("message_id", mMessageId);
        outState.putString("Friend_Name", mFriendName);
        outState.putInt("#ofNewMessages", mNumOfNewMessages);

    }

    @Override
    public void onBackPressed() {
        // setResult must come before finish; cancelling the pending load makes AsyncTask deliver
        // its result to onCancelled instead of onPostExecute.
        setResultActivity(mAddedNewMessage, mRemovedLastMessage);
        cancelRequest();
        finish();

    }

    /**
     * Stops only the load task; a send, flag or delete already started keeps running, and its
     * onPostExecute skips its work once the activity is finishing.
     */
    private void cancelRequest() {

        if (getMessages_task != null) {
            // cancel(true) may interrupt the background thread; GetMessages also checks
            // isCancelled after its post returns.
            getMessages_task.cancel(true);
            this.getMessages_task = null;
        }

    }

    private void initUi() {
        // The adapter receives the same data list, so changes to data appear after
        // notifyDataSetChanged.
        listMessagesAdapter = new CommentAdapter(this, R.layout.comment_item_new, data);

        listMessagesAdapter.enableSwipeListView(listViewMessages);
        // Marks removal of the bottom item through the adapter's own delete button; position
        // data.size() - 1 is the message shown last.
        listMessagesAdapter.setOnDeleteButton(new CommentAdapter.DeleteListener() {
            @Override
            public boolean onDeleteItem(int position) {
                if (position == (data.size() - 1)) {
                    System.out.println("LAST MESSAGE REMOVED");
                    mRemovedLastMessage = true;
                }
                return true;
            }
        });
        listViewMessages.setAdapter(listMessagesAdapter);

        listViewMessages.setSwipeListViewListener(new BaseSwipeListViewListener() {
            @Override
            public void onDismiss(int[] reverseSortedPositions) {

                // Closes any open rows before the list changes underneath them.
                listViewMessages.resetAll();
                super.onDismiss(reverseSortedPositions);

                // Entries are removed by index in the order given, so each later position must be
                // lower than those already removed to still point at the intended message.
                for (int pos : reverseSortedPositions) {

                    // The id is read before data.remove, since the entry is gone afterwards.
                    String postRequest = new PostRequest()
                            .addPostEntity("sessionId",
                                    SharedPreferencesManager
                                            .getSessionId(getApplicationContext()))
                            .addPostEntity("messageId", data.get(pos).id)
                            .getPost();

                    // The local entry is removed right away without waiting; DeleteMessage only
                    // reports failures and does not put the entry back.
                    new DeleteMessage().execute(postRequest);

                    data.remove(pos);

                    // after removal, the former last position equals the new size
                    if (pos == data.size()) {
                        System.out.println("LAST MESSAGE REMOVED");
                        mRemovedLastMessage = true;
                    }
                }

                // Assigns the same list back to the adapter before the refresh.
                listMessagesAdapter.data = data;
                listMessagesAdapter.notifyDataSetChanged();
            }
        });

        // Pull-to-refresh loads the next batch above the current messages using last_from rather
        // than reloading from the start.
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (listMessagesAdapter != null)
                    listMessagesAdapter.notifyDataSetChanged();

                // Must be set before getMessages so the result handler can see it.
                isFromSwipeRefresh = true;

                getMessages(false);
            }
        });

        listMessagesAdapter.setOnCallbackActions(new ICallbackListener() {
            @Override
            public void onImageProfileClick(User user) {
                Helper.goToProfile(UserMessagesActivity.this, user);
            }

            @Override
            public void onEditComment(Object tag) {
            }

            @Override
            public void onImageProfileClick(long id, String first_name, String profile_pic_url) {

            }
        });

        txtMessage = (EditText) findViewById(R.id.txtComment);
        if (txtMessage != null) {
            txtMessage.setHint(new StringBuilder("Message ").append(mFriendName).append("...").toString());
            // Only the soft keyboard's send action with no KeyEvent submits; true is returned for
            // every action, so none falls through to default handling.
            txtMessage.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    if (keyEvent == null && actionId == EditorInfo.IME_ACTION_SEND) {
                        submit();
                    }
                    return true;
                }
            });
        }


        btnSendMessage = (ImageButton) findViewById(R.id.btnSendMessage);

        txtMessage.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {

            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

                // count is the number of characters inserted by this edit, so the icon follows the
                // latest change rather than the field's total length.
                if (count > 0) {
                    btnSendMessage.setBackgroundResource(R.drawable.ic_comments_solid_select);
                } else {
                    btnSendMessage.setBackgroundResource(R.drawable.ic_sendbubble);
                }
            }
        });

        btnSendMessage.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                submit();
            }
        });
    }

    /**
     * Only the exact empty string is rejected with a toast, so whitespace-only text is still sent;
     * a tap while mMessageRequestSend is set is ignored without feedback.
     */
    private void submit() {
        if (txtMessage.getText().toString().equals("")) {
            Toast.makeText(this,
                    R.string.text_message_empty,
                    Toast.LENGTH_SHORT).show();
        } else if (!txtMessage.getText().toString().equals("") && !mMessageRequestSend) {
            // Set before sendMessage so repeated taps or send actions cannot start a second
            // request.
            mMessageRequestSend = true;

            sendMessage(txtMessage.getText().toString());
        }
    }

    /**
     * toggleSoftInputFromWindow flips the keyboard's state, so passing true hides it only when it
     * is currently shown.
     */
    private void hideKeyboardAndScrollToLastComment(final boolean hide) {
        if (hide) {
            manager.toggleSoftInputFromWindow(txtMessage.getWindowToken(), 0, 0);
        }

        // The Handler binds to the calling thread, the UI thread for both callers here, and runs
        // the scroll 250 ms later; setSelection(data.size()) targets the end of the list after the
        // adapter has been notified.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (hide) {
                    txtMessage.clearFocus();
                }
                listViewMessages.setSelection(data.size());
            }
        }, 250);
    }

    /**
     * Asks for confirmation; only the positive button sends the flag, and the negative one just
     * closes the dialog.
     */
    private void goToFlagConversation() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.text_flag_message)
                .setPositiveButton(R.string.text_flag,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                sendFlagUser();
                            }
                        })
                .setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        builder.show();
    }

    /**
     * A second guard beside mMessageRequestSend: while a SendMessage is running, the text is
     * dropped.
     */
    private void sendMessage(String text) {

        if (send_message_task == null) {

            String postRequest = new PostRequest()
                    .addPostEntity("sessionId", SharedPreferencesManager.getSessionId(getApplicationContext()))
                    .addPostEntity("userId", mFriendId)
                    .addPostEntity("message", text)
                    .getPost();

            // The task is created before execute because its constructor switches the UI into the
            // loading state.
            send_message_task = new SendMessage(text);
            send_message_task.execute(postRequest);
        }
    }

    /**
     * Always requests page 1 with isUpdate false; paging uses from instead. Example: the first
     * call has last_from -1 and sends no from; after a batch whose last entry has date D, the next
     * pull-to-refresh sends from=D. With isRefresh true, from is never sent and results are
     * appended.
     */
    private void getMessages(boolean isRefresh) {

        PostRequest postRequest = new PostRequest()
                .addPostEntity("sessionId", SharedPreferencesManager.getSessionId(getApplicationContext()))
                .addPostEntity("userId", mFriendId)
                .addPostEntity("isUpdate", false)
                .addPostEntity("page", 1);

        if (!isRefresh && last_from > -1) {
            postRequest.addPostEntity("from", last_from);
        }
        // Replaces any earlier task reference without cancelling it, so cancelRequest reaches only
        // the latest load.
        getMessages_task = new GetMessages(isRefresh);
        getMessages_task.execute(postRequest.getPost());
    }

    /**
     * Reports the whole conversation with the other user; the fixed description and type values
     * are sent as they stand.
     */
    private void sendFlagUser() {

        String postRequest = new PostRequest()
                .addPostEntity("sessionId",
                        SharedPreferencesManager.getSessionId(getApplicationContext()))
                .addPostEntity("userId", mFriendId)
                .addPostEntity("description", "conversation")
                .addPostEntity("type", 1)
                .getPost();

        // SendFlag only shows a toast with the outcome; nothing else on screen changes.
        new SendFlag().execute(postRequest);

    }

    /**
     * Linear scan from the end of data that returns on the first id match; a null or empty list
     * reports false. It runs once per received message, so cost grows with the list.
     */
    private boolean checkIfMessageExists(long messageId) {

        boolean doesExist = false;
        if (data == null) {
            return doesExist;
        } else if (data.size() > 0) {
            for (int i = data.size() - 1; i >= 0; i--) {
                if (data.get(i).id == messageId) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Builds a local message with id -1 from the signed-in user's stored profile and appends it;
     * id -1 is the marker removeAddedCustomComments uses to find such entries again.
     */
    private void addNewComment(String text) {

        Message d = new Message();
        d.id = -1;
        // Stamped with the device clock in milliseconds, not a server date.
        d.date = Calendar.getInstance().getTimeInMillis();
        d.message = text;

        User sender = new User();
        sender.id = SharedPreferencesManager.getUserId(getApplicationContext());
        sender.profile_pic_url = SharedPreferencesManager.getProfilePictureUrl(getApplicationContext());
        sender.lastName = SharedPreferencesManager.getLastName(getApplicationContext());
        sender.firstName = SharedPreferencesManager.getFirstName(getApplicationContext());
        d.sender = sender;

        User receiver = new User();
        receiver.id = mFriendId;
        d.receiver = receiver;

        data.add(d);

        listMessagesAdapter.notifyDataSetChanged();
    }

    /**
     * Collects matches first and removes them afterwards, because removing from data inside its
     * own for-each loop would throw ConcurrentModificationException. It does not notify the
     * adapter.
     */
    private void removeAddedCustomComments() {
        ArrayList<Message> messagesToRemove = new ArrayList<Message>();
        for (Message d : data) {
            if (d.id == -1)
                messagesToRemove.add(d);
        }

        for (Message d : messagesToRemove) {
            data.remove(d);
        }

        messagesToRemove.clear();
    }

    /**
     * The progress bar takes the send button's place while a send runs; endLoading reverses it.
     */
    private void initLoading() {
        btnSendMessage.setVisibility(View.INVISIBLE);
        progressComment.setVisibility(View.VISIBLE);
    }

    private void endLoading() {
        btnSendMessage.setVisibility(View.VISIBLE);
        progressComment.setVisibility(View.INVISIBLE);
    }

    /**
     * latest_message is the bottom entry only when something changed and the list is non-empty,
     * otherwise null. Example: after deleting the last of three messages with no send,
     * removedStatus is true and the former second message, now at the bottom, is returned.
     */
    private void setResultActivity(boolean status, boolean removedStatus) {
        Intent intent = new Intent();
        Message lastMessage = null;
        if (data.size() > 0 && (status || removedStatus)) {
            lastMessage = data.get(data.size() - 1);
        }
        intent.putExtra("added_new_comment", status);
        intent.putExtra("removed_last_comment", removedStatus);
        intent.putExtra("message_id", mMessageId);
        intent.putExtra("latest_message", lastMessage);
        intent.putExtra("#ofNewMessages", mNumOfNewMessages);
        // Always RESULT_OK, even when nothing changed; the two booleans tell the caller what
        // happened.
        setResult(RESULT_OK, intent);
    }

    /**
     * Posts to /flagConversation and shows a toast: the submitted text on success, otherwise the
     * server's generic message when it returned an error, else a default error.
     */
    private class SendFlag extends AsyncTask<String, Void, Integer> {
        private JSONResponse response;

        @Override
        protected Integer doInBackground(String... args) {

            response = JSONResponse.post(
                    Constants.USERS_URL.concat("/flagConversation"),
                    args[0]);

            if (response.isSuccessfull()) {
                return 1;
            }

            return -1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            if (!isCancelled() && !isFinishing()) {

                if (result == 1) {
                    Toast.makeText(UserMessagesActivity.this,
                            R.string.text_flag_submitted, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(UserMessagesActivity.this,
                            response.hasServerError() ? response.getError().getGenericMsg() : getString(R.string.err_default),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Sends one message and merges the server's messages array into data.
     */
    private class SendMessage extends AsyncTask<String, String, Integer> {
        private JSONResponse response;
        private final String text;

        public SendMessage(String text) {
            this.text = text;

            // sendMessage builds this on the UI thread, where runOnUiThread runs the action at
            // once, so the progress bar shows before the request starts.
            runOnUiThread(new Runnable() {
                public void run() {
                    initLoading();
                }
            });
        }

        @Override
        protected Integer doInBackground(String... args) {

            response = JSONResponse.post(
                    Constants.USERS_URL.concat("/sendMessage"),
                    args[0]);


            if (response.isSuccessfull()) {
                return 1;
            }

            return -1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            if (!isCancelled() && !isFinishing()) {

                if (result == 1) {
                    try {
                        // Each returned entry is appended at the bottom unless its id is already
                        // in data, so entries already on screen are not added twice.
                        JSONArray messages = response.getObjectResponse().getJSONArray("messages");
                        int len = messages.length();
                        for (int i = 0; i < len; i++) {
                            JSONObject n = messages.getJSONObject(i);

                            Message d = new Message();

                            if (!checkIfMessageExists(n.getLong("id"))) {
                                d.id = n.getLong("id");
                                d.message = n.getString("message");
                                d.date = n.getLong("date");

                                if (n.has("sender"))
                                    d.sender = PostHelperContent.getPostUser(n.getJSONObject("sender"));
                                if (n.has("receiver"))
                                    d.receiver = PostHelperContent.getPostUser(n.getJSONObject("receiver"));

                                data.add(d);
                            }

                        }

                        listMessagesAdapter.notifyDataSetChanged();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Runs on any success status, even when parsing threw above: the field is
                    // cleared, the list scrolls and mAddedNewMessage is set.
                    txtMessage.setText("");
                    hideKeyboardAndScrollToLastComment(true);

                    mAddedNewMessage = true;
                    // A new bottom message means the earlier removal no longer describes the end
                    // of the list.
                    mRemovedLastMessage = false;
                }
                // Also reset on failure so the user can retry; the text stays in the field because
                // it is cleared only on success, and a failure shows no message.
                mMessageRequestSend = false;
                send_message_task = null;

                runOnUiThread(new Runnable() {
                    public void run() {
                        endLoading();
                    }
                });
            }
        }
    }

    /**
     * Loads a batch from /getMessages and merges it into data; isRefresh false inserts at the top
     * in mirrored order, while true appends from the array's last entry to its first.
     */
    private class GetMessages extends AsyncTask<String, String, Integer> {
        private JSONResponse response;
        private final boolean isRefresh;

        public GetMessages(boolean isRefresh) {
            this.isRefresh = isRefresh;
        }

        @Override
        protected Integer doInBackground(String... args) {

            response = JSONResponse.post(
                    Constants.USERS_URL.concat("/getMessages"),
                    args[0]);

            // Checked after the blocking post returns; a cancelled or finishing screen gets -1 and
            // the response is told to cancel.
            if (isCancelled() || isFinishing()) {
                response.cancelRequest();
                return -1;
            }

            if (response.isSuccessfull()) {
                return 1;
            }

            return -1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            if (!isCancelled() && !isFinishing()) {

                if (result == 1) {
                    try {
                        JSONArray messages = response.getObjectResponse().getJSONArray("messages");
                        int i = 0;
                        // Example with isRefresh false and entries [A, B, C]: i=2 records C's date
                        // in last_from and inserts A at 0; i=1 inserts B at 0; i=0 inserts C at 0,
                        // giving C, B, A above the earlier messages.
                        for (i = (messages.length() - 1); i >= 0; i--) {
                            JSONObject n = messages.getJSONObject(i);

                            Message d = null;

                            // On the first load the duplicate check is bypassed. After that, ids
                            // already in data are skipped (the entry checked is the one added), so
                            // reloading the same page adds nothing.
                            if (isFirstLoad || !checkIfMessageExists(messages.getJSONObject(isRefresh ? i : (messages.length() - 1) - i).getLong("id"))) {

                                // Runs only on the first pass, before the mirror swap, so
                                // last_from becomes the date of the array's last entry, which ends
                                // up at the top of the list. It is skipped if the entry added on
                                // this pass is already present, leaving the previous value in place.
                                if (!isRefresh && i == (messages.length() - 1)) {
                                    last_from = n.getLong("date");
                                }
                                // Swaps n for the mirrored entry, so the object checked for
                                // duplicates and the one added are the same.
                                if (!isRefresh) {
                                    int pos = (messages.length() - 1) - i;
                                    n = messages.getJSONObject(pos);
                                }

                                d = new Message();

                                d.id = n.getLong("id");
                                d.message = n.getString("message");
                                d.date = n.getLong("date");

                                if (n.has("sender"))
                                    d.sender = PostHelperContent.getPostUser(n.getJSONObject("sender"));
                                if (n.has("receiver"))
                                    d.receiver = PostHelperContent.getPostUser(n.getJSONObject("receiver"));

                                if (!isRefresh) {
                                    data.add(0, d);
                                } else {
                                    data.add(d);
                                }
                            }
                        }

                        listMessagesAdapter.notifyDataSetChanged();

                        // Passing false scrolls to the end without touching the keyboard.
                        if (isRefresh) {
                            hideKeyboardAndScrollToLastComment(false);
                        }

                        // Only an empty array triggers the toast; a non-empty batch that held only
                        // duplicates shows nothing.
                        if (isFromSwipeRefresh) {
                            isFromSwipeRefresh = false;
                            if (messages.length() == 0) {
                                Toast.makeText(getApplicationContext(), R.string.no_more_messages, Toast.LENGTH_SHORT).show();
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    // Any non-success result shows one warning and leaves the loaded entries
                    // unchanged.
                    showSimpleWarning(getResources().getString(R.string.msg_comments_error));
                }
                // Runs after success or failure, so the refresh spinner stops and later loads use
                // the duplicate check.
                swipeLayout.setRefreshing(false);
                isFirstLoad = false;
            }
        }
    }

    /**
     * Posts one delete; on failure it closes the screen when the server error code is -3,
     * otherwise shows the server's or a default error.
     */
    private class DeleteMessage extends AsyncTask<String, Void, Integer> {
        private JSONResponse response;

        @Override
        protected Integer doInBackground(String... args) {

            try {

                // Any exception during the post, including a missing argument, becomes -1 with
                // response still null, and onPostExecute then shows nothing.
                if (args != null) {
                    response = JSONResponse.post(Constants.USERS_URL.concat("/deleteMessage"),
                            args[0]);

                    if (response.isSuccessfull())
                        return 1;
                    else
                        return -1;
                } else
                    return -1;

            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }

        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            if (!isCancelled() && !isFinishing()) {

                if (result != 1 && response != null) {
                    if (response.getError() != null && response.getError().getCode() == -3) {
                        finish();
                    } else {
                        showSimpleError(response.hasServerError() ? response.getError().getGenericMsg() : getString(R.string.err_default));
                    }
                }

            }
        }
    }
}
