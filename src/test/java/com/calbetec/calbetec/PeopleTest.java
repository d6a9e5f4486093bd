/*
 * Robolectric tests for the notifications, messages, friend-list and followed-loop screens, run
 * against the in-process server that the tests both seed and inspect through state(). Each test
 * logs in, builds an activity, and uses waitFor to poll until its asynchronous load shows up. It
 * then drives views and checks both the visible texts and the server records. Helpers find list
 * rows by the text they show, click them as a tap would, read private fields by reflection and
 * move the main looper's clock. Several tests check that a recycled row view shows its new item's
 * picture, not the previous item's picture or icon.
 */
package com.calbetec.calbetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calbetec.calbetec.controllers.LoopDetailsActivityNew;
import com.calbetec.calbetec.controllers.MyFriends;
import com.calbetec.calbetec.controllers.TaggedUsersActivity;
import com.calbetec.calbetec.controllers.loop.LoopDiscussActivity;
import com.calbetec.calbetec.controllers.profile.UserConversationActivity;
import com.calbetec.calbetec.controllers.profile.UserFollowingActivity;
import com.calbetec.calbetec.controllers.profile.UserMessagesActivity;
import com.calbetec.calbetec.controllers.profile.UserNotificationsActivity;
import com.calbetec.calbetec.controllers.profile.UserProfile;
import com.makeramen.RoundedDrawable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import server.State;

/**
 * Notifications, messages, friends and the people / loop lists (issue 11, jobs J62-J85), with the
 * seeded users Anna (1), Ben (2), Cara (3) and Dan (4, who asked Anna to be friends).
 */
public class PeopleTest extends AppTest {

    // ---- notifications (J62-J68) ----

    private UserNotificationsActivity notifications() throws Exception {
        // Logs in first, so the screen built next loads as user 1.
        login("anna@example.com", "anna123");
        // setup() runs create, start and resume. The list fills asynchronously, so the returned
        // activity is only ready once the friend-request row is visible.
        UserNotificationsActivity a = Robolectric.buildActivity(UserNotificationsActivity.class).setup().get();
        waitFor("notifications", () -> texts(a).contains("Dan Evans has requested to be your friend"));
        return a;
    }

    @Test
    public void notificationsListRequestsAndOtherNotifications() throws Exception {
        // texts collects the visible strings. The whole list is the failure message, so a failed
        // containsAll shows what was on screen.
        List<String> shown = texts(notifications());
        assertTrue(shown.toString(), shown.containsAll(List.of("FRIENDSHIP REQUESTS", "OTHER NOTIFICATIONS",
                "Cara Diaz has invited to follow Code Club", "Cara Diaz commented on a subscribed photo",
                "Ben Carter upvoted your photo")));
    }

    @Test
    public void acceptingARequestMakesFriendsOnBothSides() throws Exception {
        state().users.get(3).picUrl = ""; // Cara has no profile picture
        UserNotificationsActivity a = notifications();
        // The accept button inside the row is clicked, not the row itself, which would open the
        // row's subject instead.
        row(a, R.id.list, "Dan Evans has requested to be your friend").findViewById(R.id.btn_accept).performClick();
        // The friendship must be stored on both user records, ids 1 and 4, before the screen is
        // checked.
        waitFor("friends", () -> state().users.get(1).friends.contains(4) && state().users.get(4).friends.contains(1));
        // Advances the main looper's clock by 800 ms so that work posted with a delay, such as the
        // banner, gets to run.
        later(800);
        waitFor("banner", () -> "Friend request accepted".equals(banner(a)));
        assertFalse(texts(a).contains("Dan Evans has requested to be your friend"));
        // the accepted row's view now shows Cara, who has no picture: the placeholder, not Dan's
        // picture or the accept icon
        Drawable shown = ((ImageView) row(a, R.id.list, "Cara Diaz has invited to follow Code Club")
                .findViewById(R.id.user_profile_image)).getDrawable();
        // RoundedDrawable holds a bitmap in the private field mBitmap. Its shadow reports the
        // resource id the bitmap was decoded from, so the check proves that the placeholder
        // resource was set rather than a picture left over in the reused view.
        assertTrue(shown.toString(), shown instanceof RoundedDrawable
                && shadowOf((Bitmap) field(shown, "mBitmap")).getCreatedFromResId() == R.drawable.ic_event_placeholder);
        // The accept is also recorded in the activity's result intent, so a screen that receives
        // the result can tell that a friend was added.
        assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("added_friend", false));

