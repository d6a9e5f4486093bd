/*
 * Tests SMS invites sent from a loop screen, push messages handled by the GCM listener service,
 * device token registration and Branch-linked launches, against the shared fake server. Invite
 * tests follow one path: phoneBook installs contacts, a stub SMS binder and permissions, openLoop
 * and openInvite reach the contact list, rows are selected, the counter is tapped, and each
 * per-contact dialog is confirmed and its sent PendingIntent fired to let the next one appear.
 * Push tests first zero MyLifecycleHandler's static counters so the app counts as in the
 * background, then start the listener service with a GCM-shaped intent. The @After settle waits
 * until the app's AsyncTask threads stay idle, so requests do not run on into the next test.
 */
package com.calbetec.calbetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.telephony.ISms;
import com.calbetec.calbetec.classes.MyLifecycleHandler;
import com.calbetec.calbetec.controllers.AutoDeepLinkActivity;
import com.calbetec.calbetec.controllers.InviteRewardActivity;
import com.calbetec.calbetec.controllers.LoopDetailsActivityNew;
import com.calbetec.calbetec.controllers.MainActivity;
import com.calbetec.calbetec.controllers.loop.LoopDiscussActivity;
import com.calbetec.calbetec.controllers.profile.UserMessagesActivity;
import com.calbetec.calbetec.controllers.profile.UserProfile;
import com.calbetec.calbetec.gcm.MyGcmListenerService;
import com.calbetec.calbetec.gcm.RegistrationIntentService;
import com.calbetec.calbetec.utils.BadgeView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.branch.referral.PrefHelper;

/** Invites by SMS, push notifications, device registration and Branch deep links (issue 13). */
public class InviteAndPushTest extends AppTest {

