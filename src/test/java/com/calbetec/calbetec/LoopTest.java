/*
 * Exercises a loop's screen and the screens it opens under Robolectric: each test logs in, drives
 * views, menus, dialogs and popups, then checks both the fake server's state and what the screens
 * show. A small HTTP server on the loopback address serves the pages for the link preview, so link
 * posts read real markup without leaving the machine. Results of screens started for a result are
 * handed back by hand, so the calling screen runs its result handling as it would on a device.
 * Feed rows are rebuilt from the adapter on each lookup, which is why checks read a fresh row
 * after every change.
 */
package com.calbetec.calbetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calbetec.calbetec.controllers.LoopDetailsActivityNew;
import com.calbetec.calbetec.controllers.MyFriends;
import com.calbetec.calbetec.controllers.RewardActivity;
import com.calbetec.calbetec.controllers.loop.LoopDiscussActivity;
import com.calbetec.calbetec.controllers.loop.LoopDiscussZoomPhotoActivity;
import com.calbetec.calbetec.controllers.loop.LoopFollowersActivity;
import com.calbetec.calbetec.controllers.loop.LoopPostActivity;
import com.calbetec.calbetec.controllers.loop.LoopVideoActivity;
import com.calbetec.calbetec.controllers.loop.LoopWebBrowserActivity;
import com.calbetec.calbetec.controllers.profile.UserProfile;
import com.calbetec.calbetec.dialogs.CreateLoopDialog;
import com.calbetec.calbetec.fragments.LoopFragment;
import com.calbetec.calbetec.fragments.VideoFragment;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import server.FakeServer;
import server.State;

/**
 * A loop's screen and what it leads to: the feed, follow, likes, flags, stars and the reward
 * prompt, members, text/link posts, the discussion, the web page and video, loop creation
 * and the reward star screen.
 */
public class LoopTest extends AppTest {

    /** Pages on this machine for the OpenGraph lookup: /article (og tags and an image), /plain (no image), /pic.jpg. */
    private static final HttpServer PAGES = pages();

    /**
     * Runs once after every test in the class has finished, so the page server shared by all of
     * them lives for the whole run.
     */
    @AfterClass
    public static void stopPages() {
        // A delay of zero closes the listener at once without waiting for exchanges still in
        // progress.
        PAGES.stop(0);
    }

