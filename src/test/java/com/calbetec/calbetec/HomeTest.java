/*
 * Drives the launcher, login, registration and home screens under Robolectric against a local fake
 * server, and asserts on views, started intents, the stored session id and the server's state.
 * Each test builds one activity, takes the intent it started with nextStarted, builds the next
 * activity from that intent, and hands results back through receiveResult, so screens are chained
 * by hand rather than by the framework. Tests change server state inside synchronized (server)
 * blocks, because the server's own threads read the same state while requests run. serverDown and
 * the @After serverUp stop the server and restart it on the same port, and the inner Network class
 * switches the shadowed device connection off and on.
 */
package com.calbetec.calbetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calbetec.calbetec.adapters.LoopsAdapter;
import com.calbetec.calbetec.classes.Loop;
import com.calbetec.calbetec.controllers.ApplicationManager;
import com.calbetec.calbetec.controllers.DiscoverCommunities;
import com.calbetec.calbetec.controllers.LoopDetailsActivityNew;
import com.calbetec.calbetec.controllers.MainActivity;
import com.calbetec.calbetec.controllers.login.LoginActivity;
import com.calbetec.calbetec.controllers.login.RegisterActivity;
import com.calbetec.calbetec.controllers.profile.UserProfile;
import com.calbetec.calbetec.helpers.SharedPreferencesManager;
import com.calbetec.calbetec.utils.BadgeView;
import com.wnafee.vector.MorphButton;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import server.FakeServer;
import server.State;

/**
 * Start, login, registration and the home screen (jobs J1-J18), the parts that run by themselves at
 * start, and the error paths they rest on.
 */
public class HomeTest extends AppTest {

    /**
     * Used for string resources and for the shared preferences that hold the session id.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * -1 while the server runs; otherwise the port serverDown stopped it on, so serverUp can
     * restart it at the address the app already uses.
     */
    private int stoppedPort = -1;

    // ---------------------------------------------------------------- start and session

    @Test
    public void launcherWithoutSessionShowsLogin() {
        // No session is stored here, so MainActivity has to hand over to LoginActivity and finish
        // itself rather than show the home list.
        MainActivity start = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(LoginActivity.class.getName(), nextStarted(start).getComponent().getClassName());
        assertTrue(start.isFinishing());
    }

    @Test
    public void launcherWithSessionShowsFollowedLoopsBadgeAndPicture() throws Exception {
        // home() logs in and returns only once the list has two rows and the badge view exists, so
        // the asserts below do not race the first load.
        MainActivity home = home();

        assertEquals(List.of("Jazz Corner", "Weekend Hikers"), loopNames(home));
        // The join footer is expected even when the followed list has rows, not only when it is
        // empty.
        assertTrue(texts(home).contains(app.getString(R.string.ptr_footer_join)));
        assertEquals(View.GONE, home.findViewById(R.id.layoutMainContent).getVisibility());
        assertEquals(View.VISIBLE, badge(home).getVisibility());
        // parseInt throws, and so fails the test, if the badge text is not a plain number.
        assertTrue(Integer.parseInt(badge(home).getText().toString()) > 0);
        assertTrue(ApplicationManager.isApplicationVisible());
        // The navigation bar's picture comes from the server (ApplicationManager.showProfilePic).
        ImageView picture = home.findViewById(R.id.imgNavProfilePic);
        // The picture is loaded asynchronously, so this polls until the drawable reports the width
        // the test expects of the served image.
        waitFor("profile picture", () -> picture.getDrawable().getIntrinsicWidth() == 90);
    }

    @Test
    public void comingBackReloadsTheList() throws Exception {
        ActivityController<MainActivity> controller = homeController();
        // The extra follower is added only after the first load, so the new row can appear only if
        // the app fetches the list again.
        follow(14);

        // Pausing and resuming the same activity is what must trigger the fetch; no new activity
        // is built.
        controller.pause().resume();

        waitFor("reloaded list", () -> loopNames(controller.get()).contains("Sketch Night"));
    }