    /**
     * Used for system services, permission shadows and as the context for intents and preferences.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    // ---------------------------------------------------------------- J101 invites by SMS

    @Test
    public void invitesThreeContactsBySmsAndEarnsTheFirstStar() throws Exception {
        login("anna@example.com", "anna123");
        // The first row's name starts with a lower-case letter; the expected send order below
        // follows the names regardless of case (bob, Carl, Zoe), not the rows' order.
        phoneBook(new String[]{"1", "Zoe Park", "+1 (555) 010-0001"}, new String[]{"2", "bob Lee", "555-0102"},
                new String[]{"3", "Carl Dunn", "0044 20 7946 0000"});
        // openLoop shows loop 10 and waits for its name.
        LoopDetailsActivityNew loop = openLoop();
        InviteRewardActivity invite = openInvite(loop);
        ListView list = invite.findViewById(R.id.listView);
        // The looper is idled after each click so the counter and adapter update before the next
        // row is clicked.
        for (int k = 0; k < 3; k++) {
            list.performItemClick(list.getChildAt(k), k, k);
            shadowOf(Looper.getMainLooper()).idle();
        }
        TextView counter = invite.findViewById(R.id.text_friends_selected);
        // With three contacts selected the counter reads Done and becomes the button that starts
        // sending.
        assertEquals("Done", counter.getText().toString());

        // tap rather than performClick, so the send only starts if the counter is actually
        // clickable.
        tap(counter);
        List<String> sentTo = new ArrayList<>();
        // One dialog per contact, numbered k of 3 in its text; confirming it sends the SMS, and
        // the fired sent intent lets the next dialog appear.
        for (int k = 1; k <= 3; k++) {
            AlertDialog dialog = (AlertDialog) ((DialogFragment) invite.getSupportFragmentManager()
                    .findFragmentByTag("invite_sms_dialog")).getDialog();
            assertTrue(texts(dialog.getWindow().getDecorView()).contains("SMS " + k + "/3"));
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowSmsManager.TextMultipartParams sms = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
            sentTo.add(sms.getDestinationAddress());
            // Branch cannot make the referral link here: the store listing goes instead
            assertTrue(String.join("", sms.getParts()).matches(
                    "(?s).*join the Weekend Hikers community.*https://play.google.com/store/apps/details\\?id=com.calbetec.calbetec"));
            // the radio reports the message as sent
            sms.getSentIntents().get(0).send(app, Activity.RESULT_OK, null);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Addresses are sent exactly as stored in the phone book, with spaces, brackets and the
        // plus sign kept.
        assertEquals(Arrays.asList("555-0102", "0044 20 7946 0000", "+1 (555) 010-0001"), sentTo);
        // After the third SMS the invite screen finishes with LOOP_SENT_INVITES_STATUS true.
        assertTrue(invite.isFinishing());
        assertTrue(shadowOf(invite).getResultIntent().getBooleanExtra("LOOP_SENT_INVITES_STATUS", false));

        // nextStartedFor consumes the request the loop screen made, and the invite's result code
        // and intent go back to it.
        shadowOf(loop).receiveResult(nextStartedFor(loop), shadowOf(invite).getResultCode(), shadowOf(invite).getResultIntent());
        // The loop screen then earns the user a star: stars for user 1 on loop 10 must become 1.
        waitFor("Anna's star for the loop", () -> Integer.valueOf(1).equals(server.state().loops.get(10).stars.get(1)));
    }

    @Test
    public void contactWithoutPhoneIsLeftOutAndFewerThanThreeSendNothing() throws Exception {
        login("anna@example.com", "anna123");
        // The second contact has no number and must be left out of the list.
        phoneBook(new String[]{"1", "Zoe Park", "555-0101"}, new String[]{"2", "Dora Fox", null},
                new String[]{"3", "Eli Gray", "555-0103"}, new String[]{"4", "Finn Hart", "555-0104"});
        InviteRewardActivity invite = openInvite(openLoop());
        List<String> shown = texts(invite);
        // A shown row reads the name, a space, then the number.
        assertTrue(shown.contains("Eli Gray 555-0103"));
        assertFalse(shown.toString().contains("Dora"));

        TextView counter = invite.findViewById(R.id.text_friends_selected);
        // The counter is also tapped before any selection; the null checks further down cover this
        // tap as well.
        tap(counter);
        ListView list = invite.findViewById(R.id.listView);
        for (int k = 0; k < 3; k++) {
            list.performItemClick(list.getChildAt(k), k, k);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Clicking the first row again deselects it, leaving two of three.
        list.performItemClick(list.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2 of 3 Selected", counter.getText().toString());
        // With fewer than three selected, tapping the counter must open no dialog and send no SMS.
        tap(counter);

        assertNull(invite.getSupportFragmentManager().findFragmentByTag("invite_sms_dialog"));
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());
        invite.onBackPressed();
        // Leaving with back reports LOOP_SENT_INVITES_STATUS false.
        assertFalse(shadowOf(invite).getResultIntent().getBooleanExtra("LOOP_SENT_INVITES_STATUS", true));
    }

    @Test
    public void permissionAfterItsExplanationIsAskedOnce() throws Exception {
        login("anna@example.com", "anna123");
        phoneBook(new String[]{"1", "Zoe Park", "555-0101"});
        // SEND_SMS denied and a rationale requested, so the invite screen has to explain first.
        shadowOf(app).denyPermissions(Manifest.permission.SEND_SMS);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.SEND_SMS, true);
        LoopDetailsActivityNew loop = openLoop();
        loop.findViewById(R.id.loopInviteButton).performClick();
        // The explanation dialog is shown as soon as the invite screen is set up.
        InviteRewardActivity invite = Robolectric.buildActivity(InviteRewardActivity.class, nextStarted(loop)).setup().get();
        AlertDialog why = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(why.getWindow().getDecorView()).contains(app.getString(R.string.text_permission_to_send_sms)));

        why.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // No second dialog is shown after confirming; the permission is requested with code 180
        // instead.
        assertEquals(why, ShadowDialog.getLatestDialog());
        assertEquals(180, shadowOf(invite).getLastRequestedPermission().requestCode);
    }

    @Test
    public void invitesSentBeforeTheScreenIsRecreatedStillCount() throws Exception {
        login("anna@example.com", "anna123");
        phoneBook(new String[]{"1", "Zoe Park", "555-0101"}, new String[]{"2", "Eli Gray", "555-0103"},
                new String[]{"3", "Finn Hart", "555-0104"});
        LoopDetailsActivityNew loop = openLoop();
        loop.findViewById(R.id.loopInviteButton).performClick();
        // peek leaves the started request queued on the loop screen.
        ActivityController<InviteRewardActivity> screen = Robolectric.buildActivity(InviteRewardActivity.class,
                shadowOf(loop).peekNextStartedActivityForResult().intent).setup();
        ListView list = screen.get().findViewById(R.id.listView);
        waitFor("the contacts", () -> list.getChildCount() > 0);
        for (int k = 0; k < 3; k++) {
            list.performItemClick(list.getChildAt(k), k, k);
            shadowOf(Looper.getMainLooper()).idle();
        }
        tap(screen.get().findViewById(R.id.text_friends_selected));
        // The first SMS goes to Eli Gray's number before the screen is recreated.
        sendNextSms(screen.get());

        // the phone is turned while the second SMS waits: the user sends it and the last one
        screen.recreate();
        InviteRewardActivity invite = screen.get();
        assertEquals("555-0104", sendNextSms(invite));
        assertEquals("555-0101", sendNextSms(invite));
        assertTrue(invite.isFinishing());
        // The status reflects all three invites, including the one sent before recreation.
        assertTrue(shadowOf(invite).getResultIntent().getBooleanExtra("LOOP_SENT_INVITES_STATUS", false));
    }

    @Test
    public void phoneStatePermissionAfterItsExplanationIsAskedAndTheInviteGoesOut() throws Exception {
        login("anna@example.com", "anna123");
        phoneBook(new String[]{"1", "Zoe Park", "555-0101"}, new String[]{"2", "Eli Gray", "555-0103"},
                new String[]{"3", "Finn Hart", "555-0104"});
        // Here it is READ_PHONE_STATE that is denied with a rationale; SEND_SMS stays granted.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true);
        InviteRewardActivity invite = openInvite(openLoop());
        ListView list = invite.findViewById(R.id.listView);
        for (int k = 0; k < 3; k++) {
            list.performItemClick(list.getChildAt(k), k, k);
            shadowOf(Looper.getMainLooper()).idle();
        }
        tap(invite.findViewById(R.id.text_friends_selected));
        ((AlertDialog) smsDialog(invite).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog why = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(why.getWindow().getDecorView()).contains(app.getString(R.string.text_permission_to_send_sms)));

        why.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The request uses code 190, apart from the SEND_SMS request.
        assertEquals(190, shadowOf(invite).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Robolectric does not deliver the answer by itself, so the grant is made and then passed
        // to the callback directly.
        invite.onRequestPermissionsResult(190, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        // The granted permission lets the pending SMS go out to the first contact in order.
        assertEquals("555-0103", shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getDestinationAddress());
    }

    // ---------------------------------------------------------------- J104 push notifications

    @Test
    public void pushOfEachTypePostsNotificationOpeningItsScreen() throws Exception {
        login("anna@example.com", "anna123");
        // With no screen counted as on, each push has to post a system notification.
        inBackground();
        // Columns: push id, message, push type, the class of the last activity in the
        // notification's back stack, and a text that screen must show once opened, or null to skip
        // opening it.
        Object[][] pushes = {
                {"12", "Cara Diaz invited you to Code Club", 2, LoopDetailsActivityNew.class, "Code Club"},
                {"2", "Ben Carter accepted your friend request", 5, UserProfile.class, "Ben Carter"},
                {"100", "Cara Diaz commented on Sunday trail", 10, LoopDiscussActivity.class, "Meet at the north gate at 8."},
                {"2", "Ben Carter just sent you a new message", 8, UserMessagesActivity.class, "Yes, see you there."},
                {"10", "Weekend Hikers has a new post", 0, LoopDetailsActivityNew.class, null},
                {"3", "Cara Diaz", 1, UserProfile.class, null},
                {"103", "Ben tagged you", 3, LoopDiscussActivity.class, null},
                {"103", "A comment on your photo", 4, LoopDiscussActivity.class, null},
                {"103", "An upvote on your photo", 6, LoopDiscussActivity.class, null},
                {"10", "Weekend Hikers", 7, LoopDetailsActivityNew.class, null},
                {"101", "A comment on your link", 9, LoopDiscussActivity.class, null},
                {"101", "An upvote on your link", 11, LoopDiscussActivity.class, null},
                {"100", "An upvote on your post", 12, LoopDiscussActivity.class, null}};
        Notification first = null;
        for (Object[] p : pushes) {
            Notification n = push(p[0].toString(), p[1].toString(), p[2].toString());
            if (first == null) first = n;
            // The notification text is the push message unchanged.
            assertEquals(p[1], n.extras.getString(Notification.EXTRA_TEXT));
            // The notification's channel must be registered with the notification manager.
            assertNotNull(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                    .getNotificationChannel(n.getChannelId()));
            // The content intent holds a back stack that starts at MainActivity and ends at the
            // target screen.
            Intent[] stack = shadowOf(n.contentIntent).getSavedIntents();
            assertEquals(MainActivity.class.getName(), stack[0].getComponent().getClassName());
            Intent screen = stack[stack.length - 1];
            assertEquals(((Class<?>) p[3]).getName(), screen.getComponent().getClassName());
            if (p[4] != null) {
                ActivityController<? extends Activity> opened = Robolectric.buildActivity(
                        ((Class<?>) p[3]).asSubclass(Activity.class), screen).setup();
                waitFor(p[4] + " on " + screen.getComponent().getShortClassName(), () -> texts(opened.get()).contains(p[4]));
                // Paused and stopped before the next push, so the next push also arrives with no
                // screen on.
                opened.pause().stop();
            }
        }
        // the later pushes for other loops leave the first notification on its own loop
        Intent[] stack = shadowOf(first.contentIntent).getSavedIntents();
        assertEquals(12L, stack[stack.length - 1].getLongExtra("EVENT_ID", 0));
    }

    @Test
    public void unknownPushTypePostsNoNotification() throws Exception {
        login("anna@example.com", "anna123");
        inBackground();
        // A type that matches none of the handled cases.
        MyGcmListenerService gcm = startPush("10", "Something new", "42");
        // Stopping itself marks the end of the service's handling, so it is safe to count
        // notifications now.
        waitFor("the message handled", () -> shadowOf(gcm).isStoppedBySelf());
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    @Test
    public void pushWhileHomeIsOnScreenShowsInTheBadge() throws Exception {
        login("anna@example.com", "anna123");
        inBackground();
        // Built after the counters are zeroed, so home is the one screen on.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("the badge", () -> badge(home) != null);
        int before = Integer.parseInt(badge(home));
        // Adds a server-side notification, so the next badge poll counts one more.
        server.state().notify(1, 10, 2, 10, 100);
        MyGcmListenerService gcm = startPush("100", "Ben Carter commented on Sunday trail", "10");
        waitFor("the message handled", () -> shadowOf(gcm).isStoppedBySelf());
        // With home on screen the push posts no system notification.
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
        // Advancing 15 seconds runs the badge poll, which picks up the new server notification.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        waitFor("the badge counting it", () -> String.valueOf(before + 1).equals(badge(home)));
    }

    // ---------------------------------------------------------------- N4 device registration

    @Test
    public void deviceTokenIsStoredAndReachesTheServer() throws Exception {
        // Logged in as user 2, whose server record must receive the token.
        login("ben@example.com", "ben123");
        // ApplicationManager.onCreate starts this service where Play services are present.
        Robolectric.buildIntentService(RegistrationIntentService.class,
                new Intent(app, RegistrationIntentService.class)).create().handleIntent();
        // The token is kept in the default shared preferences under deviceToken.
        String token = PreferenceManager.getDefaultSharedPreferences(app).getString("deviceToken", "");
        assertFalse(token.isEmpty());
        waitFor("Ben's device token on the server", () -> server.state().users.get(2).tokens.contains(token));
    }

    // ---------------------------------------------------------------- J9, J10 Branch deep links

    @Test
    public void branchShareLinkOpensTheSharedPost() throws Exception {
        login("anna@example.com", "anna123");
        // Session params as if a share-post link had been clicked, naming post 105.
        referringParams("{\"+clicked_branch_link\":true,\"~stage\":\"share_post_text\",\"post_id\":\"105\"}");
        MainActivity home = Robolectric.buildActivity(MainActivity.class, branchLaunch(MainActivity.class)).setup().get();
        waitFor("the shared post opened", () -> shadowOf(home).peekNextStartedActivity() != null);
        Intent post = nextStarted(home);
        assertEquals(LoopDiscussActivity.class.getName(), post.getComponent().getClassName());
        // The shared post opens in LoopDiscussActivity with COMMENT_TYPE 16.
        assertEquals(16, post.getIntExtra("COMMENT_TYPE", 0));
        LoopDiscussActivity discuss = Robolectric.buildActivity(LoopDiscussActivity.class, post).setup().get();
        waitFor("the post", () -> texts(discuss).contains("Which one should I learn first?"));
    }

    @Test
    public void branchAutoDeepLinkOpensTheLoop() throws Exception {
        login("anna@example.com", "anna123");
        // Session params as if a link naming loop 12 had been clicked.
        referringParams("{\"+clicked_branch_link\":true,\"loop_id\":\"12\"}");
        AutoDeepLinkActivity landing = Robolectric.buildActivity(AutoDeepLinkActivity.class,
                branchLaunch(AutoDeepLinkActivity.class)).setup().get();
        // The landing screen finishes at once after starting the loop screen.
        assertTrue(landing.isFinishing());
        LoopDetailsActivityNew loop = Robolectric.buildActivity(LoopDetailsActivityNew.class, nextStarted(landing)).setup().get();
        waitFor("the loop", () -> texts(loop).contains("Code Club"));
    }

    // ---------------------------------------------------------------- helpers

    /** Lets the requests of a test's screens end in it, not in the next test (the Facebook SDK's own task never ends). */
    @After
    public void settle() {
        // An array so the lambda can change the count.
        int[] quietPolls = {0};
        // Each poll looks for an AsyncTask thread with an app frame on its stack; finding one
        // resets the count to 0, otherwise it adds 1, and waiting stops at 3 quiet polls in a row.
        // For example busy, quiet, quiet, quiet gives 0, 1, 2, 3 and ends.
        waitFor("the screens' requests", () -> (Thread.getAllStackTraces().entrySet().stream().anyMatch(t ->
                t.getKey().getName().startsWith("AsyncTask")
                        && Arrays.stream(t.getValue()).anyMatch(f -> f.getClassName().startsWith("com.calbetec")))
                ? quietPolls[0] = 0 : ++quietPolls[0]) >= 3);
    }

