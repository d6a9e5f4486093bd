/*
 * Gives the app's Robolectric tests one in-process server and UI helpers: a static block starts
 * the server and points the app's HTTP traffic at it, resetServer reloads its seed before each
 * test, login signs in over real HTTP and stores the session, and waitFor, texts, withText and
 * pull drive and read the UI. The main looper is paused, so posted UI work runs only when waitFor
 * idles it.
 */
package com.calbetec.calbetec;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calbetec.calbetec.classes.User;
import com.calbetec.calbetec.connection.JSONResponse;
import com.calbetec.calbetec.connection.PostRequest;
import com.calbetec.calbetec.helpers.SharedPreferencesManager;
import com.calbetec.calbetec.utils.Constants;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.FakeServer;

/**
 * Base of the app's tests: the server replacement runs in-process (started once, its seed reloaded
 * before each test), the app's Constants and the picture hosts point at it.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTest {

    /**
     * Static, so every subclass in the JVM shares this one server.
     */
    protected static FakeServer server;

    static {
        server = FakeServer.start(0);
        // Constants reads this property once, when its class initializes, so this block must run
        // before Constants is first loaded.
        System.setProperty("calbetec.server", server.baseUrl());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", server.baseUrl().replaceAll(".*:", ""));
    }

    @Before
    public void resetServer() {
        server.reset();
    }

    /** Logs in through the server's /session/login and stores the session as LoginActivity does. */
    protected User login(String email, String password) throws Exception {
        // The form carries email, password, an empty token and platform 2; the session id and user
        // object are read from the JSON reply.
        JSONResponse response = JSONResponse.post(Constants.SESSION_URL + "/login", new PostRequest()
                .addPostEntity("email", email).addPostEntity("password", password)
                .addPostEntity("token", "").addPostEntity("platform", 2).getPost());
        assertTrue("login " + email, response.isSuccessfull());
        JSONObject user = response.getObjectResponse().getJSONObject("user");
        User loggedUser = new User();
        loggedUser.sessionId = response.getObjectResponse().getString("sessionId");
        loggedUser.id = user.getLong("id");
        loggedUser.email = email;
        loggedUser.password = password;
        loggedUser.firstName = user.optString("firstname");
        loggedUser.lastName = user.optString("lastname");
        // The server returns a relative path; this host is reached through the proxy set above.
        loggedUser.profilePicURL = "http://static.photohost.example/" + user.getString("profile_pic_url");
        SharedPreferencesManager.storeCredentials(RuntimeEnvironment.getApplication(), loggedUser);
        return loggedUser;
    }

    /** What the pull gesture of a SwipeRefreshLayout calls (the gesture's end needs a drawn frame). */
    protected static void pull(SwipeRefreshLayout layout) throws Exception {
        // getDeclaredField throws NoSuchFieldException if the layout class has no field of this
        // name.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(layout)).onRefresh();
    }

    /** Runs the main looper until the condition holds (background tasks run on real threads). */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // The condition is checked after each idle, so one already true returns after a single
        // pass; otherwise it is polled every 20 ms for up to 15 seconds.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The texts of the visible TextViews under a view. */
    protected static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    protected static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    private static void collect(View v, List<String> out) {
        // An INVISIBLE or GONE view is skipped with all its children.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }

    /** The first view under root that shows exactly this text. */
    protected static View withText(View root, String text) {
        // Unlike texts, this ignores visibility; the search is depth-first and returns the first
        // match in child order.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }
}
