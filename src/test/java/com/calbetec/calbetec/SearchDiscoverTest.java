/*
 * Drives the search panel on the home and Discover screens, and the Discover screen itself,
 * through Robolectric as user 1 against an in-process server whose State the tests seed and
 * inspect directly. Each test builds the home screen with home(), then either submits queries
 * through openSearch() and search() and reads the result list, or opens Discover through
 * discover(), which captures the intent the home screen started and builds the activity from it.
 * Replies arrive asynchronously, so most checks after an action wait with waitFor until the
 * expected rows or toast appear. Saved search history is read back from indexed SharedPreferences
 * entries, and follow changes are confirmed in the server's follower maps rather than only on
 * screen.
 */
package com.calbetec.calbetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calbetec.calbetec.classes.Loop;
import com.calbetec.calbetec.controllers.DiscoverCommunities;
import com.calbetec.calbetec.controllers.LoopDetailsActivityNew;
import com.calbetec.calbetec.controllers.MainActivity;
import com.calbetec.calbetec.controllers.profile.UserProfile;
import com.calbetec.calbetec.helpers.SharedPreferencesManager;
import com.wnafee.vector.MorphButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.State;

/**
 * Search (MySearchView on the home and Discover screens) and Discover (jobs J19-J33), as Anna
 * (id 1) uses them against the server replacement.
 */
public class SearchDiscoverTest extends AppTest {

    /**
     * Held so that discover() can pause and stop the home screen and backHome() can restart and
     * resume it, matching the lifecycle the home screen goes through while Discover covers it.
     */
    private ActivityController<MainActivity> homeController;

    /** Anna's home screen, its list loaded. */
    private MainActivity home() throws Exception {
        // The session is set up before the activity is built, so the home screen's first load runs
        // as the logged-in user.
        login("anna@example.com", "anna123");
        homeController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity home = homeController.get();
        // Returning only after a known loop appears keeps later steps from racing the initial list
        // load.
        waitFor("the home list", () -> texts(home).contains("Jazz Corner"));
        return home;
    }