    /**
     * Starts the page server while the static field is initialised, so it is already listening
     * before any test runs.
     */
    private static HttpServer pages() {
        try {
            // Port 0 lets the system pick a free port, and pageUrl reads it back. The 10 is the
            // backlog of pending connections.
            HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 10);
            // One handler at the root serves every path. It chooses the body by exact path and
            // answers 404 for anything else.
            s.createContext("/", ex -> {
                String path = ex.getRequestURI().getPath();
                byte[] body;
                int code = 200;
                if (path.equals("/article")) {
                    // The og:image tag points back at this same server's /pic.jpg. This works
                    // because the handler only runs on a request, after PAGES has been assigned.
                    // Calling pageUrl during the static init itself would find PAGES still null.
                    body = ("<html><head><title>Gear</title><meta property=\"og:title\" content=\"Hiking gear guide\">"
                            + "<meta property=\"og:description\" content=\"What to pack.\">"
                            + "<meta property=\"og:site_name\" content=\"Trail News\">"
                            + "<meta property=\"og:image\" content=\"" + pageUrl("/pic.jpg") + "\"></head></html>")
                            .getBytes(StandardCharsets.UTF_8);
                } else if (path.equals("/plain")) {
                    // Has a title but no og tags and no image, for the case where a preview must
                    // fall back to the plain title and share without a photo.
                    body = "<html><head><title>Trail etiquette</title></head></html>".getBytes(StandardCharsets.UTF_8);
                } else if (path.equals("/pic.jpg")) {
                    body = FakeServer.SEED_JPEG;
                } else {
                    // Any other path, such as /gone, gets a 404 with a short body. The link
                    // preview is expected to refuse such a page.
                    code = 404;
                    body = "not here".getBytes(StandardCharsets.UTF_8);
                }
                // The headers must be sent before the body is written. Passing the exact length
                // fixes the Content-Length.
                ex.sendResponseHeaders(code, body.length);
                // Closing the response stream ends the exchange, so try-with-resources finishes
                // each request even if the write fails.
                try (OutputStream o = ex.getResponseBody()) {
                    o.write(body);
                }
            });
            s.start();
            return s;
        } catch (Exception e) {
            // A static initialiser cannot throw a checked exception, so an IOException from create
            // is wrapped. It then fails the class load.
            throw new RuntimeException(e);
        }
    }

    private static String pageUrl(String path) {
        return "http://127.0.0.1:" + PAGES.getAddress().getPort() + path;
    }

    // ---- helpers -------------------------------------------------------------------------

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() drives the activity through create, start, post-create, resume and visible, so
        // its views are laid out and its listeners attached before the caller touches them.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Opens the loop the way the app does, with the id as a long extra under EVENT_ID, and blocks
     * until the feed adapter has at least one row. An empty loop would make this wait fail.
     */
    private static LoopDetailsActivityNew openLoop(long id) {
        LoopDetailsActivityNew a = start(LoopDetailsActivityNew.class,
                new Intent(RuntimeEnvironment.getApplication(), LoopDetailsActivityNew.class).putExtra("EVENT_ID", id));
        // Without this wait, the row lookups that follow could run before the feed's first page
        // has arrived from the server.
        waitFor("the feed", () -> feed(a).getAdapter().getCount() > 0);
        return a;
    }

    private static ListView feed(Activity a) {
        return (ListView) a.findViewById(R.id.loopFeedList);
    }

    /** The feed row (as the adapter binds it) whose texts hold text. */
    private static View row(Activity a, String text) {
        // Asks the adapter for each row in turn. The rows are built fresh with no recycled view
        // and are not attached to the list, but the listeners the adapter binds still fire when
        // they are clicked.
        ListView list = feed(a);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            // Matches a whole text of the row, not a substring. When several rows match, the first
            // one in adapter order wins.
            if (texts(v).contains(text)) {
                return v;
            }
        }
        // The error lists every text in the feed, so a failed lookup shows what was there instead.
        throw new AssertionError("no feed row " + text + " in " + feedTexts(a));
    }

    /**
     * Collects the texts of every row the adapter can build, including rows scrolled out of view.
     * Feed checks therefore do not depend on the list's visible height.
     */
    private static List<String> feedTexts(Activity a) {
        ListView list = feed(a);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.addAll(texts(list.getAdapter().getView(i, null, list)));
        }
        return out;
    }

    /** Clicks the visible view under root that shows text (or its nearest clickable parent). */
    private static void click(View root, String text) {
        // Runs a depth-first search that skips hidden branches and returns the first TextView
        // whose whole text equals the label.
        View v = find(root, text);
        assertNotNull("no view " + text + " in " + texts(root), v);
        // Climbs from a label to the nearest ancestor that has a click listener, because labels
        // inside buttons or rows often have none. If no ancestor has one, the topmost view reached
        // is clicked, and that click does nothing.
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
    }

    private static View find(View v, String text) {
        // GONE and INVISIBLE views are both skipped along with their whole subtree. A label on a
        // hidden page therefore cannot be matched.
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Compares the plain string form of the text, so any styling spans on the label do not
        // affect the match.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /** Chooses an item of the row's "more options" popup. */
    private static void moreOption(View row, int position) {
        // The options button opens a popup window rather than a dialog, so the window is found
        // through the application's shadow as the latest popup shown.
        row.findViewById(R.id.postMoreOptions).performClick();
        PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Prefers the standard list id and otherwise takes the first ListView found depth-first in
        // the popup. A popup with no list at all would throw a NullPointerException on the next
        // line.
        ListView items = (ListView) w.getContentView().findViewById(android.R.id.list) != null
                ? (ListView) w.getContentView().findViewById(android.R.id.list) : firstList(w.getContentView());
        // A null view is passed, with the position doubling as the row id. The item listener
        // therefore sees only the position, for example 0 for the first option and 1 for the
        // second.
        items.performItemClick(null, position, position);
    }

    /**
     * Depth-first search for the first ListView under v, returning null when there is none.
     */
    private static ListView firstList(View v) {
        if (v instanceof ListView) {
            return (ListView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = firstList(((ViewGroup) v).getChildAt(i));
                if (l != null) {
                    return l;
                }
            }
        }
        return null;
    }

    /**
     * performIdentifierAction runs the item's action as though it had been chosen from the
     * toolbar. The menu does not need to be opened first.
     */
    private static void menu(Activity a, int id) {
        ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
    }

    /**
     * Only reports whether the toolbar's menu holds an item with this id. It does not check
     * whether the item is visible.
     */
    private static boolean hasMenu(Activity a, int id) {
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(id) != null;
    }

    /** Hands the result of the screen started for a result on to its caller. */
    private static void returnResult(Activity caller, Activity screen) {
        // Takes the queued intent out of the caller's list of started-for-result activities. The
        // screen must already have set its result, and it has usually finished. Each call uses up
        // one entry, so two screens started for a result need two calls, in order.
        Intent started = shadowOf(caller).getNextStartedActivityForResult().intent;
        // receiveResult runs the caller's onActivityResult with the code and data the screen set.
        // This is how the feed learns of a new, edited or deleted post.
        shadowOf(caller).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // Fails when nothing was started. It then checks the exact class name before building the
        // screen from the same intent, so all extras reach it.
        Intent i = nextStarted(from);
        assertNotNull(type.getSimpleName() + " started", i);
        assertEquals(type.getName(), i.getComponent().getClassName());
        return start(type, i);
    }

    /**
     * Reads the fake server's live object, so a test can see changes made after it first fetched
     * the post. It returns null once the server has removed the post.
     */
    private static State.Post post(int id) {
        return server.state().posts.get(id);
    }

    /**
     * Returns the final post of the given kind in the map's iteration order, or null when there is
     * none. The tests call it right after posting, to read the post just stored.
     */
    private static State.Post lastPost(String kind) {
        State.Post last = null;
        for (State.Post p : server.state().posts.values()) {
            if (p.kind.equals(kind)) {
                last = p;
            }
        }
        return last;
    }

    // ---- the loop's screen ---------------------------------------------------------------

    @Test
    public void loopScreenShowsHeaderAndPagedFeed() throws Exception {
        // The eleven added posts are dated 864000000 ms (ten days) before now, minus k ms each.
        // Note 0 is the newest of them and Note 10 the oldest, so Note 10 can only appear on a
        // later page.
        login("anna@example.com", "anna123");
        State st = server.state();
        for (int k = 0; k < 11; k++) {
            State.Post p = new State.Post();
            p.id = st.newId();
            p.kind = "post";
            p.loopId = 10;
            p.userId = 2;
            p.title = "Note " + k;
            p.date = State.now() - 864000000L - k;
            st.posts.put(p.id, p);
        }
        LoopDetailsActivityNew a = openLoop(10);
        assertTrue(texts(a).containsAll(java.util.Arrays.asList("Weekend Hikers", "Trails, maps and trip reports.", "3 members")));
        // The first page stops at 10 rows even though the fixture posts plus the eleven notes make
        // more than that.
        assertEquals(10, feed(a).getAdapter().getCount());
        assertTrue(feedTexts(a).containsAll(java.util.Arrays.asList("View from the top", "Trail map", "Sunday trail")));

        // Selecting row 9, the last of the first page, triggers the next page load. The count then
        // grows to 14, and the oldest note, Note 10, is among the new rows.
        feed(a).setSelection(9);
        waitFor("page 2", () -> feed(a).getAdapter().getCount() == 14);
        assertTrue(feedTexts(a).contains("Note 10"));
    }

    /**
     * Tests that following a loop changes the server's follower map, the member count shown and
     * the result extra followStatus that the screen reports back to its caller. Leaving reverses
     * all three.
     */
    @Test
    public void followAndLeaveALoop() throws Exception {
        login("dan@example.com", "dan123");
        LoopDetailsActivityNew a = openLoop(10);
        TextView follow = (TextView) a.findViewById(R.id.txtFollowUnfollow);
        // The label is read before the first click so the test can later check that it returns to
        // exactly the same text after leaving.
        String join = follow.getText().toString();
        follow.performClick();
        // The fixture gives this account id 4. Joining should add it as a follower and raise the
        // count from 3 to 4 members.
        waitFor("following", () -> server.state().loops.get(10).followers.containsKey(4));
        waitFor("4 members", () -> texts(a).contains("4 members"));
        // The screen sets its result as soon as the follow succeeds, so a caller would get
        // followStatus true even without finishing the screen.
        assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("followStatus", false));

        follow.performClick();
        waitFor("left", () -> !server.state().loops.get(10).followers.containsKey(4));
        waitFor("join again", () -> follow.getText().toString().equals(join));
        assertFalse(shadowOf(a).getResultIntent().getBooleanExtra("followStatus", true));
    }

    @Test
    public void aLoopOpenedByItsIdIsTurnedAndFollowed() throws Exception {
        // Covers a screen that is rotated after loading, where only the loop id was passed, and
        // then used to follow the loop.
        login("dan@example.com", "dan123");
        // opened as a notification opens it: with the loop's id alone
        org.robolectric.android.controller.ActivityController<LoopDetailsActivityNew> screen = Robolectric.buildActivity(LoopDetailsActivityNew.class,
                new Intent(RuntimeEnvironment.getApplication(), LoopDetailsActivityNew.class).putExtra("EVENT_ID", 10L)).setup();
        waitFor("details", () -> texts(screen.get()).contains("3 members"));
        // recreate destroys the activity and builds a new instance with the same intent, as a
        // rotation does. The controller's get() then returns the new instance, which must still
        // show the loop and handle a follow.
        screen.recreate();
        LoopDetailsActivityNew a = screen.get();
        assertTrue(texts(a).contains("Weekend Hikers"));
        a.findViewById(R.id.txtFollowUnfollow).performClick();
        waitFor("following", () -> server.state().loops.get(10).followers.containsKey(4));
    }

    @Test
    public void likeAPostAndItsServerError() throws Exception {
        // Checks an optimistic like on a post the server has, then a like on a post removed on the
        // server, whose count must fall back.
        login("anna@example.com", "anna123");
        LoopDetailsActivityNew a = openLoop(10);
        TextView upvote = (TextView) row(a, "Sunday trail").findViewById(R.id.postUpvote);
        assertEquals("2", upvote.getText().toString());
        upvote.performClick();
        waitFor("liked", () -> post(100).likes.contains(1));
        // The row is fetched again because row() builds a new view from the adapter's current
        // data. The old upvote view would not show the refreshed count.
        waitFor("3 likes shown", () -> ((TextView) row(a, "Sunday trail").findViewById(R.id.postUpvote)).getText().toString().equals("3"));

        // The link goes away on the server: the like fails and the row shows its count again.
        server.state().posts.remove(101);
        // After post 101 is removed from the server, the like request for it should fail. The
        // count of 1 read before the click is the value the row has to show again.
        TextView linkVote = (TextView) row(a, "Trail map").findViewById(R.id.postUpvote);
        assertEquals("1", linkVote.getText().toString());
        linkVote.performClick();
        waitFor("like undone", () -> ((TextView) row(a, "Trail map").findViewById(R.id.postUpvote)).getText().toString().equals("1"));
    }

    @Test
    public void flagAPostAndTheLoop() throws Exception {
        // This account is not the author of the Sunday trail post, so option 0 in its popup is
        // expected to flag the post rather than edit it.
        login("dan@example.com", "dan123");
        LoopDetailsActivityNew a = openLoop(10);
        moreOption(row(a, "Sunday trail"), 0);
        // Flags are kept in the order received, so index 0 is the post flag and index 1 the loop
        // flag.
        waitFor("post flagged", () -> server.state().flags.size() == 1);
        JSONObject flag = server.state().flags.get(0);
        assertEquals("Post", flag.getString("what"));
        assertEquals(100, flag.getInt("postId"));

        // Menu item id 3 is expected to send a second flag, with what set to Loop and eventId set
        // to the loop's id.
        menu(a, 3);
        waitFor("loop flagged", () -> server.state().flags.size() == 2);
        assertEquals("Loop", server.state().flags.get(1).getString("what"));
        assertEquals(10, server.state().flags.get(1).getInt("eventId"));
        assertEquals("Thanks, we will review it", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void creatorEditsTheDescription() throws Exception {
        // Covers the description editor in the dialog, the inline editor in the header, and the
        // refusal of an empty description.
        login("anna@example.com", "anna123");
        LoopDetailsActivityNew a = openLoop(10);
        // Menu item id 2 opens the description editor as a fragment tagged editDescription. Only
        // the creator's account is used here.
        menu(a, 2);
        // Idling the main looper runs the pending fragment transaction. Without it,
        // findFragmentByTag could return null and the next line would fail.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Fragment f = a.getSupportFragmentManager().findFragmentByTag("editDescription");
        ((EditText) f.getView().findViewById(R.id.editDescriptionText)).setText("Trails and trip reports only.");
        f.getView().findViewById(R.id.editDescriptionDone).performClick();
        waitFor("saved", () -> server.state().loops.get(10).description.equals("Trails and trip reports only."));
        waitFor("shown", () -> texts(a).contains("Trails and trip reports only."));

        // The description page of the header edits it in place too.
        a.findViewById(R.id.editDescription).performClick();
        ((EditText) a.findViewById(R.id.description_loop)).setText("Trails, maps and more.");
        a.findViewById(R.id.saveDescription).performClick();
        waitFor("saved again", () -> server.state().loops.get(10).description.equals("Trails, maps and more."));

        // An empty one is refused: the header shows the server's text again.
        a.findViewById(R.id.editDescription).performClick();
        ((EditText) a.findViewById(R.id.description_loop)).setText("");
        a.findViewById(R.id.saveDescription).performClick();
        // An empty description is not sent. The header falls back to the text the server holds,
        // and the assertion after it confirms the server copy did not change.
        waitFor("the old text back", () -> texts(a).contains("Trails, maps and more."));
        assertEquals("Trails, maps and more.", server.state().loops.get(10).description);
    }

    // ---- stars and the reward prompt (J100) -----------------------------------------------

    @Test
    public void rewardPromptAfterThirdVisitAddsAStarOnInvites() throws Exception {
        // Opens the same loop three times. The invite prompt is expected only on the third
        // opening, so the first two screens are opened and left.
        login("cara@example.com", "cara123");
        openLoop(10);
        openLoop(10);
        LoopDetailsActivityNew a = openLoop(10);
        waitFor("the prompt", () -> a.getSupportFragmentManager().findFragmentByTag("inviteDialog") != null);
        Fragment d = a.getSupportFragmentManager().findFragmentByTag("inviteDialog");
        // Continuing is expected to start the invite screen for a result, which this test then
        // answers by hand.
        d.getView().findViewById(R.id.continue_step_action).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The intent is taken off the queue here because receiveResult below has to be given the
        // same intent.
        Intent invite = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("com.calbetec.calbetec.controllers.InviteRewardActivity", invite.getComponent().getClassName());
        // An OK result with LOOP_SENT_INVITES_STATUS true should give key 3 (the logged-in
        // account) one star on the loop.
        shadowOf(a).receiveResult(invite, Activity.RESULT_OK, new Intent().putExtra("LOOP_SENT_INVITES_STATUS", true));
        waitFor("first star", () -> Integer.valueOf(1).equals(server.state().loops.get(10).stars.get(3)));
        // going on to the invites puts nothing off
        assertFalse(server.state().loops.get(10).reminders.containsKey(3));
    }

    @Test
    public void rewardPromptRemindAndIgnore() throws Exception {
        // Covers both ways of putting the prompt off: a reminder on one loop and ignoring it on
        // another. After each, opening the loop again shows no prompt.
        login("cara@example.com", "cara123");
        openLoop(14);
        openLoop(14);
        LoopDetailsActivityNew a = openLoop(14);
        waitFor("the prompt", () -> a.getSupportFragmentManager().findFragmentByTag("inviteDialog") != null);
        Fragment d = a.getSupportFragmentManager().findFragmentByTag("inviteDialog");
        // The close button is expected to reveal the reminder and ignore choices, which is why it
        // is clicked before btn_reminder.
        d.getView().findViewById(R.id.close_btn).performClick();
        d.getView().findViewById(R.id.btn_reminder).performClick();
        waitFor("reminder", () -> server.state().loops.get(14).reminders.containsKey(3));
        // A fourth opening, now with a reminder on record, must not raise the prompt again.
        LoopDetailsActivityNew later = openLoop(14);
        waitFor("details", () -> texts(later).contains("Sketch Night"));
        assertEquals(null, later.getSupportFragmentManager().findFragmentByTag("inviteDialog"));

        // Logging in again makes the three visits to loop 10 below count from a new session of the
        // same account.
        login("cara@example.com", "cara123");
        openLoop(10);
        openLoop(10);
        LoopDetailsActivityNew b = openLoop(10);
        waitFor("the prompt", () -> b.getSupportFragmentManager().findFragmentByTag("inviteDialog") != null);
        b.getSupportFragmentManager().findFragmentByTag("inviteDialog").getView().findViewById(R.id.btn_ignore).performClick();
        // Ignoring records the account in ignoredStars rather than in reminders, and the next
        // opening shows no prompt.
        waitFor("ignored", () -> server.state().loops.get(10).ignoredStars.contains(3));
        LoopDetailsActivityNew again = openLoop(10);
        waitFor("details", () -> texts(again).contains("Weekend Hikers"));
        assertEquals(null, again.getSupportFragmentManager().findFragmentByTag("inviteDialog"));
    }

    @Test
    public void adminStarMenuChangesTheStarsShown() throws Exception {
        // A post by a different account is added so that the admin's star choices have a row whose
        // RatingView can be checked.
        login("admin@example.com", "admin123");
        State.Post p = new State.Post();
        p.id = server.state().newId();
        p.kind = "post";
        p.loopId = 10;
        p.userId = 271;
        p.title = "Welcome";
        p.date = State.now();
        server.state().posts.put(p.id, p);
        LoopDetailsActivityNew a = openLoop(10);
        waitFor("details", () -> texts(a).contains("3 members"));
        // For the admin, tapping the header title opens a list dialog. The test picks items by
        // position, without naming them.
        a.findViewById(R.id.loopHeaderTitle).performClick();
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 6 is expected to set the Welcome row's star level to 2. The row is read fresh
        // so that it binds the new level.
        list.getListView().performItemClick(null, 6, 6);
        com.calbetec.calbetec.views.RatingView stars = (com.calbetec.calbetec.views.RatingView) row(a, "Welcome").findViewById(R.id.ratingView);
        assertEquals(2, stars.getStarLevel());

        a.findViewById(R.id.loopHeaderTitle).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 8, 8);
        AlertDialog colour = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) colour.findViewById(R.id.star_color_edit)).setText("#ff8800");
        colour.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(3, ((com.calbetec.calbetec.views.RatingView) row(a, "Welcome").findViewById(R.id.ratingView)).getStarLevel());

        a.findViewById(R.id.loopHeaderTitle).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 8, 8);
        AlertDialog cancelled = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button must close the colour dialog without changing anything. Idling lets
        // the dismissal run before isShowing is checked.
        cancelled.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(cancelled.isShowing());
    }

    @Test
    public void rewardStarScreen() throws Exception {
        // Starts without logging in. The screen must fill its container from its own setup.
        org.robolectric.android.controller.ActivityController<RewardActivity> screen = Robolectric.buildActivity(
                RewardActivity.class, new Intent(RuntimeEnvironment.getApplication(), RewardActivity.class)).setup();
        RewardActivity a = screen.get();
        assertNotNull(a.findViewById(R.id.fragment_container));
        assertTrue(((ViewGroup) a.findViewById(R.id.fragment_container)).getChildCount() > 0);
        // RoboMenuItem stands in for a real menu item, so onOptionsItemSelected can be called
        // directly. It must report the item as handled.
        assertTrue(a.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_settings)));
        // turned: one reward fragment in the container, not two
        screen.recreate();
        assertEquals(1, ((ViewGroup) screen.get().findViewById(R.id.fragment_container)).getChildCount());
    }

    // ---- members (J83, J84) ---------------------------------------------------------------

    @Test
    public void membersOfALoopAndOpenOne() throws Exception {
        // Tapping the member count opens the member list, and tapping a member there opens that
        // user's profile.
        login("anna@example.com", "anna123");
        LoopDetailsActivityNew a = openLoop(10);
        waitFor("details", () -> texts(a).contains("3 members"));
        // The subtitle showing the member count is the control that opens the member list.
        a.findViewById(R.id.loopHeaderSubtitle).performClick();
        LoopFollowersActivity m = next(a, LoopFollowersActivity.class);
        waitFor("members", () -> texts(m).contains("Ben Carter"));
        assertTrue(texts(m).toString(), texts(m).contains("3 Members"));
        ListView list = (ListView) m.findViewById(R.id.listViewFriends);
        // Scans every row and keeps the last one that names the member. If no row does, pos stays
        // -1 and the getView call below fails.
        int pos = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (texts(list.getAdapter().getView(i, null, list)).contains("Ben Carter")) {
                pos = i;
            }
        }
        // The row view, its position and the adapter's id for that position are all passed, so a
        // listener reading any of them gets real values.
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, list.getItemIdAtPosition(pos));
        Intent profile = nextStarted(m);
        assertEquals(UserProfile.class.getName(), profile.getComponent().getClassName());
        // The fixture user picked from the list has id 2, and the profile is expected to receive
        // it as the long extra USER_ID.
        assertEquals(2L, profile.getLongExtra("USER_ID", -1));
    }

    // ---- posts (J93, J94, J95) ------------------------------------------------------------

    @Test
    public void writeAndEditATextPost() throws Exception {
        // A text post is written in two steps in the same field: the title first, then goNext,
        // then the body.
        login("anna@example.com", "anna123");
        LoopDetailsActivityNew a = openLoop(10);
        a.findViewById(R.id.loopAddPost).performClick();
        // peek leaves the intent queued, so returnResult below can still take it when the post
        // screen has finished.
        Intent i = shadowOf(a).peekNextStartedActivityForResult().intent;
        LoopPostActivity p = start(LoopPostActivity.class, i);
        ((EditText) p.findViewById(R.id.post_comment_text)).setText("Bring water");
        p.findViewById(R.id.goNext).performClick();
        ((EditText) p.findViewById(R.id.post_comment_text)).setText("Two litres each.");
        p.findViewById(R.id.addPost).performClick();
        waitFor("posted", p::isFinishing);
        // The stored post is kept in s, and the server changes that same object on edit. The later
        // asserts on s therefore see the edit without another lookup.
        State.Post s = lastPost("post");
        assertEquals("Bring water", s.title);
        assertEquals("Two litres each.", s.content);
        returnResult(a, p);
        waitFor("in the feed", () -> feedTexts(a).contains("Bring water"));

        // For the author's own post, option 0 is expected to reopen the post screen with its title
        // ready to edit.
        moreOption(row(a, "Bring water"), 0);
        LoopPostActivity e = start(LoopPostActivity.class, shadowOf(a).peekNextStartedActivityForResult().intent);
        // A condition that is already true makes waitFor return at once. This gives the edit
        // screen one pass of whatever waitFor runs before checking.
        waitFor("body loaded", () -> true);
        ((EditText) e.findViewById(R.id.post_comment_text)).setText("Bring more water");
        e.findViewById(R.id.addPost).performClick();
        waitFor("edited", e::isFinishing);
        // Only the title is edited; the body from the first post must stay as it was.
        assertEquals("Bring more water", s.title);
        assertEquals("Two litres each.", s.content);
        // This call takes the edit screen's intent. The first returnResult already took the
        // original post screen's intent, which keeps the queue in step.
        returnResult(a, e);
        assertTrue(feedTexts(a).contains("Bring more water"));
    }

    @Test
    public void emptyPostAndLongTitleAreHeldBack() throws Exception {
        // The post button must stay off while the field is empty, even after text was typed and
        // cleared. Overlong text is cut to the limit.
        login("anna@example.com", "anna123");
        LoopDetailsActivityNew a = openLoop(10);
        a.findViewById(R.id.loopAddPost).performClick();
        // Here the intent is taken off the queue rather than peeked, because no result is handed
        // back in this test.
        LoopPostActivity p = start(LoopPostActivity.class, shadowOf(a).getNextStartedActivityForResult().intent);
        EditText text = (EditText) p.findViewById(R.id.post_comment_text);
        assertFalse(p.findViewById(R.id.addPost).isEnabled());
        // Typing then clearing checks that the button is turned off again on a text change, not
        // just left off from the start.
        text.setText("x");
        text.setText("");
        assertFalse(p.findViewById(R.id.addPost).isEnabled());

        StringBuilder longTitle = new StringBuilder();
        for (int k = 0; k < 160; k++) {
            longTitle.append('a');
        }
        // 160 characters are set but only 150 kept. The field enforces the limit, and the counter
        // shows 150/150.
        text.setText(longTitle);
        assertEquals(150, text.getText().length());
        assertEquals("150/150", ((TextView) p.findViewById(R.id.postcharcount)).getText().toString());
        p.findViewById(R.id.addPost).performClick();
        waitFor("posted", p::isFinishing);
        assertEquals(150, lastPost("post").title.length());
    }

    @Test
    public void shareAndEditALink() throws Exception {
        // A link typed into the post screen is looked up on the local server. The og title,
        // description, site name and image must reach the stored post, and editing must look the
        // page up again.
        login("anna@example.com", "anna123");
        LoopDetailsActivityNew a = openLoop(10);
        a.findViewById(R.id.loopAddLink).performClick();
        LoopPostActivity p = start(LoopPostActivity.class, shadowOf(a).peekNextStartedActivityForResult().intent);
        ((EditText) p.findViewById(R.id.post_comment_text)).setText(pageUrl("/article"));
        // The preview title comes from the og:title of /article, not from its <title>.
        waitFor("the preview", () -> texts(p).contains("Hiking gear guide"));
        assertTrue(texts(p).contains("What to pack."));
        waitFor("post enabled", () -> p.findViewById(R.id.addPost).isEnabled());
        // switchDetails moves the same text field from the URL to the post's own title, so the
        // next setText sets the title.
        p.findViewById(R.id.switchDetails).performClick();
        ((EditText) p.findViewById(R.id.post_comment_text)).setText("Gear for spring");
        p.findViewById(R.id.addPost).performClick();
        waitFor("shared", p::isFinishing);
        State.Post link = lastPost("link");
        assertEquals(pageUrl("/article"), link.url);
        assertEquals("Gear for spring", link.title);
        assertEquals("Hiking gear guide", link.urlTitle);
        assertEquals("Trail News", link.siteName);
        // /article has an og:image, so the photo is on by default and urlImage holds the absolute
        // image URL from that tag.
        assertTrue(link.withPhoto);
        assertEquals(pageUrl("/pic.jpg"), link.urlImage);
        returnResult(a, p);
        waitFor("in the feed", () -> feedTexts(a).contains("Gear for spring"));

        moreOption(row(a, "Gear for spring"), 0);
        LoopPostActivity e = start(LoopPostActivity.class, shadowOf(a).peekNextStartedActivityForResult().intent);
        // The edit screen fetches the page again, so the preview title is back before any change
        // is made.
        waitFor("looked up again", () -> texts(e).contains("Hiking gear guide"));
        e.findViewById(R.id.switchDetails).performClick();
        ((EditText) e.findViewById(R.id.post_comment_text)).setText("Spring gear");
        waitFor("post enabled", () -> e.findViewById(R.id.addPost).isEnabled());
        e.findViewById(R.id.addPost).performClick();
        waitFor("edited", e::isFinishing);
        assertEquals("Spring gear", link.title);
        returnResult(a, e);
        assertTrue(feedTexts(a).contains("Spring gear"));
    }

    @Test
    public void linkPreviewImageToggleAndCancel() throws Exception {
        // Tapping the preview image before sharing turns the photo off, and the stored link then
        // has an empty urlImage. A second link screen is backed out of with a cancelled result.
        login("anna@example.com", "anna123");
        LoopDetailsActivityNew a = openLoop(10);
        a.findViewById(R.id.loopAddLink).performClick();
        LoopPostActivity p = start(LoopPostActivity.class, shadowOf(a).peekNextStartedActivityForResult().intent);
        ((EditText) p.findViewById(R.id.post_comment_text)).setText(pageUrl("/article"));
        waitFor("post enabled", () -> p.findViewById(R.id.addPost).isEnabled());
        // The tap on the image is the only change from the default share, so withPhoto false and
        // an empty urlImage can only come from it.
        p.findViewById(R.id.url_image_view).performClick();
        p.findViewById(R.id.addPost).performClick();
        waitFor("shared", p::isFinishing);
        assertFalse(lastPost("link").withPhoto);
        assertEquals("", lastPost("link").urlImage);

        a.findViewById(R.id.loopAddLink).performClick();
        LoopPostActivity c = start(LoopPostActivity.class, shadowOf(a).peekNextStartedActivityForResult().intent);
        // The back control is found by its own label. click then climbs to whatever parent holds
        // the listener, so the test does not depend on which view has it.
        click(c.getWindow().getDecorView(), ((TextView) c.findViewById(R.id.buttonBack)).getText().toString());
        assertTrue(c.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(c).getResultCode());
    }

    @Test
    public void linkWithNoPictureIsSharedAndNoPageIsNot() throws Exception {
        // A missing page must give an error toast and leave posting off. A page without an image
        // must still be shared, with the URL kept as typed.
        login("anna@example.com", "anna123");
        LoopDetailsActivityNew a = openLoop(10);
        a.findViewById(R.id.loopAddLink).performClick();
        LoopPostActivity p = start(LoopPostActivity.class, shadowOf(a).peekNextStartedActivityForResult().intent);
        ((EditText) p.findViewById(R.id.post_comment_text)).setText(pageUrl("/gone"));
        // /gone falls into the server's 404 branch. The screen is expected to report this with a
        // toast.
        waitFor("the error", () -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Could not read the page"));
        assertFalse(p.findViewById(R.id.addPost).isEnabled());

        // The intent peeked before is still queued, so peeking again gives the same intent for a
        // fresh screen.
        LoopPostActivity plain = start(LoopPostActivity.class, shadowOf(a).peekNextStartedActivityForResult().intent);
        // typed with a capital, as phone keyboards start it
        String typed = pageUrl("/plain").replace("http://", "Http://");
        ((EditText) plain.findViewById(R.id.post_comment_text)).setText(typed);
        waitFor("the preview", () -> texts(plain).contains("Trail etiquette"));
        assertTrue(plain.findViewById(R.id.addPost).isEnabled());
        plain.findViewById(R.id.addPost).performClick();
        waitFor("shared", plain::isFinishing);
        assertFalse(lastPost("link").withPhoto);
        // The URL is stored exactly as typed, capital H included, so the capital only affects
        // whether the link is recognised.
        assertEquals(typed, lastPost("link").url);
    }

    // ---- the discussion (J78) -------------------------------------------------------------

    @Test
    public void discussAPostCommentLikeAndSeeWhoLiked() throws Exception {
        // Covers the post's discussion: comments load, a new comment is saved, a like is added,
        // the comment count reaches the feed row, and the likers list opens.
        login("dan@example.com", "dan123");
        LoopDetailsActivityNew a = openLoop(10);
        // Tapping the comment count on a feed row opens the discussion for that post, started for
        // a result.
        row(a, "Sunday trail").findViewById(R.id.postCommentsText).performClick();
        Intent i = shadowOf(a).peekNextStartedActivityForResult().intent;
        LoopDiscussActivity d = start(LoopDiscussActivity.class, i);
        waitFor("comments", () -> texts(d).contains("I'll be there!"));
        assertTrue(texts(d).contains("Meet at the north gate at 8."));

        ((EditText) d.findViewById(R.id.discussCommentText)).setText("Count me in");
        click(d.getWindow().getDecorView(), "Send");
        // The fixture post has one comment, so a second one brings the count to 2. Index 1 is the
        // new one.
        waitFor("comment kept", () -> server.state().commentsOf(100).size() == 2);
        assertEquals("Count me in", server.state().commentsOf(100).get(1).text);
        waitFor("comment shown", () -> texts(d).contains("Count me in"));

        d.findViewById(R.id.discussLikes).performClick();
        waitFor("liked", () -> post(100).likes.contains(4));
        // The post starts with 2 likes, and this account's like should make it 3.
        assertEquals("3", ((TextView) d.findViewById(R.id.discussLikes)).getText().toString());

        // Handing the discussion's result back lets the feed refresh the row. A fresh row then
        // reads 2 COMMENTS.
        returnResult(a, d);
        TextView counts = (TextView) row(a, "Sunday trail").findViewById(R.id.postCommentsText);
        assertEquals("2 COMMENTS", counts.getText().toString());

        // The likers list is opened from the discussion screen itself, which is still usable after
        // its result was read.
        click(d.getWindow().getDecorView(), "Who liked this");
        MyFriends likers = next(d, MyFriends.class);
        waitFor("likers", () -> texts(likers).contains("Dan Evans"));
        assertTrue(texts(likers).containsAll(java.util.Arrays.asList("Ben Carter", "Cara Diaz")));
    }

    @Test
    public void deleteMyOwnPhotoAndPost() throws Exception {
        // Covers two ways to delete the account's own content: a photo from the discussion menu,
        // and a post from the feed row's options.
        login("anna@example.com", "anna123");
        LoopDetailsActivityNew a = openLoop(10);
        row(a, "View from the top").findViewById(R.id.postCommentsText).performClick();
        LoopDiscussActivity d = start(LoopDiscussActivity.class, shadowOf(a).peekNextStartedActivityForResult().intent);
        waitFor("comments", () -> ((ListView) d.findViewById(R.id.discussList)).getAdapter().getCount() == 1);
        // Menu item id 2 asks for confirmation in an AlertDialog. The positive button deletes, and
        // the screen is expected to finish afterwards.
        menu(d, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        waitFor("deleted", d::isFinishing);
        assertEquals(null, post(103));
        returnResult(a, d);
        waitFor("gone from the feed", () -> !feedTexts(a).contains("View from the top"));

        // For the author's own post, position 1 in the options popup is expected to ask to delete.
        // Confirming removes the post from the server and the feed.
        moreOption(row(a, "Sunday trail"), 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("post deleted", () -> post(100) == null);
        waitFor("post gone from the feed", () -> !feedTexts(a).contains("Sunday trail"));
    }

    @Test
    public void aPhotoLikedFullSizeKeepsItsCountWhenTheScreenTurns() throws Exception {
        login("anna@example.com", "anna123");
        // The discussion is opened directly on photo 103 with COMMENT_TYPE 3, without going
        // through the feed.
        LoopDiscussActivity d = start(LoopDiscussActivity.class,
                new Intent().putExtra("PHOTO_ID", 103L).putExtra("COMMENT_TYPE", 3));
        TextView likes = d.findViewById(R.id.discussLikes);
        waitFor("the photo", () -> likes.getText().toString().equals("1"));
        d.findViewById(R.id.discussPhoto).performClick();
        Intent look = nextStarted(d);
        // A controller is kept for the zoom screen so it can be recreated after the like, as a
        // rotation would.
        ActivityController<LoopDiscussZoomPhotoActivity> zoom = Robolectric.buildActivity(LoopDiscussZoomPhotoActivity.class, look).setup();
        zoom.get().findViewById(R.id.photo_like_image).performClick();
        // The zoom screen sets its result as soon as the like is saved. A non-null result intent
        // is the signal that the like went through.
        waitFor("the like", () -> shadowOf(zoom.get()).getResultIntent() != null);
        // The result has to survive recreation. The done button and the result handed back both
        // use the new instance.
        zoom.recreate();
        zoom.get().findViewById(R.id.buttonZoomDone).performClick();
        // The intent from nextStarted is passed with the zoom screen's result, and the discussion
        // is expected to show 2 likes with no reload.
        shadowOf(d).receiveResult(look, shadowOf(zoom.get()).getResultCode(), shadowOf(zoom.get()).getResultIntent());
        assertEquals("2", likes.getText().toString());
    }

    // ---- web page and video (J103) ---------------------------------------------------------

    @Test
    public void readALinkedPage() throws Exception {
        login("anna@example.com", "anna123");
        LoopDetailsActivityNew a = openLoop(10);
        View linkRow = row(a, "Trail map");
        // Tapping a link post's image opens the page in the in-app browser.
        linkRow.findViewById(R.id.postImage).performClick();
        LoopWebBrowserActivity w = next(a, LoopWebBrowserActivity.class);
        WebView web = (WebView) w.findViewById(R.id.webView);
        // The WebView shadow records the URL it was asked to load, so the check needs no network.
        assertEquals("http://example.com/trails", shadowOf(web).getLastLoadedUrl());
        // The action bar title is expected to be the page title stored with the link post.
        assertEquals("Bay Area trails", w.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void playAPostsVideo() throws Exception {
        login("ben@example.com", "ben123");
        // Loop 11 holds a video post, whose row shows a play button.
        LoopDetailsActivityNew a = openLoop(11);
        View videoRow = row(a, "Live session");
        View play = videoRow.findViewById(R.id.link_youtube_player_btn);
        assertEquals(View.VISIBLE, play.getVisibility());
        play.performClick();
        LoopVideoActivity v = next(a, LoopVideoActivity.class);
        // The player fragment is found by its tag, video. The wait lasts until it has a player.
        waitFor("the player", () -> ((YouTubePlayerSupportFragment) v.getSupportFragmentManager().findFragmentByTag("video")).getPlayer() != null);
        YouTubePlayerSupportFragment.Player player = ((YouTubePlayerSupportFragment) v.getSupportFragmentManager().findFragmentByTag("video")).getPlayer();
        // The player is expected to get the video id taken from the post's link and to start
        // playing at once.
        assertEquals("abcdefghijk", player.getVideoId());
        assertTrue(player.isPlaying());
        // Back on the video screen finishes it.
        v.onBackPressed();
        assertTrue(v.isFinishing());
    }

    // ---- loop creation ----------------------------------------------------------------------

    @Test
    public void createALoopFromMyProfile() throws Exception {
        // The floating button is shown on the account's own profile and opens the create-loop
        // dialog. Another user's profile hides it.
        login("anna@example.com", "anna123");
        UserProfile profile = start(UserProfile.class, new Intent(RuntimeEnvironment.getApplication(), UserProfile.class));
        profile.findViewById(R.id.fab).performClick();
        // Idling the looper commits the dialog fragment, so it can be found by its tag.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        CreateLoopDialog dialog = (CreateLoopDialog) profile.getSupportFragmentManager().findFragmentByTag(CreateLoopDialog.TAG);
        // The pages are child fragments whose views are created when the pager needs them. The
        // wait lasts until the fifth page, index 4, exists.
        waitFor("the pages", () -> pages(dialog)[4] != null);
        View[] pages = pages(dialog);
        View root = dialog.getView();
        EditText edit = (EditText) root.findViewById(R.id.createLoopEditText);

        // The private option is clicked twice. The assertion below expects the loop to end up
        // Private after both clicks.
        pages[0].findViewById(R.id.selectedTypePrivate).performClick();
        pages[0].findViewById(R.id.selectedTypePrivate).performClick();

        ((android.support.v4.view.ViewPager) root.findViewById(R.id.createLoopPager)).setCurrentItem(1, false);
        // The name and description pages share the edit text of the dialog root. Tapping a page's
        // field points that editor at it, and the IME done action commits the text.
        pages[1].findViewById(R.id.loopName).performClick();
        edit.setText("Bird Watchers");
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);

        ((android.support.v4.view.ViewPager) root.findViewById(R.id.createLoopPager)).setCurrentItem(3, false);
        pages[3].findViewById(R.id.loopName).performClick();
        edit.setText("Birds seen around town.");
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);

        ((android.support.v4.view.ViewPager) root.findViewById(R.id.createLoopPager)).setCurrentItem(4, false);
        pages[4].findViewById(R.id.categoryTypeSelected).performClick();
        // The category is chosen by its label inside the fifth page. click walks up to the view
        // that holds the listener.
        click(pages[4], "Outdoor & Recreation");

        View create = root.findViewById(R.id.createLoopCreate);
        assertTrue(create.isEnabled());
        create.performClick();
        // The wait's condition caches the started intent in the field, so the intent seen while
        // waiting is the one the checks below use.
        waitFor("created", () -> nextStartedFor(profile) != null);
        State.Loop made = null;
        for (State.Loop l : server.state().loops.values()) {
            if (l.name.equals("Bird Watchers")) {
                made = l;
            }
        }
        assertNotNull(made);
        assertEquals("Birds seen around town.", made.description);
        assertEquals("Private", made.privacy);
        // The expected category id comes from the fixture data.
        assertTrue(made.categories.contains(39));
        // started was filled in by nextStartedFor during the wait above, so it holds the intent
        // that opens the new loop.
        assertEquals(made.id, started.getLongExtra("EVENT_ID", 0));
        LoopDetailsActivityNew loop = start(LoopDetailsActivityNew.class, started);
        waitFor("the new loop", () -> texts(loop).contains("Birds seen around town."));

        // With USER_ID 2 the profile is someone else's, and the create button must be GONE.
        UserProfile other = start(UserProfile.class, new Intent(RuntimeEnvironment.getApplication(), UserProfile.class).putExtra("USER_ID", 2L));
        assertEquals(View.GONE, other.findViewById(R.id.fab).getVisibility());
    }

    /**
     * Set once per test by nextStartedFor. JUnit 4 makes a new test instance for each test method,
     * so it starts each test as null.
     */
    private Intent started;

    /**
     * Only asks for the next started activity until one is found, then keeps returning that cached
     * intent. A repeated poll therefore cannot miss or replace it.
     */
    private Intent nextStartedFor(Activity a) {
        if (started == null) {
            started = nextStarted(a);
        }
        return started;
    }

    /**
     * Builds an array of the five page views indexed by each fragment's ARG_PAGE. A slot stays
     * null until that page's view exists, and an index outside 0 to 4 would throw.
     */
    private static View[] pages(CreateLoopDialog dialog) {
        View[] out = new View[5];
        for (Fragment f : dialog.getChildFragmentManager().getFragments()) {
            if (f instanceof LoopFragment && f.getView() != null) {
                out[f.getArguments().getInt(LoopFragment.ARG_PAGE)] = f.getView();
            }
        }
        return out;
    }
}