    /** The device's phone book: rows {id, name, number} of the contacts provider's phone table. */
    public static class PhoneBook extends ContentProvider {
        /**
         * Static so that any provider instance answers with what phoneBook set last; the number
         * may be null.
         */
        static String[][] rows = {};

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query returns all rows, whatever the URI, projection or selection, each typed
            // as a mobile number.
            MatrixCursor c = new MatrixCursor(new String[]{Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.TYPE});
            for (String[] r : rows) {
                c.addRow(new Object[]{r[0], r[1], r[2], Phone.TYPE_MOBILE});
            }
            return c;
        }

        @Override
        public String getType(Uri uri) {
            // The invite screen only reads contacts, so the remaining operations return null or 0.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** A phone with these contacts, an SMS service and the invite screen's permissions granted. */
    private void phoneBook(String[]... rows) {
        PhoneBook.rows = rows;
        // Registered under the contacts authority, so the app's queries of the phone table reach
        // this provider.
        ShadowContentResolver.registerProviderInternal(android.provider.ContactsContract.AUTHORITY, new PhoneBook());
        // Robolectric's device has no SMS service for SmsManager.divideMessage: one that answers defaults
        Binder binder = new Binder();
        // Any ISms call gets a default: asBinder returns the binder, int methods 1, boolean
        // methods false, anything else null.
        ISms sms = (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(), new Class<?>[]{ISms.class}, (p, m, a) -> {
            Class<?> t = m.getReturnType();
            return m.getName().equals("asBinder") ? binder : t == int.class ? (Object) 1 : t == boolean.class ? (Object) false : null;
        });
        // Attaching the proxy lets a local interface lookup on the binder return it directly.
        binder.attachInterface(sms, "com.android.internal.telephony.ISms");
        ShadowServiceManager.addBinderService("isms", ISms.class, sms);
        // All three permissions granted, so only tests that deny one see an explanation dialog.
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_PHONE_STATE);
    }