    /** Touches the query field, which opens the search panel. */
    private static void openSearch(Activity screen) {
        EditText query = screen.findViewById(R.id.search_src_text);
        // A DOWN followed by an UP at the same point inside the field forms a tap; click handling
        // acts on the UP, so both events are needed.
        long t = SystemClock.uptimeMillis();
        query.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        query.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    /** Types the words in the query field and presses the keyboard's search key. */
    private static void search(Activity screen, String words) {
        EditText query = screen.findViewById(R.id.search_src_text);
        // Setting the text alone submits nothing; onEditorAction runs the field's editor-action
        // handling as the keyboard's search key would. Empty or blank words are passed through
        // unchanged, which some tests use to bring up the history.
        query.setText(words);
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private static ListView results(Activity screen) {
        return screen.findViewById(R.id.search_list);
    }

    /** The list row that shows the text. */
    private static View row(ListView list, String text) {
        // Only rows currently laid out as children are scanned, so a row scrolled off screen is
        // not found; the error then lists the visible texts.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (withText(list.getChildAt(i), text) != null) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text + " in " + texts(list));
    }

    private static void clickRow(ListView list, String text) {
        View row = row(list, text);
        // The position is taken from the row view, so it counts any header rows, and
        // performItemClick hands the item listener the same position and id a real tap would.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    /** n public loops of Ben in a category, the newest first, named "name 0".."name n-1". */
    private static void addLoops(int n, String name, int category) {
        // Writes straight into the server state, so callers add loops before building the home
        // screen and the first replies already include them.
        State s = server.state();
        for (int k = 0; k < n; k++) {
            State.Loop l = new State.Loop();
            l.id = s.newId();
            l.name = name + " " + k;
            l.picture = "events/10.jpg";
            l.creatorId = 2;
            l.categories.add(category);
            // Each loop is k minutes older than the one before: with n = 12, "name 0" is stamped
            // now and "name 11" eleven minutes earlier, so newest-first order matches the name
            // order.
            l.creationTime = l.lastActivity = State.now() - k * 60000L;
            // Only the creator, user 2, follows each new loop; the logged-in user follows none of
            // them.
            l.followers.put(2, l.creationTime);
            s.loops.put(l.id, l);
        }
    }

    /** Discover as the home screen's Discover button opens it, its first list shown. */
    private ActivityController<DiscoverCommunities> discover(MainActivity home) {
        // Discover is started for a result, so the shadow records the intent and request code
        // instead of launching it; the test pins the code at 7089.
        home.findViewById(R.id.discover).performClick();
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(DiscoverCommunities.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(7089, started.requestCode);
        // The home screen is paused and stopped as it would be while Discover is on top;
        // backHome() later restarts it.
        homeController.pause().stop();
        // Building from the captured intent passes along whatever extras the home screen put into
        // it.
        ActivityController<DiscoverCommunities> controller =
                Robolectric.buildActivity(DiscoverCommunities.class, started.intent).setup();
        ListView list = discoverList(controller.get());
        // More than one row is required because position 0 of the Discover adapter is a blank
        // feature row, so a count above one means loop rows have arrived.
        waitFor("the discover list", () -> list.getAdapter().getCount() > 1);
        return controller;
    }

    private static ListView discoverList(Activity discover) {
        return discover.findViewById(R.id.discoverListView);
    }

    /** Hands Discover's result to the home screen and brings it back, as the system does. */
    private void backHome(MainActivity home, Activity discover) {
        // Checked first so a result is only handed over once Discover has actually called finish.
        assertTrue(discover.isFinishing());
        ShadowActivity shadow = shadowOf(discover);
        // receiveResult matches the given intent against the one started earlier and delivers the
        // code and data to the home screen's onActivityResult.
        shadowOf(home).receiveResult(new Intent(home, DiscoverCommunities.class), shadow.getResultCode(),
                shadow.getResultIntent());
        // restart then resume runs onRestart, onStart and onResume, giving the home screen the
        // chance to refresh after the result.
        homeController.restart().resume();
    }

    /**
     * History is kept as entries named tag[0], tag[1], and so on; the loop reads indexes in turn
     * until the first missing one, so a gap ends the list there. For example, recentSearchLoops[0]
     * = "code" and [1] = "jazz" give [code, jazz].
     */
    private static List<String> history(String tag) {
        SharedPreferences prefs = SharedPreferencesManager.getSharedPreferences(RuntimeEnvironment.getApplication());
        List<String> out = new ArrayList<>();
        for (int i = 0; prefs.getString(tag + "[" + i + "]", null) != null; i++) {
            out.add(prefs.getString(tag + "[" + i + "]", null));
        }
        return out;
    }

    private static boolean following(int loopId, int userId) {
        // Reads the server's follower map, so it reports what the server recorded, not what the
        // row's button shows.
        return server.state().loops.get(loopId).followers.containsKey(userId);
    }

    // ---- J19-J26: search ----

    @Test
    public void openAndCancelSearchOnHomeAndDiscover() throws Exception {
        // On the home screen the cancel button appears and disappears with the panel; on Discover
        // the close label instead switches between Cancel and Done.
        MainActivity home = home();
        View panel = home.findViewById(R.id.search_view_full);
        openSearch(home);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.cancel_search).getVisibility());
        home.findViewById(R.id.cancel_search).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.cancel_search).getVisibility());

        DiscoverCommunities discover = discover(home).get();
        View discoverPanel = discover.findViewById(R.id.search_view_full);
        TextView close = discover.findViewById(R.id.close);
        openSearch(discover);
        assertEquals(View.VISIBLE, discoverPanel.getVisibility());
        assertEquals("Cancel", close.getText().toString());
        close.performClick();
        assertEquals(View.GONE, discoverPanel.getVisibility());
        assertEquals("Done", close.getText().toString());
        openSearch(discover);
        // Back while the panel is open only closes the panel; the activity keeps running.
        discover.onBackPressed();
        assertEquals(View.GONE, discoverPanel.getVisibility());
        assertFalse(discover.isFinishing());
    }