        // User 1's own friend list must show user 4. The test then logs in as user 4 to check the
        // other side from that user's session.
        MyFriends anna = friends(1);
        waitFor("Dan among Anna's friends", () -> texts(anna).contains("Dan Evans"));
        login("dan@example.com", "dan123");
        MyFriends dan = friends(4);
        waitFor("Anna among Dan's friends", () -> texts(dan).contains("Anna Berg"));
    }

    @Test
    public void rejectingARequestDropsIt() throws Exception {
        UserNotificationsActivity a = notifications();
        row(a, R.id.list, "Dan Evans has requested to be your friend").findViewById(R.id.btn_reject).performClick();
        // An empty requestsFrom is a valid check only because user 1 starts with a single pending
        // request, the one just rejected.
        waitFor("request gone", () -> state().users.get(1).requestsFrom.isEmpty());
        later(800);
        waitFor("banner", () -> "Friend request canceled".equals(banner(a)));
        // Rejecting must not create a friendship as a side effect.
        assertFalse(state().users.get(1).friends.contains(4));
        assertFalse(texts(a).contains("Dan Evans has requested to be your friend"));
    }

    @Test
    public void joinAndLeaveALoopFromAnInvitation() throws Exception {
        UserNotificationsActivity a = notifications();
        TextView button = row(a, R.id.list, "Cara Diaz has invited to follow Code Club").findViewById(R.id.btn_join_or_leave);
        // The button text flips at once on click, before the server answers, so the state checks
        // below wait separately for the server.
        assertEquals("Join", button.getText().toString());
        button.performClick();
        assertEquals("Leave", button.getText().toString());
        // A loop's followers map is keyed by user id, so containsKey(1) means user 1 now follows
        // loop 12.
        waitFor("followed", () -> state().loops.get(12).followers.containsKey(1));
        // Waits until the activity's private followRequest is cleared, so the Leave click starts
        // only after the join request has finished.
        waitFor("request done", () -> field(a, "followRequest") == null);
        button.performClick();
        assertEquals("Join", button.getText().toString());
        waitFor("unfollowed", () -> !state().loops.get(12).followers.containsKey(1));
    }

    @Test
    public void aNewNotificationOfALinkWithoutPictureShowsNoPicture() throws Exception {
        UserNotificationsActivity a = notifications();
        // The server state is changed after the screen has loaded, so only the pull-to-refresh
        // below can bring in the new notification.
        state().posts.get(101).withPhoto = false;
        state().notify(1, 11, 2, 10, 101);
        pull(a.findViewById(R.id.swipe_refresh_layout));
        waitFor("new notification", () -> texts(a).contains("Ben Carter upvoted your link"));
        // its row is the one that showed Code Club's picture before the refresh
        assertEquals(View.GONE, row(a, R.id.list, "Ben Carter upvoted your link").findViewById(R.id.notification_image).getVisibility());
    }

    @Test
    public void openWhatANotificationIsAboutAndItsPerson() throws Exception {
        UserNotificationsActivity a = notifications();
        row(a, R.id.list, "Cara Diaz has invited to follow Code Club").performClick();
        // The intent of the next started activity. Clicking a loop invitation row opens loop
        // details for loop 12.
        Intent loop = nextStarted(a);
        assertEquals(LoopDetailsActivityNew.class.getName(), loop.getComponent().getClassName());
        assertEquals(12, loop.getLongExtra("EVENT_ID", 0));

        row(a, R.id.list, "Ben Carter upvoted your photo").performClick();
        Intent photo = nextStarted(a);
        assertEquals(LoopDiscussActivity.class.getName(), photo.getComponent().getClassName());
        // Clicking a photo notification opens the discussion for post 103, with the comment and
        // notification types passed as extras.
        assertEquals(103, photo.getLongExtra("post_content_id", 0));
        assertEquals(3, photo.getIntExtra("COMMENT_TYPE", 0));
        assertEquals(6, photo.getIntExtra("notification_type", 0));
        // The intent is then used to build the discussion screen, which shows that its extras are
        // enough to load the post's text.
        LoopDiscussActivity discuss = Robolectric.buildActivity(LoopDiscussActivity.class, photo).setup().get();
        waitFor("discussion", () -> texts(discuss).contains("View from the top"));

        // Clicking inside the row's picture area, rather than the row, opens the person's profile
        // instead of the subject. The id passed is that of the user who acted, 2 here and 3 below.
        row(a, R.id.list, "Ben Carter upvoted your photo").findViewById(R.id.profileImageBoxHit).performClick();
        Intent profile = nextStarted(a);
        assertEquals(UserProfile.class.getName(), profile.getComponent().getClassName());
        assertEquals(2, profile.getLongExtra("USER_ID", 0));
        row(a, R.id.list, "Cara Diaz commented on a subscribed photo").findViewById(R.id.user_profile_image).performClick();
        assertEquals(3, nextStarted(a).getLongExtra("USER_ID", 0));
    }

    // ---- messages (J69-J76) ----

    private UserConversationActivity conversations() throws Exception {
        login("anna@example.com", "anna123");
        // Opens user 1's conversation list. The wait for a known conversation name marks the load
        // as finished.
        UserConversationActivity a = Robolectric.buildActivity(UserConversationActivity.class,
                new Intent().putExtra("USER_ID", 1L)).setup().get();
        waitFor("conversations", () -> texts(a).contains("Ben Carter"));
        return a;
    }

    /**
     * Does not log in, so the caller must log in first. It returns once the message list holds at
     * least one item, which means it times out for a chat with no messages.
     */
    private UserMessagesActivity chat(long with, String name) {
        Intent i = new Intent().putExtra("USER_ID", with).putExtra("Friend_Name", name);
        UserMessagesActivity a = Robolectric.buildActivity(UserMessagesActivity.class, i).setup().get();
        waitFor("messages", () -> ((ListView) a.findViewById(R.id.list_Messages)).getCount() > 0);
        return a;
    }

    @Test
    public void conversationsNewestFirstWithUnreadMark() throws Exception {
        UserConversationActivity a = conversations();
        List<String> shown = texts(a);
        // The conversation with the newer last message must come first. Each row also shows that
        // conversation's last message.
        assertTrue(shown.toString(), shown.indexOf("Cara Diaz") < shown.indexOf("Ben Carter"));
        assertTrue(shown.containsAll(List.of("Loved your photo!", "Yes, see you there.")));
        View cara = row(a, R.id.list_all_messages_friends, "Cara Diaz");
        // User 3's conversation has an unread message, so its row shows the new-message icon.
        assertEquals(View.VISIBLE, cara.findViewById(R.id.new_message_icon).getVisibility());
    }

    @Test
    public void openAConversationAndComeBack() throws Exception {
        // Clears user 3's picture URL before loading, so the top row's view is first bound for
        // that user. The last check below depends on this.
        state().users.get(3).picUrl = "";
        UserConversationActivity a = conversations();
        click(a, R.id.list_all_messages_friends, "Ben Carter");
        // The started-for-result record gives both the intent and the request code. The same
        // intent is handed back later in receiveResult.
        IntentForResult open = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(9778, open.requestCode);
        assertEquals(2, open.intent.getLongExtra("USER_ID", 0));
        assertEquals("Ben", open.intent.getStringExtra("Friend_Name"));
        // The conversation's unread count is passed to the chat screen as an extra.
        assertEquals(1, open.intent.getIntExtra("#ofNewMessages", 0));

        // Builds the chat screen from the very intent the list started, so any wrong extra would
        // break the load checked next.
        UserMessagesActivity chat = Robolectric.buildActivity(UserMessagesActivity.class, open.intent).setup().get();
        waitFor("chat", () -> texts(chat).contains("Yes, see you there."));
        assertTrue(texts(chat).contains("Are you coming on Sunday?"));
        send(chat, "See you at nine");
        // Back sets the chat's result. Robolectric does not route results between activities built
        // separately, so receiveResult delivers it by hand.
        chat.onBackPressed();
        shadowOf(a).receiveResult(open.intent, Activity.RESULT_OK, shadowOf(chat).getResultIntent());
        // The returned result updates the row: it shows the sent text as the latest message and
        // hides the unread icon.
        waitFor("row patched", () -> texts(a).contains("See you at nine"));
        View ben = row(a, R.id.list_all_messages_friends, "Ben Carter");
        assertEquals(View.GONE, ben.findViewById(R.id.new_message_icon).getVisibility());
        // Ben's row now reuses the top row, which showed Cara without a picture.
        assertEquals(View.VISIBLE, ben.findViewById(R.id.imageViewProfile).getVisibility());
    }

    @Test
    public void leavingWhileTheConversationsLoadShowsThemOnTheReturn() throws Exception {
        login("anna@example.com", "anna123");
        ActivityController<UserConversationActivity> c = Robolectric.buildActivity(UserConversationActivity.class,
                new Intent().putExtra("USER_ID", 1L));
        // setup, pause and stop run while this thread holds the server object's monitor. Any
        // server code synchronized on it stays blocked, so the screen can be stopped before such a
        // load completes. After the restart the conversations must still appear.
        synchronized (server) {
            c.setup();
            c.pause().stop();
        }
        c.restart().start().resume();
        waitFor("conversations", () -> texts(c.get()).contains("Ben Carter"));
    }

    @Test
    public void newMessageThroughTheFriendPicker() throws Exception {
        UserConversationActivity a = conversations();
        shadowOf(a).clickMenuItem(R.id.action_create_message);
        Intent pick = nextStarted(a);
        // The create-message action opens the friend list in picker mode, marked by the
        // my_Friends_action extra.
        assertEquals(1, pick.getIntExtra("my_Friends_action", 0));
        MyFriends friends = Robolectric.buildActivity(MyFriends.class, pick).setup().get();
        waitFor("friends", () -> texts(friends).contains("Cara Diaz"));
        // In picker mode, clicking a friend starts a chat with that friend's id and full name
        // instead of opening a profile.
        click(friends, R.id.listViewFriends, "Cara Diaz");
        Intent chat = nextStarted(friends);
        assertEquals(UserMessagesActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(3, chat.getLongExtra("USER_ID", 0));
        assertEquals("Cara Diaz", chat.getStringExtra("Friend_Name"));
    }

    @Test
    public void readAChatAndPullForOlderMessages() throws Exception {
        login("anna@example.com", "anna123");
        State st = state();
        // Seeds 12 older messages, ids 900 to 911, that alternate between sender 1 and sender 2.
        // Each is one time unit of 1000 later than the one before, and all are dated well before
        // the seeded chat, so "old 11" is the newest of them.
        for (int k = 0; k < 12; k++) {
            State.Message m = new State.Message();
            m.id = 900 + k;
            m.from = k % 2 == 0 ? 1 : 2;
            m.to = k % 2 == 0 ? 2 : 1;
            m.text = "old " + k;
            m.date = State.now() - 100000000L + k * 1000L;
            st.messages.put(m.id, m);
        }
        UserMessagesActivity a = chat(2, "Ben");
        ListView list = a.findViewById(R.id.list_Messages);
        // The chat holds 14 messages and the first page shows the newest 10. Those are "old 4" to
        // "old 11" at positions 0 to 7, then the two seeded ones, ending at position 9.
        assertEquals(10, list.getCount());
        assertEquals("Yes, see you there.", message(list, 9));
        assertEquals("old 4", message(list, 0));
        pull(a.findViewById(R.id.commentsRefresh));
        // A pull prepends the remaining 4, "old 0" to "old 3", for 14 in all. A second pull finds
        // nothing older, shows a toast and leaves the count at 14.
        waitFor("older", () -> list.getCount() == 14);
        assertEquals("old 0", message(list, 0));
        assertEquals("old 4", message(list, 4));
        pull(a.findViewById(R.id.commentsRefresh));
        waitFor("no more", () -> "No more messages".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(14, list.getCount());
    }

    @Test
    public void sentMessageIsSeenByTheOther() throws Exception {
        login("anna@example.com", "anna123");
        UserMessagesActivity a = chat(2, "Ben");
        EditText field = a.findViewById(R.id.txtComment);
        field.setText("Bring the map");
        // Sending through the keyboard's send action must work like the send button. The field is
        // cleared once the message is sent.
        field.onEditorAction(EditorInfo.IME_ACTION_SEND);
        waitFor("sent", () -> texts(a).contains("Bring the map") && field.getText().length() == 0);
        // The server's copy of the message, which must have user 1 as sender and user 2 as
        // receiver.
        State.Message sent = state().messages.values().stream().filter(m -> m.text.equals("Bring the map")).findFirst().get();
        assertEquals(1, sent.from);
        assertEquals(2, sent.to);

        // Logs in as the receiver. Opening the chat must mark the stored message as read, and the
        // same object is checked afterwards.
        login("ben@example.com", "ben123");
        UserMessagesActivity ben = chat(1, "Anna");
        waitFor("seen", () -> texts(ben).contains("Bring the map"));
        assertTrue(sent.read);
    }

    @Test
    public void deletingEveryMessageRemovesTheConversation() throws Exception {
        login("cara@example.com", "cara123");
        UserConversationActivity a = Robolectric.buildActivity(UserConversationActivity.class,
                new Intent().putExtra("USER_ID", 3L)).setup().get();
        waitFor("conversations", () -> texts(a).contains("Anna Berg"));
        // User 3's conversation with user 1 holds only message 402, so deleting it leaves that
        // conversation empty.
        click(a, R.id.list_all_messages_friends, "Anna Berg");
        IntentForResult open = shadowOf(a).getNextStartedActivityForResult();
        UserMessagesActivity chat = Robolectric.buildActivity(UserMessagesActivity.class, open.intent).setup().get();
        waitFor("chat", () -> texts(chat).contains("Loved your photo!"));
        row(chat, R.id.list_Messages, "Loved your photo!").findViewById(R.id.delete_button).performClick();
        waitFor("row gone", () -> !texts(chat).contains("Loved your photo!"));
        waitFor("deleted", () -> !state().messages.containsKey(402));
        chat.onBackPressed();
        shadowOf(a).receiveResult(open.intent, Activity.RESULT_OK, shadowOf(chat).getResultIntent());
        // Once the chat's result is received, the conversation with no messages left must vanish
        // from the list.
        waitFor("row gone", () -> !texts(a).contains("Anna Berg"));
    }

    @Test
    public void flagAConversation() throws Exception {
        login("anna@example.com", "anna123");
        UserMessagesActivity a = chat(2, "Ben");
        shadowOf(a).clickMenuItem(R.id.action_flag);
        // Flagging first asks for confirmation. Clicking the positive button sends the flag, and a
        // toast confirms it.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("flag", () -> "Flag submitted".equals(ShadowToast.getTextOfLatestToast()));
        // The newest stored flag records who flagged, the other user and "conversation" as its
        // description.
        JSONObject flag = state().flags.get(state().flags.size() - 1);
        assertEquals(1, flag.getInt("by"));
        assertEquals(2, flag.getInt("userId"));
        assertEquals("conversation", flag.getString("description"));
    }

    @Test
    public void senderPictureOpensTheProfile() throws Exception {
        login("anna@example.com", "anna123");
        UserMessagesActivity a = chat(2, "Ben");
        // Clicking this part of the other user's message row opens that sender's profile.
        row(a, R.id.list_Messages, "Yes, see you there.").findViewById(R.id.relativeLayout1).performClick();
        Intent profile = nextStarted(a);
        assertEquals(UserProfile.class.getName(), profile.getComponent().getClassName());
        assertEquals(2, profile.getLongExtra("USER_ID", 0));
    }

    @Test
    public void emptyMessageIsNotSent() throws Exception {
        login("anna@example.com", "anna123");
        UserMessagesActivity a = chat(2, "Ben");
        int before = state().messages.size();
        a.findViewById(R.id.btnSendMessage).performClick();
        // The empty check runs before any request, so the toast text is already set when the click
        // returns.
        assertEquals("Message is empty", ShadowToast.getTextOfLatestToast());
        // The count is compared only after a waitFor pass, so a message the click had sent anyway
        // would show up in the count.
        waitFor("idle", () -> true);
        assertEquals(before, state().messages.size());
    }

    @Test
    public void deletingAMessageAlreadyGoneClosesTheChat() throws Exception {
        login("anna@example.com", "anna123");
        UserMessagesActivity a = chat(2, "Ben");
        // Message 401 is removed from the server before its delete button is clicked. Deleting a
        // message that is already gone must finish the chat screen.
        state().messages.remove(401);
        row(a, R.id.list_Messages, "Yes, see you there.").findViewById(R.id.delete_button).performClick();
        waitFor("closed", a::isFinishing);
    }

    // ---- people and loop lists (J77-J85) ----

    private MyFriends friends(long userId) {
        // Does not log in, and waits for a non-empty list. A user with no friends or likers would
        // make it time out.
        MyFriends a = Robolectric.buildActivity(MyFriends.class, new Intent().putExtra("USER_ID", userId)).setup().get();
        waitFor("friends", () -> ((ListView) a.findViewById(R.id.listViewFriends)).getCount() > 0);
        return a;
    }

    @Test
    public void myFriendsAndAnotherUsersFriends() throws Exception {
        login("anna@example.com", "anna123");
        MyFriends mine = friends(1);
        // The title depends on whose list it is: "My Friends" for the logged-in user's own list,
        // "Friends" for another user's list.
        assertEquals("My Friends", mine.getTitle().toString());
        assertTrue(texts(mine).containsAll(List.of("Ben Carter", "Cara Diaz")));
        MyFriends bens = friends(2);
        assertEquals("Friends", bens.getTitle().toString());
        assertTrue(texts(bens).containsAll(List.of("Anna Berg", "Cara Diaz")));
    }

    @Test
    public void filterTheFriendsAndCloseTheSearch() throws Exception {
        login("anna@example.com", "anna123");
        state().users.get(2).picUrl = "";
        MyFriends a = friends(1);
        SearchView search = openSearch(a);
        // Passing false sets the query without submitting it, so the list is filtered as the user
        // types.
        search.setQuery("ben", false);
        waitFor("filtered", () -> !texts(a).contains("Cara Diaz"));
        assertTrue(texts(a).contains("Ben Carter"));
        // Back closes the search, and the full list must come back.
        a.onBackPressed();
        waitFor("all again", () -> texts(a).contains("Ben Carter") && texts(a).contains("Cara Diaz"));

        // Ben's profile ends the friendship: the list is loaded again.
        click(a, R.id.listViewFriends, "Ben Carter");
        Intent profile = shadowOf(a).getNextStartedActivity();
        // The friendship is removed in server state on both sides, the same change a profile
        // screen would make. The result flag then makes the list reload from the server.
        state().users.get(1).friends.remove(2);
        state().users.get(2).friends.remove(1);
        shadowOf(a).receiveResult(profile, Activity.RESULT_OK, new Intent().putExtra("removed_friend", true));
        waitFor("reloaded", () -> !texts(a).contains("Ben Carter") && texts(a).contains("Cara Diaz"));
        // Cara's row reuses the one that showed Ben without a picture.
        assertEquals(View.VISIBLE, row(a, R.id.listViewFriends, "Cara Diaz").findViewById(R.id.imageViewProfile).getVisibility());
    }

    @Test
    public void openAFriend() throws Exception {
        login("anna@example.com", "anna123");
        MyFriends a = friends(1);
        click(a, R.id.listViewFriends, "Ben Carter");
        IntentForResult open = shadowOf(a).getNextStartedActivityForResult();
        // A friend's row opens the profile for a result, passing the user's id and first name.
        assertEquals(2505, open.requestCode);
        assertEquals(UserProfile.class.getName(), open.intent.getComponent().getClassName());
        assertEquals(2, open.intent.getLongExtra("USER_ID", 0));
        assertEquals("Ben", open.intent.getStringExtra("profile_first_name"));
    }

    @Test
    public void likersOfAPostStayAfterAFriendRequestFromAProfile() throws Exception {
        login("dan@example.com", "dan123");
        // With a post id and type instead of a user id, the same screen lists the people who liked
        // post 100.
        MyFriends a = Robolectric.buildActivity(MyFriends.class,
                new Intent().putExtra("loop_post_id_key", 100L).putExtra("loop_post_type", 8)).setup().get();
        waitFor("likers", () -> texts(a).contains("Ben Carter") && texts(a).contains("Cara Diaz"));
        click(a, R.id.listViewFriends, "Ben Carter");
        Intent profile = shadowOf(a).getNextStartedActivity();
        // An added_friend result must not replace the likers with a friend list.
        shadowOf(a).receiveResult(profile, Activity.RESULT_OK, new Intent().putExtra("added_friend", true));
        // the screen's requests run one after another: this marker runs once any of them is done
        boolean[] done = {false};
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done[0] = true);
        waitFor("the screen's requests", () -> done[0]);
        // Runs the main-thread work that the finished tasks posted, so the list has its final
        // content before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(texts(a).containsAll(List.of("Ben Carter", "Cara Diaz")));
    }

    @Test
    public void followedLoopsAndOpenOne() throws Exception {
        state().loops.get(11).picture = ""; // Jazz Corner, the first row, has no picture
        login("anna@example.com", "anna123");
        // Lists the loops that user 1 follows. It is opened for a result so that changes made in a
        // loop's details can be sent back.
        UserFollowingActivity a = Robolectric.buildActivity(UserFollowingActivity.class,
                new Intent().putExtra("userRole", 0)).setup().get();
        waitFor("loops", () -> texts(a).contains("Jazz Corner"));
        assertTrue(texts(a).contains("Weekend Hikers"));
        click(a, R.id.scrollViewFollowingList, "Jazz Corner");
        IntentForResult open = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(5690, open.requestCode);
        assertEquals(LoopDetailsActivityNew.class.getName(), open.intent.getComponent().getClassName());
        int index = open.intent.getIntExtra("listIndex", -1);
        // Sending back the row's listIndex with followStatus false removes that row without
        // reloading the list.
        shadowOf(a).receiveResult(open.intent, Activity.RESULT_OK,
                new Intent().putExtra("listIndex", index).putExtra("followStatus", false));
        waitFor("row gone", () -> !texts(a).contains("Jazz Corner"));
        assertTrue(texts(a).contains("Weekend Hikers"));
        // Weekend Hikers now takes the first row's view and shows its picture
        assertEquals(View.VISIBLE, row(a, R.id.scrollViewFollowingList, "Weekend Hikers").findViewById(R.id.imageViewProfile).getVisibility());
    }

    @Test
    public void pullToRefreshWhileTheNextPageOfLoopsLoads() throws Exception {
        login("anna@example.com", "anna123");
        // Adds 12 followed loops, each followed a minute earlier than the one before, so the list
        // needs more than one page. Walk 0 is the most recently followed.
        for (int k = 0; k < 12; k++) {
            State.Loop l = new State.Loop();
            l.id = state().newId();
            l.name = "Walk " + k;
            l.picture = "events/10.jpg";
            l.creatorId = 2;
            l.followers.put(1, State.now() - k * 60000L);
            state().loops.put(l.id, l);
        }
        UserFollowingActivity a = Robolectric.buildActivity(UserFollowingActivity.class,
                new Intent().putExtra("userRole", 0)).setup().get();
        ListView list = a.findViewById(R.id.scrollViewFollowingList);
        waitFor("the first page", () -> texts(list).contains("Walk 0"));
        // While the server is held, scrolling to the last item starts the next-page request in
        // search_task. The pull-to-refresh then starts while that request is still pending.
        synchronized (server) {
            list.setSelection(list.getAdapter().getCount() - 1);
            waitFor("the next page asked for", () -> field(a, "search_task") != null);
            pull(a.findViewById(R.id.refresh));
        }
        // Once released, the reload must finish and clear search_task, even though a page request
        // was still open when it began.
        waitFor("the reload", () -> field(a, "search_task") == null);
        // Scrolls back to the top, because texts reads only the rows that are on screen.
        list.setSelection(0);
        waitFor("the first page again", () -> texts(list).contains("Walk 0"));
    }

    @Test
    public void taggedPeopleOfAPhoto() throws Exception {
        login("anna@example.com", "anna123");
        // Opens photo 103's discussion. The tagged-people view becomes visible only after the
        // photo has loaded.
        LoopDiscussActivity photo = Robolectric.buildActivity(LoopDiscussActivity.class,
                new Intent().putExtra("PHOTO_ID", 103L).putExtra("COMMENT_TYPE", 3)).setup().get();
        waitFor("photo", () -> photo.findViewById(R.id.discussTagged).getVisibility() == View.VISIBLE);
        photo.findViewById(R.id.discussTagged).performClick();
        Intent tagged = nextStarted(photo);
        TaggedUsersActivity a = Robolectric.buildActivity(TaggedUsersActivity.class, tagged).setup().get();
        waitFor("tagged", () -> texts(a).contains("Ben Carter"));
        // The tagged-people screen uses the same list id as the friend list. Clicking a person
        // opens their profile.
        click(a, R.id.listViewFriends, "Ben Carter");
        assertEquals(2, nextStarted(a).getLongExtra("USER_ID", 0));
    }

    // ---- helpers ----

    private static State state() {
        // The state object is shared with the server, so changes made here are visible to the next
        // request without a restart.
        return server.state();
    }

    /** The visible row of a list that shows this text. */
    private static View row(Activity a, int listId, String text) {
        // Checks only the children on screen, not every adapter item, so the wanted item must be
        // scrolled into view. The first row whose texts include the exact string wins.
        ViewGroup list = a.findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (texts(row).contains(text)) {
                return row;
            }
        }
        // The failure lists every text in the list to show what was visible instead.
        throw new AssertionError("no row " + text + " in " + texts(list));
    }

    /** Taps the row of a list that shows this text. */
    private static void click(Activity a, int listId, String text) {
        View row = row(a, listId, text);
        ListView list = a.findViewById(listId);
        // Maps the child view to its adapter position, which differs from the child index once the
        // list has scrolled.
        int position = list.getPositionForView(row);
        // Runs the list's item-click listener with the adapter's item id, as a tap on that row
        // would.
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    private static String message(ListView list, int position) {
        // Reads the adapter item at this position, so it also works for rows that are off screen.
        return ((com.calbetec.calbetec.classes.Message) list.getItemAtPosition(position)).message;
    }

    private static String banner(Activity a) {
        // The banner is the overlay's error text view, which also shows success messages such as
        // an accepted request.
        return ((TextView) a.findViewById(R.id.overlay_error_text)).getText().toString();
    }

    private void send(UserMessagesActivity a, String text) {
        ((EditText) a.findViewById(R.id.txtComment)).setText(text);
        a.findViewById(R.id.btnSendMessage).performClick();
        // Returns only after the sent text is listed and the send button is visible again, so the
        // next step sees the finished send.
        waitFor("sent", () -> texts(a).contains(text) && a.findViewById(R.id.btnSendMessage).getVisibility() == View.VISIBLE);
    }

    private static Object field(Object o, String name) {
        try {
            // getDeclaredField looks only at the object's own runtime class, not its superclasses.
            // A field declared in a parent class throws here.
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            // Reflection failures become an AssertionError, so the test fails with the cause
            // attached.
            throw new AssertionError(e);
        }
    }

    private static void later(long ms) {
        // Moves the main looper's clock forward and runs every task that falls due within that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static SearchView openSearch(MyFriends a) {
        android.view.MenuItem item = a.getToolbar().getMenu().findItem(R.id.search);
        // Expanding the toolbar's search item creates its SearchView, and the waitFor pass lets
        // the expansion finish before the view is returned.
        item.expandActionView();
        waitFor("search", () -> true);
        return (SearchView) item.getActionView();
    }
}