    @Test
    public void retryAfterNoInternetOpensHome() throws Exception {
        login("anna@example.com", "anna123");
        // Network must be created while the device is still online, because on() restores the
        // network info captured at construction.
        Network network = new Network();
        network.off();
        // Both the device connection and the server are taken away, so the app fails whichever of
        // the two it checks first.
        serverDown();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView message = home.findViewById(R.id.txtErrorMsg);
        waitFor("no internet message", () -> message.getVisibility() == View.VISIBLE);
        // startsWith, because the shown message may carry more text after the no-internet string.
        assertTrue(message.getText().toString().startsWith(app.getString(R.string.msg_theres_no_internet)));
        // Both are restored before the tap, so the retry that the tap starts can succeed.
        network.on();
        serverUp();

        // Tapping the error message is the retry action.
        message.performClick();

        waitFor("home after retry", () -> loopNames(home).size() == 2);
        assertEquals(View.GONE, home.findViewById(R.id.layoutMainContent).getVisibility());

        // opened offline again and tapped while still offline: the message comes back to tap again;
        // back online, the user returns to the app
        network.off();
        serverDown();
        ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class).setup();
        TextView retry = again.get().findViewById(R.id.txtErrorMsg);
        waitFor("no internet message", () -> retry.getVisibility() == View.VISIBLE);
        retry.performClick();
        // After the failed retry the message must be back so that it can be tapped again.
        waitFor("no internet message again", () -> retry.getVisibility() == View.VISIBLE);
        // INVISIBLE rather than GONE is what the splash spinner is expected to use once the retry
        // has failed.
        assertEquals(View.INVISIBLE, again.get().findViewById(R.id.progressSplash).getVisibility());
        network.on();
        serverUp();

        // A full stop, restart and resume cycle, with no tap, must be enough to reload home once
        // the connection is back.
        again.pause().stop().restart().start().resume();