    @Test
    public void searchLoopsByName() throws Exception {
        MainActivity home = home();
        openSearch(home);
        search(home, "sketch");
        waitFor("the loop found", () -> texts(results(home)).contains("Sketch Night"));
        assertEquals(Arrays.asList("Sketch Night"), texts(results(home)));
        // The submitted words are saved under recentSearchLoops because the loops tab is the
        // active one.
        assertEquals(Arrays.asList("sketch"), history("recentSearchLoops"));
    }

    @Test
    public void searchPeopleByName() throws Exception {
        MainActivity home = home();
        openSearch(home);
        // Choosing the People tab before submitting sends the query to the people search and its
        // history to recentSearchPeople.
        home.findViewById(R.id.btnPeople).performClick();
        search(home, "ben");
        waitFor("the person found", () -> texts(results(home)).contains("Ben Carter"));
        assertEquals(Arrays.asList("Ben Carter"), texts(results(home)));
        assertEquals(Arrays.asList("ben"), history("recentSearchPeople"));
    }

    @Test
    public void loadMoreResultsUntilTheLastPage() throws Exception {
        // Twelve matching loops are added so the results need more than one page.
        addLoops(12, "Walk", 39);
        MainActivity home = home();
        openSearch(home);
        search(home, "walk");
        ListView list = results(home);
        // the first page fills the screen; the next comes as the list nears its end
        waitFor("the second page", () -> list.getAdapter().getCount() == 12 + 1);
        // Selecting position 12 brings the loading row into view, which prompts the next request;
        // it returns nothing, hence the toast.
        list.setSelection(12);
        waitFor("the last page", () -> "No more communities".equals(ShadowToast.getTextOfLatestToast()));
        waitFor("the last rows", () -> texts(list).contains("Walk 11"));
        // Once the empty page is handled the loading row is removed, leaving exactly the twelve
        // loops.
        assertEquals(12, list.getAdapter().getCount());
    }

    @Test
    public void switchingTabSearchesTheSameWords() throws Exception {
        MainActivity home = home();
        openSearch(home);
        // "an" matches both loops and people, so each tab switch has to run the same words again
        // to change the rows.
        search(home, "an");
        waitFor("loops", () -> texts(results(home)).contains("Jazz Corner"));
        home.findViewById(R.id.btnPeople).performClick();
        assertEquals(View.VISIBLE, home.findViewById(R.id.btnPeopleSelectedView).getVisibility());
        assertEquals(View.INVISIBLE, home.findViewById(R.id.btnLoopSelectedView).getVisibility());
        waitFor("people", () -> texts(results(home)).contains("Dan Evans"));
        assertFalse(texts(results(home)).contains("Jazz Corner"));
        // Running the words again after a tab switch is not recorded in the people history; only
        // the explicit submit on the loops tab saved them.
        assertTrue(history("recentSearchPeople").isEmpty());

        home.findViewById(R.id.btnLoop).performClick();
        waitFor("loops again", () -> texts(results(home)).contains("Jazz Corner"));
        assertFalse(texts(results(home)).contains("Dan Evans"));
        assertEquals(Arrays.asList("an"), history("recentSearchLoops"));
    }

    @Test
    public void recentSearchesRunAgainAndClear() throws Exception {
        MainActivity home = home();
        openSearch(home);
        search(home, "jazz");
        waitFor("jazz", () -> texts(results(home)).contains("Jazz Corner"));
        search(home, "code");
        waitFor("code", () -> texts(results(home)).contains("Code Club"));
        // An empty submit shows the saved history instead of searching: newest first, followed by
        // a clear row.
        search(home, "");
        waitFor("the history", () -> texts(results(home)).contains("Clear search history"));
        assertEquals(Arrays.asList("code", "jazz", "Clear search history"), texts(results(home)));

        // Tapping a history row runs it again and moves it to the front, so [code, jazz] becomes
        // [jazz, code].
        clickRow(results(home), "jazz");
        waitFor("jazz again", () -> texts(results(home)).contains("Jazz Corner"));
        assertEquals(Arrays.asList("jazz", "code"), history("recentSearchLoops"));

        search(home, "");
        waitFor("the history", () -> texts(results(home)).contains("Clear search history"));
        // The clear row empties both the list and the saved entries.
        clickRow(results(home), "Clear search history");
        waitFor("no history", () -> texts(results(home)).isEmpty());
        assertTrue(history("recentSearchLoops").isEmpty());
    }