    private LoopDetailsActivityNew openLoop() {
        // Opens loop 10 by its EVENT_ID and waits until its name is shown.
        LoopDetailsActivityNew loop = Robolectric.buildActivity(LoopDetailsActivityNew.class,
                new Intent(app, LoopDetailsActivityNew.class).putExtra("EVENT_ID", 10L)).setup().get();
        waitFor("the loop", () -> texts(loop).contains("Weekend Hikers"));
        return loop;
    }

    private InviteRewardActivity openInvite(LoopDetailsActivityNew loop) {
        // The invite screen is started for a result; peek leaves the request queued for
        // nextStartedFor to take later.
        loop.findViewById(R.id.loopInviteButton).performClick();
        InviteRewardActivity invite = Robolectric.buildActivity(InviteRewardActivity.class,
                shadowOf(loop).peekNextStartedActivityForResult().intent).setup().get();
        ListView list = invite.findViewById(R.id.listView);
        // The contact rows load asynchronously, so this waits for the first child.
        waitFor("the contacts", () -> list.getChildCount() > 0);
        return invite;
    }

    private static DialogFragment smsDialog(InviteRewardActivity invite) {
        // The per-contact SMS dialog is found by its fragment tag.
        return (DialogFragment) invite.getSupportFragmentManager().findFragmentByTag("invite_sms_dialog");
    }