        waitFor("home on return", () -> loopNames(again.get()).size() == 2);
        assertTrue(texts(again.get()).contains(app.getString(R.string.ptr_footer_join)));
        // The badge may not exist yet right after the reload, so the null check comes first.
        waitFor("badge", () -> badge(again.get()) != null && badge(again.get()).getVisibility() == View.VISIBLE);
    }

    @Test
    public void expiredSessionLogsInAgainSilently() throws Exception {
        // login returns an object whose sessionId the app now holds in shared preferences.
        String old = login("anna@example.com", "anna123").sessionId;
        synchronized (server) {
            // Dropping the session on the server only, while the app keeps the old id, makes the
            // next request fail as an expired session.
            server.state().sessions.remove(old);
        }

        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Home loads without the login screen, so the app must have obtained a new session by
        // itself.
        waitFor("home rows", () -> loopNames(home).size() == 2);
        String now = SharedPreferencesManager.getSessionId(app);
        assertNotEquals(old, now);
        // The new session id must be registered on the server for user id 1.
        assertEquals(Integer.valueOf(1), server.state().sessions.get(now));
    }

    @Test
    public void expiredSessionWithChangedPasswordGoesToLogin() throws Exception {
        String old = login("anna@example.com", "anna123").sessionId;
        synchronized (server) {
            server.state().sessions.remove(old);
            // With the password changed as well, the app's silent attempt is refused and the user
            // has to log in again.
            server.state().users.get(1).password = "changed1";
        }

        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();

        waitFor("login screen", home::isFinishing);
        assertEquals(LoginActivity.class.getName(), nextStarted(home).getComponent().getClassName());
    }

    // ---------------------------------------------------------------- login

    @Test
    public void loginOpensHome() throws Exception {
        LoginActivity login = loginWith("anna@example.com", "anna123");

        // LoginActivity finishes once it has started home, so back does not return to it.
        waitFor("home started", login::isFinishing);
        Intent next = nextStarted(login);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        String session = SharedPreferencesManager.getSessionId(app);
        // The session the app stored must belong to user id 1 on the server.
        assertEquals(Integer.valueOf(1), server.state().sessions.get(session));
        // Home is built from the exact intent login started, so any extras it carries reach it.
        MainActivity home = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        waitFor("home rows", () -> loopNames(home).size() == 2);
    }

    @Test
    public void loginRefusesEmptyOrMalformedEmail() {
        // Both an empty address and one with nothing after the @ must be refused before any
        // request is made.
        for (String email : new String[]{"", "anna@"}) {
            LoginActivity login = loginWith(email, "anna123");

            assertTrue(texts(login).contains(app.getString(R.string.err_must_specify_email)));
            assertEquals(View.VISIBLE, login.findViewById(R.id.layout2).getVisibility());
        }
        // No session exists on the server, so neither attempt reached it.
        assertTrue(server.state().sessions.isEmpty());
    }

    @Test
    public void loginErrorsShowTheirBanner() throws Exception {
        // Wrong password, unknown user and unreachable server each map to their own banner string.
        assertLoginError("anna@example.com", "wrong", R.string.err_email_or_password);
        assertLoginError("nobody@my-host.example", "anna123", R.string.err_user_not_found);
        serverDown();
        assertLoginError("anna@example.com", "anna123", R.string.err_default);
        serverUp();
        assertTrue(server.state().sessions.isEmpty());
        // The stored session id is still the empty string, so no failed attempt saved anything.
        assertEquals("", SharedPreferencesManager.getSessionId(app));
    }

    @Test
    public void forgotPasswordTellsWhatHappened() {
        assertForgotPassword("anna@example.com", R.string.text_reset_success);
        assertForgotPassword("nobody@example.com", R.string.text_email_not_in_db);
    }

    @Test
    public void registrationOpensHome() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The register button starts RegisterActivity.
        login.findViewById(R.id.buttonRegister).performClick();
        Intent toRegister = nextStarted(login);
        assertEquals(RegisterActivity.class.getName(), toRegister.getComponent().getClassName());

        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, toRegister).setup().get();
        ((EditText) register.findViewById(R.id.editTextFirstName)).setText("Eve");
        ((EditText) register.findViewById(R.id.editTextLastName)).setText("Stone");
        // The first page takes the names; next moves on to the email and password page.
        register.findViewById(R.id.registerNext).performClick();
        // The email field only exists once the second page is shown, so this waits for it.
        waitFor("email page", () -> register.findViewById(R.id.txtEmail) != null);
        ((EditText) register.findViewById(R.id.txtEmail)).setText("eve@example.com");
        ((EditText) register.findViewById(R.id.txtPassword)).setText("eve12345");
        register.findViewById(R.id.registerNext).performClick();
        // Queued main-looper work runs between the two clicks, before the last click finishes the
        // registration.
        shadowOf(Looper.getMainLooper()).idle();
        register.findViewById(R.id.registerNext).performClick();

        waitFor("registered", register::isFinishing);
        State.User eve = server.state().userByEmail("eve@example.com");
        assertEquals("Eve", eve.firstname);
        // The stored session id must map on the server to the id of the newly created user.
        assertEquals(Integer.valueOf(eve.id), server.state().sessions.get(SharedPreferencesManager.getSessionId(app)));
        Intent toHome = nextStarted(register);
        assertEquals(MainActivity.class.getName(), toHome.getComponent().getClassName());
        // Passing RegisterActivity's result back to login must make login finish, so back from
        // home does not land on it.
        shadowOf(login).receiveResult(toRegister, Activity.RESULT_OK, shadowOf(register).getResultIntent());
        assertTrue(login.isFinishing());
        MainActivity home = Robolectric.buildActivity(MainActivity.class, toHome).setup().get();
        // A new account follows no loop: the join footer is shown and no loop rows are present.
        waitFor("empty home", () -> texts(home).contains(app.getString(R.string.ptr_footer_join)));
        assertTrue(loopNames(home).isEmpty());
    }

    @Test
    public void backLeavesLogin() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        // Back on the login screen leaves the app instead of going to another screen.
        login.onBackPressed();

        assertTrue(login.isFinishing());
    }

    // ---------------------------------------------------------------- home

    @Test
    public void pullToRefreshReloadsTheList() throws Exception {
        MainActivity home = home();
        // The follow is added after the first load, so the row appears only if the pull reloads
        // the list.
        follow(14);
        ListView list = home.findViewById(R.id.followingListView);

        // All four events share the down time t; the finger moves from y 5 to y 460 across 150 ms,
        // a downward drag of 455 pixels from the list's top edge.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 5, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 200, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 460, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, 460, 0));

        waitFor("refreshed list", () -> loopNames(home).contains("Sketch Night"));
    }

    @Test
    public void openFollowedLoopAndUnfollowItThere() throws Exception {
        MainActivity home = home();

        // row() lays the list out itself so that the row views exist to be clicked.
        row(home, "Jazz Corner").performClick();

        Intent toLoop = nextStarted(home);
        assertEquals(LoopDetailsActivityNew.class.getName(), toLoop.getComponent().getClassName());
        // The tapped row passes its Loop as the loop_details parcelable extra, with fromHome set.
        assertEquals("Jazz Corner", ((Loop) toLoop.getParcelableExtra("loop_details")).name);
        assertTrue(toLoop.getBooleanExtra("fromHome", false));
        LoopDetailsActivityNew loop = Robolectric.buildActivity(LoopDetailsActivityNew.class, toLoop).setup().get();
        // The follow button exists only once the loop screen has loaded, so this waits for it.
        waitFor("follow button", () -> loop.findViewById(R.id.txtFollowUnfollow) != null);
        loop.findViewById(R.id.txtFollowUnfollow).performClick();
        // Loop 11 is the one named Jazz Corner; the server must drop user 1 from its followers and
        // the screen's result must report followStatus false.
        waitFor("unfollowed", () -> !server.state().loops.get(11).followers.containsKey(1)
                && !shadowOf(loop).getResultIntent().getBooleanExtra("followStatus", true));
        // Back sets the result that home receives below.
        loop.onBackPressed();

        shadowOf(home).receiveResult(toLoop, Activity.RESULT_OK, shadowOf(loop).getResultIntent());
        // No wait here: home has to drop the row as soon as it receives the result, without
        // fetching the list again.
        assertEquals(List.of("Weekend Hikers"), loopNames(home));
    }

    @Test
    public void followButtonOnARowUnfollowsAndFollowsAgain() throws Exception {
        MainActivity home = home();

        row(home, "Jazz Corner").findViewById(R.id.btn_follow_unfollow).performClick();
        waitFor("unfollowed", () -> !server.state().loops.get(11).followers.containsKey(1));
        // The row is looked up again, since the list may have rebuilt its views after the change.
        MorphButton again = row(home, "Jazz Corner").findViewById(R.id.btn_follow_unfollow);
        // START is the button's follow state, END its followed state.
        waitFor("button shows follow", () -> again.getState() == MorphButton.MorphState.START);

        again.performClick();
        waitFor("followed", () -> server.state().loops.get(11).followers.containsKey(1));

        // Anna created Weekend Hikers: the server refuses to let her leave it.
        row(home, "Weekend Hikers").findViewById(R.id.btn_follow_unfollow).performClick();
        // The server refuses to let the loop's creator leave it, so the button has to morph back
        // to END and loop 10 keeps user 1 as a follower.
        waitFor("button back to followed", () -> ((MorphButton) row(home, "Weekend Hikers")
                .findViewById(R.id.btn_follow_unfollow)).getState() == MorphButton.MorphState.END);
        assertTrue(server.state().loops.get(10).followers.containsKey(1));
    }

    @Test
    public void profileOpensAndItsCounterComesBackToTheBadge() throws Exception {
        MainActivity home = home();
        // Kept to check that the badge value is passed to the profile screen.
        String count = badge(home).getText().toString();

        ((View) home.findViewById(R.id.imgNavProfilePic).getParent()).performClick();

        Intent toProfile = nextStarted(home);
        assertEquals(UserProfile.class.getName(), toProfile.getComponent().getClassName());
        assertEquals(1L, toProfile.getLongExtra("USER_ID", 0));
        // The badge count travels to the profile in the NOTIFICATIONS_COUNTER extra.
        assertEquals(Integer.parseInt(count), toProfile.getIntExtra("NOTIFICATIONS_COUNTER", -1));
        UserProfile profile = Robolectric.buildActivity(UserProfile.class, toProfile).setup().get();
        waitFor("profile", () -> texts(profile).stream().anyMatch(t -> t.contains("Anna")));
        profile.onBackPressed();

        // Back on the profile screen sets this intent, and its llNotifications extra is what the
        // badge must show afterwards.
        Intent back = shadowOf(profile).getResultIntent();
        shadowOf(home).receiveResult(toProfile, Activity.RESULT_OK, back);
        assertEquals(View.VISIBLE, badge(home).getVisibility());
        assertEquals(String.valueOf(back.getIntExtra("llNotifications", -1)), badge(home).getText().toString());
    }

    @Test
    public void discoverOpensAndALoopSeenThereLeavesHomeRowsInPlace() throws Exception {
        MainActivity home = home();

        home.findViewById(R.id.discover).performClick();

        Intent toDiscover = nextStarted(home);
        assertEquals(DiscoverCommunities.class.getName(), toDiscover.getComponent().getClassName());
        // Discover is opened for user 1.
        assertEquals(1L, toDiscover.getLongExtra("USER_ID", 0));
        DiscoverCommunities discover = Robolectric.buildActivity(DiscoverCommunities.class, toDiscover).setup().get();
        ListView discoverList = discover.findViewById(R.id.discoverListView);
        // Polls until the adapter is set and holds more than two entries, so that real loop rows
        // are present.
        waitFor("discover rows", () -> discoverList.getAdapter() != null && discoverList.getAdapter().getCount() > 2);
        // A loop Anna does not follow, opened from Discover and left without following it.
        row(discoverList, loop -> !loop.followed && loop.name != null && !loop.name.isEmpty()).performClick();
        Intent toLoop = nextStarted(discover);
        // The loop screen carries the row's listIndex, which must be above zero here.
        assertTrue(toLoop.getIntExtra("listIndex", -1) > 0);
        LoopDetailsActivityNew loop = Robolectric.buildActivity(LoopDetailsActivityNew.class, toLoop).setup().get();
        waitFor("loop screen", () -> loop.findViewById(R.id.txtFollowUnfollow) != null);
        loop.onBackPressed();
        // Results are passed back by hand at each step: loop to discover, then discover to home.
        shadowOf(discover).receiveResult(toLoop, Activity.RESULT_OK, shadowOf(loop).getResultIntent());
        discover.onBackPressed();

        shadowOf(home).receiveResult(toDiscover, Activity.RESULT_OK, shadowOf(discover).getResultIntent());
        // Seeing a loop in discover without following it must leave home's rows and their order
        // unchanged.
        assertEquals(List.of("Jazz Corner", "Weekend Hikers"), loopNames(home));
    }

    @Test
    public void backClosesSearchThenHome() throws Exception {
        MainActivity home = home();
        home.findViewById(R.id.search_view).performClick();
        // Clicking the search view opens the full-width search panel.
        assertEquals(View.VISIBLE, home.findViewById(R.id.search_view_full).getVisibility());

        // The first back only closes the search panel; only the second back finishes home.
        home.onBackPressed();

        assertEquals(View.GONE, home.findViewById(R.id.search_view_full).getVisibility());
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void badgeFollowsTheServerEvery15Seconds() throws Exception {
        MainActivity home = home();
        // The badge count before the server gains one more notification for user 1.
        int before = Integer.parseInt(badge(home).getText().toString());
        synchronized (server) {
            State.Notification n = new State.Notification();
            // newId supplies a fresh key for the notifications map.
            n.id = server.state().newId();
            n.userId = 1;
            n.type = 2;
            n.actorId = 3;
            n.loopId = 14;
            n.date = System.currentTimeMillis();
            server.state().notifications.put(n.id, n);
        }

        // Moves the main looper's clock forward 15 seconds, which runs the app's periodic badge
        // refresh without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));

        waitFor("badge updated", () -> badge(home).getText().toString().equals(String.valueOf(before + 1)));
    }

    // ---------------------------------------------------------------- helpers

    private ActivityController<MainActivity> homeController() throws Exception {
        // Every home-based test starts logged in as user 1.
        login("anna@example.com", "anna123");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Waits for both the two rows and the badge view, so callers start from a fully loaded
        // home.
        waitFor("home rows", () -> loopNames(controller.get()).size() == 2 && badge(controller.get()) != null);
        return controller;
    }

    private MainActivity home() throws Exception {
        return homeController().get();
    }

    private LoginActivity loginWith(String email, String password) {
        // Builds a fresh login screen and submits it; assertLoginError uses logIn directly so that
        // it can attach seen first.
        return logIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), email, password);
    }

    /**
     * Returns the same activity, so callers can chain the submit and the checks.
     */
    private static LoginActivity logIn(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.emailField)).setText(email);
        ((EditText) login.findViewById(R.id.passwordField)).setText(password);
        login.findViewById(R.id.buttonLogin).performClick();
        return login;
    }

    private void assertLoginError(String email, String password, int message) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The listener is attached before the click, because a banner may already be gone by the
        // time waitFor polls.
        Set<String> seen = seen(login);
        logIn(login, email, password);
        String text = app.getString(message);
        waitFor(text, () -> seen.contains(text));
        // After an error the login form stays up and the screen does not finish.
        assertEquals(View.VISIBLE, login.findViewById(R.id.layout2).getVisibility());
        assertFalse(login.isFinishing());
    }

    /** Every text a screen shows from now on: its banners come and go by themselves. */
    private static Set<String> seen(Activity screen) {
        // Each global layout of the window adds every text then on screen, so the set keeps texts
        // that have since disappeared.
        Set<String> seen = new HashSet<>();
        screen.getWindow().getDecorView().getViewTreeObserver()
                .addOnGlobalLayoutListener(() -> seen.addAll(texts(screen)));
        return seen;
    }

    private void assertForgotPassword(String email, int message) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Set<String> seen = seen(login);
        ((EditText) login.findViewById(R.id.emailField)).setText(email);
        // The forgot-password link sends the email typed in the field, and the banner that follows
        // tells whether the address was found.
        login.findViewById(R.id.textViewForgotPassword).performClick();
        String text = app.getString(message);
        waitFor(text, () -> seen.contains(text));
    }

    private static List<String> loopNames(Activity home) {
        ListView list = home.findViewById(R.id.followingListView);
        List<String> names = new ArrayList<>();
        // A null adapter gives an empty list, not an exception.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // Items that are not Loop, such as header or footer entries, are skipped.
            if (list.getAdapter().getItem(i) instanceof Loop) {
                names.add(((Loop) list.getAdapter().getItem(i)).name);
            }
        }
        return names;
    }

    /** The row view showing the loop of that name on the home list. */
    private static View row(Activity home, String name) {
        return row(home.findViewById(R.id.followingListView), loop -> name.equals(loop.name));
    }

    private static View row(ListView list, Predicate<Loop> which) {
        // A ListView creates row views only when laid out, so it is measured and laid out at 320
        // by 2000 here before its children are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 2000);
        // Only rows that fit in the 2000-pixel height are searched; rows are matched by the
        // LoopHolder the adapter stores as their tag.
        for (int i = 0; i < list.getChildCount(); i++) {
            Object tag = list.getChildAt(i).getTag();
            if (tag instanceof LoopsAdapter.LoopHolder && which.test(((LoopsAdapter.LoopHolder) tag).loop)) {
                return list.getChildAt(i);
            }
        }
        // The failure message lists the texts on the list, to show what rows were there.
        throw new AssertionError("no such row in " + texts(list));
    }

    private static BadgeView badge(Activity home) {
        // The first BadgeView found depth-first inside the nav bar, or null while none has been
        // added yet.
        return find(home.findViewById(R.id.navbar), BadgeView.class);
    }

    /**
     * Depth-first and pre-order: a view is tested before its children, and the first match wins.
     */
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void follow(int loopId) {
        synchronized (server) {
            // Marks user 1 as a follower of the loop on the server, with the current time as the
            // value.
            server.state().loops.get(loopId).followers.put(1, System.currentTimeMillis());
        }
    }

    /** Stops the server replacement; serverUp (or the end of the test) starts it again. */
    private void serverDown() {
        stoppedPort = Integer.parseInt(server.baseUrl().replaceAll(".*:", ""));
        server.stop();
    }

    /**
     * Runs after every test, so a test that stopped the server and failed still leaves it running
     * for the next test; with stoppedPort at -1 it does nothing.
     */
    @After
    public void serverUp() {
        if (stoppedPort != -1) {
            // The same port keeps the base URL the app already holds valid.
            server = FakeServer.start(stoppedPort);
            stoppedPort = -1;
        }
    }

    /** The device's network, switched off and on. */
    private class Network {
        private final ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        /**
         * Captured once, at construction, as the connected state that on() puts back.
         */
        private final NetworkInfo connected = cm.getActiveNetworkInfo();

        void off() {
            // A null active network is what the app's connectivity check treats as no internet.
            shadowOf(cm).setActiveNetworkInfo(null);
        }

        void on() {
            shadowOf(cm).setActiveNetworkInfo(connected);
        }
    }
}