    @Test
    public void aLongHistoryScrolledBothWaysRunsEachTappedRow() throws Exception {
        // Fifteen entries, word0 to word14, are written with commit before the home screen exists,
        // so its history list shows them plus the clear row: 16 rows.
        SharedPreferences.Editor saved = SharedPreferencesManager.getSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        for (int k = 0; k < 15; k++) {
            saved.putString("recentSearchLoops[" + k + "]", "word" + k);
        }
        saved.commit();
        MainActivity home = home();
        openSearch(home);
        search(home, "");
        ListView list = results(home);
        waitFor("the history", () -> list.getCount() == 16);

        for (int position : new int[]{15, 0, 15, 7}) { // the clear row's view comes back for a query row
            // Measuring and laying out at 320 by 200 after each selection makes the list bind rows
            // for the new position, reusing views recycled from the previous one.
            list.setSelection(position);
            list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 320, 200);
        }
        // After the last pass at position 7, tapping word8 checks that a reused view still runs
        // its own query.
        clickRow(list, "word8");

        // The tapped query is put back into the field, and the saved history gains it at the head.
        assertEquals("word8", ((EditText) home.findViewById(R.id.search_src_text)).getText().toString());
        waitFor("the history head", () -> "word8".equals(history("recentSearchLoops").get(0)));
    }

    @Test
    public void openLoopFromResults() throws Exception {
        MainActivity home = home();
        openSearch(home);
        search(home, "jazz");
        waitFor("jazz", () -> texts(results(home)).contains("Jazz Corner"));
        clickRow(results(home), "Jazz Corner");
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(LoopDetailsActivityNew.class.getName(), started.intent.getComponent().getClassName());
        // The loop is passed by id as the long extra EVENT_ID; 11 is the id following(11, 1) uses
        // for the same loop elsewhere, and 5689 is the request code the home screen starts it
        // with.
        assertEquals(11L, started.intent.getLongExtra("EVENT_ID", 0));
        assertEquals(5689, started.requestCode);
        Activity loop = Robolectric.buildActivity(LoopDetailsActivityNew.class, started.intent).setup().get();
        waitFor("the loop screen", () -> texts(loop).contains("Jazz Corner"));
    }

    @Test
    public void openPersonFromResults() throws Exception {
        MainActivity home = home();
        openSearch(home);
        home.findViewById(R.id.btnPeople).performClick();
        search(home, "ben");
        waitFor("ben", () -> texts(results(home)).contains("Ben Carter"));
        clickRow(results(home), "Ben Carter");
        // The profile is started with a plain start rather than for a result, carrying the user id
        // 2 as USER_ID.
        Intent started = nextStarted(home);
        assertEquals(UserProfile.class.getName(), started.getComponent().getClassName());
        assertEquals(2L, started.getLongExtra("USER_ID", 0));
        Activity profile = Robolectric.buildActivity(UserProfile.class, started).setup().get();
        // The joined text of the whole screen is searched, so any view containing the name
        // satisfies the check.
        waitFor("the profile", () -> texts(profile).toString().contains("Ben"));
    }

    @Test
    public void emptyQueryIsNotSentAndShowsTheHistory() throws Exception {
        MainActivity home = home();
        openSearch(home);
        search(home, "jazz");
        waitFor("jazz", () -> texts(results(home)).contains("Jazz Corner"));
        // Words of only spaces are neither sent nor saved: the previous results and history stay
        // as they were.
        search(home, "   ");
        waitFor("idle", () -> true);
        assertEquals(Arrays.asList("Jazz Corner"), texts(results(home)));
        assertEquals(Arrays.asList("jazz"), history("recentSearchLoops"));
        search(home, "");
        waitFor("the history", () -> texts(results(home)).contains("Clear search history"));
        // An empty query also brings up the recent-history heading above the rows.
        assertEquals(View.VISIBLE, home.findViewById(R.id.searchRecentHistoryText).getVisibility());
    }

    @Test
    public void noResultsSaysSo() throws Exception {
        MainActivity home = home();
        openSearch(home);
        // Each tab reports its own empty result; switching to People runs the same words there and
        // shows the people message.
        search(home, "zzz");
        waitFor("the message", () -> "No communities found".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(texts(results(home)).isEmpty());
        home.findViewById(R.id.btnPeople).performClick();
        waitFor("the message", () -> "No people found".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void failedSearchIsNotPostedAgain() throws Exception {
        MainActivity home = home();
        // Clearing every server session makes the logged-in user's requests fail, so both searches
        // below fail.
        server.state().sessions.clear();
        openSearch(home);
        search(home, "jazz");
        ListView list = results(home);
        // the loading row goes once the failed reply is handled: the search is not posted again
        waitFor("the search to end", () -> list.getAdapter().getCount() == 0);
        home.findViewById(R.id.btnPeople).performClick();
        waitFor("the people search to end", () -> list.getAdapter().getCount() == 0);
    }

    // ---- J27-J33: Discover ----

    @Test
    public void openDiscoverShowsFeaturedLoopAndEditorsPicks() throws Exception {
        MainActivity home = home();
        DiscoverCommunities discover = discover(home).get();
        // On a first visit the feature slot and the list show the editors' picks; a loop the user
        // already follows, Jazz Corner, is not among them.
        assertEquals("Code Club", ((TextView) discover.findViewById(R.id.feature_name)).getText().toString());
        ListView list = discoverList(discover);
        waitFor("the rows", () -> texts(list).contains("Weekend Hikers"));
        assertTrue(texts(list).contains("Code Club"));
        assertFalse(texts(list).contains("Jazz Corner"));
    }

    @Test
    public void laterVisitsShowRecentlyAdded() throws Exception {
        MainActivity home = home();
        ActivityController<DiscoverCommunities> first = discover(home);
        first.get().findViewById(R.id.close).performClick();
        // The first visit is closed and handed back to home, so the second visit counts as a later
        // one and lists recently added loops instead.
        first.pause().stop().destroy();
        backHome(home, first.get());

        DiscoverCommunities discover = discover(home).get();
        ListView list = discoverList(discover);
        waitFor("recently added", () -> texts(list).contains("Sketch Night"));
        assertTrue(texts(list).contains("Jazz Corner"));
    }

    @Test
    public void changeCategory() throws Exception {
        MainActivity home = home();
        DiscoverCommunities discover = discover(home).get();
        // withText finds the tab's view by its label inside the strip, and clicking it loads that
        // category.
        withText(discover.findViewById(R.id.tabindicator), "Music & Entertainment").performClick();
        ListView list = discoverList(discover);
        waitFor("music", () -> texts(list).contains("Jazz Corner"));
        assertFalse(texts(list).contains("Weekend Hikers"));
        assertFalse(texts(list).contains("Code Club"));
    }

    @Test
    public void changeCategoryByDraggingTheTabs() throws Exception {
        MainActivity home = home();
        DiscoverCommunities discover = discover(home).get();
        View strip = discover.findViewById(R.id.tabindicator);
        long t = SystemClock.uptimeMillis();
        // The drag runs from x = 200 to x = 100 in steps of 10, each move 10 ms after the last (x
        // = 190 at t + 110 down to x = 100 at t + 200), then lifts at t + 400.
        strip.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 20, 0));
        for (int x = 190; x >= 100; x -= 10) {
            strip.dispatchTouchEvent(MotionEvent.obtain(t, t + 300 - x, MotionEvent.ACTION_MOVE, x, 20, 0));
        }
        strip.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, 100, 20, 0));
        // the tab left under the middle ("Art & Design") is taken once the strip stops moving
        ListView list = discoverList(discover);
        waitFor("art and design", () -> {
            // Each check advances the main looper by 100 ms so the strip can settle and its
            // delayed tab choice can run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return texts(list).contains("Sketch Night");
        });
        assertFalse(texts(list).contains("Code Club"));
        TextView tab = (TextView) withText(strip, "Art & Design");
        // The chosen tab's label takes the selector color, showing that the drag also moved the
        // selection.
        assertEquals(discover.getResources().getColor(R.color.text_createloop_selector_color), tab.getCurrentTextColor());
    }

    @Test
    public void loadMoreLoops() throws Exception {
        addLoops(12, "Walk", 39);
        MainActivity home = home();
        DiscoverCommunities discover = discover(home).get();
        withText(discover.findViewById(R.id.tabindicator), "Outdoor & Recreation").performClick();
        ListView list = discoverList(discover);
        waitFor("the first page", () -> texts(list).contains("Walk 0"));
        // One blank feature row plus a first page of ten loops.
        assertEquals(1 + 10, loopRows(list));
        // Selecting the last position brings the list's end into view, which requests the next
        // page.
        list.setSelection(list.getAdapter().getCount() - 1);
        // One blank row plus the thirteen loops of this category: the twelve added walks and one
        // other loop.
        waitFor("the second page", () -> loopRows(list) == 1 + 13);
        list.setSelection(13);
        waitFor("the last rows", () -> texts(list).contains("Weekend Hikers"));
    }

    @Test
    public void pullToRefresh() throws Exception {
        MainActivity home = home();
        DiscoverCommunities discover = discover(home).get();
        ListView list = discoverList(discover);
        waitFor("the rows", () -> texts(list).contains("Weekend Hikers"));
        // Loop 14 is made featured and most recently active only on the server, so it can only
        // appear if the pull fetches again.
        server.state().loops.get(14).featured = true;
        server.state().loops.get(14).lastActivity = State.now();
        long t = SystemClock.uptimeMillis();
        // A downward drag from y = 60 to y = 400 over 150 ms at the top of the list acts as a pull
        // to refresh.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 60, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 200, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 400, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, 400, 0));
        waitFor("the new pick", () -> texts(list).contains("Sketch Night"));
        waitFor("the new feature", () -> "Sketch Night".equals(
                ((TextView) discover.findViewById(R.id.feature_name)).getText().toString()));
    }

    @Test
    public void followAndUnfollowInTheList() throws Exception {
        MainActivity home = home();
        // Code Club is absent from the home list before the follow, so its later presence shows
        // the change was carried back.
        assertFalse(texts(home).contains("Code Club"));
        ActivityController<DiscoverCommunities> controller = discover(home);
        ListView list = discoverList(controller.get());
        MorphButton button = row(list, "Code Club").findViewById(R.id.btn_follow_unfollow);
        // START with a Follow label means the loop is not yet followed.
        assertEquals(MorphButton.MorphState.START, button.getState());
        assertTrue(texts(list).contains("Follow"));
        button.performClick();
        // Loop 12 is Code Club; the wait ends once the server lists user 1 among its followers.
        waitFor("the follow", () -> following(12, 1));
        // the first follow hides the follow/unfollow words for good
        waitFor("the row", () -> !texts(list).contains("Follow") && !texts(list).contains("Unfollow"));

        assertEquals(MorphButton.MorphState.END, button.getState());

        withText(controller.get().findViewById(R.id.tabindicator), "Music & Entertainment").performClick();
        waitFor("music", () -> texts(list).contains("Jazz Corner"));
        MorphButton jazz = row(list, "Jazz Corner").findViewById(R.id.btn_follow_unfollow);
        // Jazz Corner, loop 11, is already followed, so its button starts at END and a click
        // unfollows it.
        assertEquals(MorphButton.MorphState.END, jazz.getState());
        jazz.performClick();
        waitFor("the unfollow", () -> !following(11, 1));

        controller.get().findViewById(R.id.close).performClick();
        backHome(home, controller.get());
        // After the result is handed back, the home list shows the new follow and drops the
        // unfollowed loop.
        waitFor("the home list", () -> texts(home).contains("Code Club") && !texts(home).contains("Jazz Corner"));
    }

    @Test
    public void serverErrorWhileFollowingRevertsTheButton() throws Exception {
        MainActivity home = home();
        ListView list = discoverList(discover(home).get());
        // Anna made Weekend Hikers: the server refuses to let her leave it
        MorphButton button = row(list, "Weekend Hikers").findViewById(R.id.btn_follow_unfollow);
        assertEquals(MorphButton.MorphState.END, button.getState());
        button.performClick();
        // The button flips at once, before the server replies; the refusal then brings it back to
        // END, and the server still lists user 1 as a follower of loop 10.
        assertEquals(MorphButton.MorphState.START, button.getState());
        waitFor("the button back", () -> ((MorphButton) row(list, "Weekend Hikers")
                .findViewById(R.id.btn_follow_unfollow)).getState() == MorphButton.MorphState.END);
        assertTrue(following(10, 1));
    }

    @Test
    public void openLoopAndComeBack() throws Exception {
        MainActivity home = home();
        DiscoverCommunities discover = discover(home).get();
        ListView list = discoverList(discover);
        // Code Club is at list index 1 because position 0 is the blank feature row; the loop
        // travels as a parcelable loop_details extra with request code 5090.
        clickRow(list, "Code Club");
        ShadowActivity.IntentForResult started = shadowOf(discover).getNextStartedActivityForResult();
        assertEquals(LoopDetailsActivityNew.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(5090, started.requestCode);
        assertEquals(12L, ((Loop) started.intent.getParcelableExtra("loop_details")).id);
        assertEquals(1, started.intent.getIntExtra("listIndex", -1));

        // the loop screen reports that Anna followed it there
        Intent result = new Intent().putExtra("listIndex", 1).putExtra("followStatus", true);
        // The result names the row and its new follow state; Discover updates that row and, on
        // close, hands the same values on to home.
        shadowOf(discover).receiveResult(started.intent, Activity.RESULT_OK, result);
        waitFor("the row", () -> texts(list).contains("Unfollow") && !texts(list).contains("Follow"));

        discover.findViewById(R.id.close).performClick();
        Intent back = shadowOf(discover).getResultIntent();
        assertEquals(1, back.getIntExtra("listIndex", -1));
        assertTrue(back.getBooleanExtra("followStatus", false));
    }

    @Test
    public void openTheFeaturedLoop() throws Exception {
        MainActivity home = home();
        DiscoverCommunities discover = discover(home).get();
        // The featured loop is opened with list index -1 because it is not a list row.
        discover.findViewById(R.id.feature_image).performClick();
        ShadowActivity.IntentForResult started = shadowOf(discover).getNextStartedActivityForResult();
        assertEquals(12L, ((Loop) started.intent.getParcelableExtra("loop_details")).id);
        assertEquals(-1, started.intent.getIntExtra("listIndex", 0));
    }

    @Test
    public void closeDiscover() throws Exception {
        MainActivity home = home();
        ActivityController<DiscoverCommunities> controller = discover(home);
        controller.get().findViewById(R.id.close).performClick();
        assertTrue(controller.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
        Intent result = shadowOf(controller.get()).getResultIntent();
        assertEquals(-1, result.getIntExtra("listIndex", 0));
        // The read defaults (0 and true) are chosen so these checks fail if the extras are
        // missing: a plain close returns index -1 and no follow update.
        assertFalse(result.getBooleanExtra("updateFollowUnfollow", true));
        backHome(home, controller.get());
        waitFor("the home list", () -> texts(home).contains("Jazz Corner"));

        ActivityController<DiscoverCommunities> again = discover(home);
        // Back with the search panel closed finishes Discover instead of closing a panel.
        again.get().onBackPressed();
        assertTrue(again.get().isFinishing());
    }

    /** The rows of the Discover list's adapter (the blank feature row first), without footers. */
    private static int loopRows(ListView list) {
        // The list wraps its adapter when it has footers such as the loading row; unwrapping
        // leaves them out, so ten loops plus the blank row count as 11.
        ListAdapter adapter = list.getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        return adapter.getCount();
    }
}