    /** Sends the SMS of the open dialog and lets the radio report it sent; returns its number. */
    private String sendNextSms(InviteRewardActivity invite) throws Exception {
        ((AlertDialog) smsDialog(invite).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The most recent multipart send recorded by the shadowed SmsManager.
        ShadowSmsManager.TextMultipartParams sms = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        // Firing the sent intent with RESULT_OK reports success, and idling the looper lets the
        // screen move to the next contact.
        sms.getSentIntents().get(0).send(app, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        return sms.getDestinationAddress();
    }

    private static Intent nextStartedFor(Activity activity) {
        // Unlike peek, this removes the request from the queue.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /** A finger's tap: unlike performClick it does nothing on a view that is not clickable. */
    private static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        // Down and up at (1, 1), 10 ms apart, then the looper is idled so the click the view posts
        // runs.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** No screen of the app is on: activities left by earlier tests of this JVM do not count. */
    private static void inBackground() throws Exception {
        // Static fields, so they are set with a null target; zero for all four means no activity
        // is started or resumed.
        for (String name : new String[]{"started", "stopped", "resumed", "paused"}) {
            Field f = MyLifecycleHandler.class.getDeclaredField(name);
            f.setAccessible(true);
            f.setInt(null, 0);
        }
    }

    /** A GCM message as the server's push carries it, delivered through the GCM stand-in. */
    private MyGcmListenerService startPush(String id, String message, String type) {
        // Shaped like a GCM receive broadcast, with the push fields as string extras.
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").setClass(app, MyGcmListenerService.class)
                .putExtra("from", "gcm-sender").putExtra("id", id).putExtra("message", message).putExtra("type", type);
        // startCommand with flags 0 and start id 1 delivers the intent as a started service would
        // receive it.
        return Robolectric.buildService(MyGcmListenerService.class, gcm).create().startCommand(0, 1).get();
    }

    private Notification push(String id, String message, String type) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications from earlier pushes in the same test stay posted, so this waits for the
        // count to grow past the earlier size.
        int before = shadowOf(nm).size();
        startPush(id, message, type);
        waitFor("the notification of type " + type, () -> shadowOf(nm).size() > before);
        // Matched by text, since several notifications may be present.
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (message.equals(n.extras.getString(Notification.EXTRA_TEXT))) {
                return n;
            }
        }
        throw new AssertionError("no notification " + message);
    }

    /** The text of the home screen's notification badge, null while it is hidden. */
    private static String badge(Activity home) {
        // Breadth-first over the whole window; only a BadgeView that is shown counts.
        List<View> views = new ArrayList<>(Arrays.asList(home.getWindow().getDecorView()));
        for (int k = 0; k < views.size(); k++) {
            View v = views.get(k);
            if (v instanceof BadgeView && v.isShown()) {
                return ((BadgeView) v).getText().toString();
            }
            for (int c = 0; v instanceof ViewGroup && c < ((ViewGroup) v).getChildCount(); c++) {
                views.add(((ViewGroup) v).getChildAt(c));
            }
        }
        return null;
    }

    /** What Branch stores from its service's answer for the link the user opened. */
    private void referringParams(String json) throws Exception {
        // Parsed and written out again, so malformed JSON throws before Branch stores it.
        PrefHelper.getInstance(app).setSessionParams(new JSONObject(json).toString());
    }

    /** The intent Branch starts an auto deep link screen with. */
    private Intent branchLaunch(Class<? extends Activity> screen) {
        // The extra Branch adds when it launches an auto deep link activity.
        return new Intent(app, screen).putExtra("io.branch.sdk.auto_linked", "true");
    }
}
