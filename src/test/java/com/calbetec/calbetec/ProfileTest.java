/*
 * Robolectric tests that drive the profile, bio and settings screens against a fake HTTP server
 * whose in-memory State they seed beforehand and inspect afterwards. Each test first logs in
 * through the inherited login so that a session exists, then builds an activity from an Intent
 * carrying the extras the app's own launchers pass. Because server replies arrive asynchronously,
 * the tests poll with waitFor before asserting on views, server state, started intents or result
 * intents. A child screen's answer is faked by handing the intent from nextStarted back through
 * shadowOf(...).receiveResult. Holding the server object's monitor lets a test act on the screen
 * before the server's reply is applied.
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
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.calbetec.calbetec.connection.JSONResponse;
import com.calbetec.calbetec.connection.PostRequest;
import com.calbetec.calbetec.controllers.ApplicationManager;
import com.calbetec.calbetec.controllers.CameraActivity2;
import com.calbetec.calbetec.controllers.MainActivity;
import com.calbetec.calbetec.controllers.MyFriends;
import com.calbetec.calbetec.controllers.PhotoCategories;
import com.calbetec.calbetec.controllers.PickPhotoActivity;
import com.calbetec.calbetec.controllers.loop.LoopDiscussActivity;
import com.calbetec.calbetec.controllers.loop.LoopWebBrowserActivity;
import com.calbetec.calbetec.controllers.profile.UserBio;
import com.calbetec.calbetec.controllers.profile.UserConversationActivity;
import com.calbetec.calbetec.controllers.profile.UserFollowingActivity;
import com.calbetec.calbetec.controllers.profile.UserMessagesActivity;
import com.calbetec.calbetec.controllers.profile.UserNotificationsActivity;
import com.calbetec.calbetec.controllers.profile.UserProfile;
import com.calbetec.calbetec.controllers.profile.UserSettings;
import com.calbetec.calbetec.helpers.SharedPreferencesManager;
import com.calbetec.calbetec.utils.Constants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import server.FakeServer;
import server.State;

/**
 * Profile, bio and settings (issue 10, jobs J34-J61): UserProfile, UserBio with
 * ChangeProfileFieldDialog, UserSettings with CheckBoxPreference, against the server replacement.
 */
public class ProfileTest extends AppTest {

    // ---- the profile (J34-J50) ----

    @Test
    public void viewMyProfile() throws Exception {
        // Logging in as user 1 and opening profile 1 makes this the viewer's own profile. That is
        // why the action reads Notifications, the settings button shows and the flag item is
        // hidden.
        login("anna@example.com", "anna123");
        UserProfile p = openProfile(1);
        assertEquals("Anna Berg", text(p, R.id.lblFriendName));
        assertEquals("San Francisco", text(p, R.id.txtUserLocation));
        assertEquals("anna.example.org", text(p, R.id.txtUserSite));
        assertEquals("Hiker and amateur photographer.", text(p, R.id.txtUserBioText));
        State.User anna = server.state().users.get(1);
        // The expected counters are computed from the server seed rather than written as literals,
        // so they stay correct if the seed changes.
        assertEquals(String.valueOf(anna.friends.size()), text(p, R.id.friends_circle_counter));
        // Counts the loops whose followers map has user 1 as a key, which is the number the
        // communities counter must show.
        assertEquals(String.valueOf(State.where(server.state().loops.values(), l -> l.followers.containsKey(1)).size()),
                text(p, R.id.communities_circle_counter));
        assertEquals(getString(R.string.text_notifications), text(p, R.id.profile_action));
        assertEquals(View.VISIBLE, p.findViewById(R.id.fab_settings).getVisibility());
        assertFalse(menuItem(p, R.id.action_flag).isVisible());
    }

    /**
     * Another user's profile seen by a non-admin: the flag item appears, but suspending is
     * reserved for admins, as anAdminSuspendsAUser confirms.
     */
    @Test
    public void viewAnotherUsersProfile() throws Exception {
        login("dan@example.com", "dan123");
        UserProfile p = openProfile(271);
        assertEquals("Ada Admin", text(p, R.id.lblFriendName));
        assertEquals(View.VISIBLE, p.findViewById(R.id.admin_badge).getVisibility());
        // Only the prefix is compared because the generated bio ends with a formatted join date.
        assertTrue(text(p, R.id.txtUserBioText).startsWith("Hi, I am Ada Admin and I joined CalbeTec on "));
        assertEquals(getString(R.string.text_add_friend), text(p, R.id.profile_action));
        // For someone else's profile the location view is gone and the edit button is hidden.
        assertEquals(View.GONE, p.findViewById(R.id.txtUserLocation).getVisibility());
        assertEquals(View.GONE, p.findViewById(R.id.fab_edit).getVisibility());
        assertTrue(menuItem(p, R.id.action_flag).isVisible());
        assertFalse(menuItem(p, R.id.action_suspend_user).isVisible());
    }

    @Test
    public void myProfileShowsNotificationAndMessageBadges() throws Exception {
        // Badge counts come from requests made after the profile loads, so they are polled rather
        // than read straight away.
        login("anna@example.com", "anna123");
        UserProfile p = openProfile(1);
        // anna's seed: 4 notifications not yet seen, 2 conversations with unread messages
        waitFor("badges", () -> texts(badgeOf(p, R.id.profile_action)).equals(java.util.List.of("4"))
                && texts(badgeOf(p, R.id.messages)).equals(java.util.List.of("2")));
    }

    /** The badge beside a view (BadgeView puts both in one frame). */
    private static View badgeOf(Activity a, int target) {
        // Relies on the badge being the second child of the target's parent. If the badge is not
        // placed there, this returns another view or null.
        return ((android.view.ViewGroup) a.findViewById(target).getParent()).getChildAt(1);
    }

    @Test
    public void changeMyProfilePictureWithTheCamera() throws Exception {
        // The camera permission is granted before the tap, so picking Camera opens the camera
        // screen directly rather than a permission request.
        login("anna@example.com", "anna123");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        ImageView navPicture = home.get().findViewById(R.id.imgNavProfilePic);
        // The test treats the hidden main-content layout as the sign that the home screen has
        // finished loading and the navigation picture is in place.
        waitFor("the home screen", () -> home.get().findViewById(R.id.layoutMainContent).getVisibility() == View.GONE);
        // the badge's frame took the id of the picture's layout: the tap reaches the layout inside
        ((android.view.ViewGroup) home.get().findViewById(R.id.profilePicLayout)).getChildAt(0).performClick();
        // This intent is kept so the profile's result can be delivered to home later, as the real
        // return would.
        Intent open = nextStarted(home.get());
        UserProfile p = showProfile(open);
        // The photo count before the upload; the same screen must show one more after it.
        int photos = Integer.parseInt(text(p, R.id.photos_circle_counter));

        p.findViewById(R.id.imgUserProfile).performClick();
        // Index 0 of the picture dialog's list is the camera option; index 1, used in the gallery
        // test, is the gallery.
        chooseItem(0); // Camera
        Intent camera = nextStarted(p);
        assertEquals(CameraActivity2.class.getName(), camera.getComponent().getClassName());
        assertEquals("CAMERA_PROFILE", camera.getStringExtra("CAMERA_VIEW_TYPE"));
        // what the camera screen leaves: the picture file, and its bitmap under "photo_taken"
        Bitmap taken = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        taken.eraseColor(0xff3366cc);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "taken.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            taken.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ApplicationManager.getInstance().getLruImageCache().putBitmap("photo_taken", taken);
        shadowOf(p).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("FILE_PICTURE_KEY", file.getPath()));
        ImageView picture = p.findViewById(R.id.imgUserProfile);
        // A drawable 40 pixels wide shows that the cached bitmap is displayed immediately, before
        // the upload completes.
        waitFor("the picture shown at once", () -> picture.getDrawable().getIntrinsicWidth() == 40);

        State.User anna = server.state().users.get(1);
        // The seeded picture path is "profile/1.jpg"; the server replaces it once the upload is
        // stored.
        waitFor("the upload", () -> !anna.picUrl.equals("profile/1.jpg"));
        // The app stores the full URL, which is the static host plus the server's relative path.
        String url = "http://static.app.example/" + anna.picUrl;
        waitFor("the stored picture url", () -> url.equals(SharedPreferencesManager.getProfilePictureUrl(p)));
        // After the upload the "photo_taken" entry is removed from the image cache.
        waitFor("the picture kept", () -> ApplicationManager.getInstance().getLruImageCache().getBitmap("photo_taken") == null);
        assertEquals(String.valueOf(photos + 1), text(p, R.id.photos_circle_counter));
        // Downloads the stored picture and compares it byte for byte with the uploaded file, so
        // any re-encoding on the way fails the test.
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(java.util.Arrays.equals(Files.readAllBytes(file.toPath()), readAll(in)));
        }

        // back home: the navigation bar shows the new picture
        p.onBackPressed();
        shadowOf(home.get()).receiveResult(open, Activity.RESULT_OK, shadowOf(p).getResultIntent());
        home.pause().resume();
        // the tag names the picture shown: the new one, from the file the profile kept
        assertEquals(anna.picUrl.replace(".jpg", "").replace("/", ""), navPicture.getTag());
    }

    @Test
    public void changeMyProfilePictureFromTheGalleryAsksForStorageFirst() throws Exception {
        login("anna@example.com", "anna123");
        UserProfile p = openProfile(1);
        p.findViewById(R.id.imgUserProfile).performClick();
        chooseItem(1); // Gallery
        // Choosing Gallery without storage permission issues a permission request with code 145
        // and does not open the picker yet.
        assertEquals(145, shadowOf(p).getLastRequestedPermission().requestCode);
        // This consumes the system permission screen from the started-activity queue, so the next
        // nextStarted returns the picker.
        nextStarted(p); // the system's permission screen
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Grant result 0 is PackageManager.PERMISSION_GRANTED, so the profile goes on to open the
        // picker.
        p.onRequestPermissionsResult(145, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{0});
        Intent pick = nextStarted(p);
        assertEquals(PickPhotoActivity.class.getName(), pick.getComponent().getClassName());
        shadowOf(p).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("FILE_PICTURE_KEY", "/sdcard/p.jpg"));
        // Once a photo is picked, the profile starts a crop step with action 3110 and the picked
        // path.
        Intent crop = nextStarted(p);
        assertEquals(3110, crop.getIntExtra("CHOOSE_PHOTO_ACTION", 0));
        assertEquals("/sdcard/p.jpg", crop.getStringExtra("IMAGE_FILE_PATH"));
    }

    @Test
    public void openTheDiscussionOfAProfilePhoto() throws Exception {
        login("anna@example.com", "anna123");
        // the seeded profile picture is a photo of Ben's, liked by Cara
        server.state().posts.get(server.state().users.get(2).picId).likes.add(3);
        UserProfile p = openProfile(2);
        p.findViewById(R.id.imgUserProfile).performClick();
        Intent i = nextStarted(p);
        assertEquals(LoopDiscussActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(server.state().users.get(2).picId, i.getLongExtra("PHOTO_ID", 0));
        assertEquals(3, i.getIntExtra("COMMENT_TYPE", 0));
        LoopDiscussActivity d = Robolectric.buildActivity(LoopDiscussActivity.class, i).setup().get();
        waitFor("the photo", () -> "1".equals(text(d, R.id.discussLikes)));
    }

    @Test
    public void deletingMyProfilePhotoClearsThePicture() throws Exception {
        // Uploads a fresh photo as user 1's picture, so that deleting it leaves the profile with
        // no picture.
        uploadProfilePhoto("anna@example.com", "anna123");
        UserProfile p = openProfile(1);
        // Opens the photo list; the result below stands in for its answer after the profile photo
        // was deleted there.
        int photos = Integer.parseInt(text(p, R.id.photos_circle_counter));
        p.findViewById(R.id.photos_circle_counter_text).performClick();
        Intent i = nextStarted(p);
        // PhotoCategories' result once the photo opened from it was deleted there
        shadowOf(p).receiveResult(i, Activity.RESULT_OK, new Intent().putExtra("photos", photos - 1)
                .putExtra("lastPhotoUrlDeleted", server.state().users.get(1).picUrl));
        assertNull(((ImageView) p.findViewById(R.id.imgUserProfile)).getDrawable());
        assertEquals(View.VISIBLE, p.findViewById(R.id.user_profile_edit_photo).getVisibility());
        assertEquals(String.valueOf(photos - 1), text(p, R.id.photos_circle_counter));
    }

    @Test
    public void countersInThousandsFollowAnUploadAndTheReturnsFromTheLists() throws Exception {
        login("anna@example.com", "anna123");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        State st = server.state();
        // Adds 1000 photos by user 1 and 1000 loops user 1 follows. On top of the seed, both
        // counts exceed 1000, so both counters show the abbreviated "1k+".
        for (int k = 0; k < 1000; k++) {
            State.Post photo = new State.Post();
            // newId gives each post and loop its own key, so none of the 2000 entries overwrite
            // one another.
            photo.id = st.newId();
            photo.kind = "photo";
            photo.userId = 1;
            photo.loopId = 10;
            photo.path = "photos/103.jpg";
            st.posts.put(photo.id, photo);
            State.Loop loop = new State.Loop();
            loop.id = st.newId();
            loop.name = "Loop " + k;
            loop.picture = "events/10.jpg";
            loop.creatorId = 2;
            loop.followers.put(1, State.now());
            st.loops.put(loop.id, loop);
        }
        UserProfile p = openProfile(1);
        assertEquals("1k+", text(p, R.id.photos_circle_counter));
        assertEquals("1k+", text(p, R.id.communities_circle_counter));

        p.findViewById(R.id.imgUserProfile).performClick();
        chooseItem(0); // Camera
        Intent camera = nextStarted(p);
        Bitmap taken = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "taken.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            taken.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ApplicationManager.getInstance().getLruImageCache().putBitmap("photo_taken", taken);
        shadowOf(p).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("FILE_PICTURE_KEY", file.getPath()));
        State.User anna = st.users.get(1);
        waitFor("the upload", () -> !anna.picUrl.equals("profile/1.jpg"));
        waitFor("the stored picture url", () -> ("http://static.app.example/" + anna.picUrl)
                .equals(SharedPreferencesManager.getProfilePictureUrl(p)));
        // After one more upload the count is still above the threshold, so the counter keeps its
        // "1k+" form.
        assertEquals("1k+", text(p, R.id.photos_circle_counter));

        p.findViewById(R.id.photos_circle_counter_text).performClick();
        Intent photos = nextStarted(p);
        // Returning from the photo list with a count of 999 replaces the counter with the exact
        // number, which shows that values below the threshold are written out in full.
        shadowOf(p).receiveResult(photos, Activity.RESULT_OK, new Intent().putExtra("photos", 999)
                .putExtra("lastPhotoUrlDeleted", "photos/103.jpg"));
        assertEquals("999", text(p, R.id.photos_circle_counter));

        p.findViewById(R.id.user_communties_box_text).performClick();
        Intent following = nextStarted(p);
        // The followed-loops screen reports its own count, 998, which the profile shows unchanged.
        shadowOf(p).receiveResult(following, Activity.RESULT_OK, new Intent().putExtra("following_loops_counter", 998));
        assertEquals("998", text(p, R.id.communities_circle_counter));
    }

    @Test
    public void aProfileTurnedWhileItLoadsKeepsTheName() throws Exception {
        login("anna@example.com", "anna123");
        // as Helper.goToProfile opens it from a post
        ActivityController<UserProfile> c = Robolectric.buildActivity(UserProfile.class,
                new Intent(RuntimeEnvironment.getApplication(), UserProfile.class).putExtra("USER_ID", 2L)
                        .putExtra("profile_picture_url", "profile/2.jpg").putExtra("profile_username", "Ben Carter"));
        // The asserts run while the server's monitor is held. The name must therefore come from
        // the profile_username extra, and it must survive recreate.
        synchronized (server) {
            c.setup();
            assertEquals("Ben Carter", text(c.get(), R.id.lblFriendName));
            c.recreate();
            assertEquals("Ben Carter", text(c.get(), R.id.lblFriendName));
        }
    }

    @Test
    public void openMyNotifications() throws Exception {
        login("anna@example.com", "anna123");
        UserProfile p = openProfile(1);
        p.findViewById(R.id.profile_action).performClick();
        Intent i = nextStarted(p);
        assertEquals(UserNotificationsActivity.class.getName(), i.getComponent().getClassName());
        // a friendship accepted there: the profile is fetched again
        server.state().makeFriends(server.state().users.get(1), server.state().users.get(4));
        shadowOf(p).receiveResult(i, Activity.RESULT_OK, new Intent().putExtra("added_friend", true));
        waitFor("the new friends counter", () -> "3".equals(text(p, R.id.friends_circle_counter)));
    }

    @Test
    public void sendAFriendRequestSeenByTheOtherUser() throws Exception {
        // User 2 sends the request; the server records it in user 4's requestsFrom under the
        // sender's id 2.
        login("ben@example.com", "ben123");
        UserProfile p = openProfile(4);
        p.findViewById(R.id.profile_action).performClick();
        waitFor("pending", () -> getString(R.string.text_pending_approval).equals(text(p, R.id.profile_action)));
        assertTrue(server.state().users.get(4).requestsFrom.containsKey(2));

        // Logging in again switches the session to user 4, who sees the pending request from user
        // 2 as Confirm.
        login("dan@example.com", "dan123");
        UserProfile d = openProfile(2);
        assertEquals(getString(R.string.text_confirm_friend), text(d, R.id.profile_action));
        d.findViewById(R.id.profile_action).performClick();
        waitFor("friends", () -> getString(R.string.text_unfriend).equals(text(d, R.id.profile_action)));
        assertTrue(server.state().users.get(2).friends.contains(4));
        d.onBackPressed();
        // Confirming a friend makes the profile report added_friend in its result. A false default
        // means a missing extra fails the test.
        assertTrue(shadowOf(d).getResultIntent().getBooleanExtra("added_friend", false));
    }

    @Test
    public void unfriend() throws Exception {
        login("anna@example.com", "anna123");
        UserProfile p = openProfile(2);
        assertEquals(getString(R.string.text_unfriend), text(p, R.id.profile_action));
        p.findViewById(R.id.profile_action).performClick();
        waitFor("add friend", () -> getString(R.string.text_add_friend).equals(text(p, R.id.profile_action)));
        assertFalse(server.state().users.get(1).friends.contains(2));
        // Two seeded friends minus the one removed leaves "1".
        assertEquals("1", text(p, R.id.friends_circle_counter));
    }

    @Test
    public void openAUsersFriends() throws Exception {
        login("anna@example.com", "anna123");
        UserProfile p = openProfile(2);
        p.findViewById(R.id.friends_circle_counter_text).performClick();
        Intent i = nextStarted(p);
        assertEquals(MyFriends.class.getName(), i.getComponent().getClassName());
        assertEquals(2L, i.getLongExtra("USER_ID", 0));
    }

    @Test
    public void openAUsersFollowedLoops() throws Exception {
        login("anna@example.com", "anna123");
        UserProfile p = openProfile(271);
        p.findViewById(R.id.user_communties_box_text).performClick();
        Intent i = nextStarted(p);
        assertEquals(UserFollowingActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(271L, i.getLongExtra("USER_ID", 0));
        assertEquals(2, i.getIntExtra("userRole", 0));
    }

    @Test
    public void openMyPhotos() throws Exception {
        login("anna@example.com", "anna123");
        UserProfile p = openProfile(1);
        p.findViewById(R.id.photos_circle_counter_text).performClick();
        Intent i = nextStarted(p);
        assertEquals(PhotoCategories.class.getName(), i.getComponent().getClassName());
        assertEquals(1L, i.getLongExtra("USER_ID", 0));
    }

    @Test
    public void messagesFromAProfile() throws Exception {
        login("anna@example.com", "anna123");
        UserProfile own = openProfile(1);
        // Each case sends Messages somewhere different: the own profile opens the conversation
        // list, a friend's opens a chat addressed by first name, and a non-friend's starts
        // nothing.
        own.findViewById(R.id.messages).performClick();
        assertEquals(UserConversationActivity.class.getName(), nextStarted(own).getComponent().getClassName());

        UserProfile friend = openProfile(2);
        friend.findViewById(R.id.messages).performClick();
        Intent chat = nextStarted(friend);
        assertEquals(UserMessagesActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(2L, chat.getLongExtra("USER_ID", 0));
        assertEquals("Ben", chat.getStringExtra("Friend_Name"));

        UserProfile stranger = openProfile(271);
        stranger.findViewById(R.id.messages).performClick();
        assertNull(nextStarted(stranger));
    }

    @Test
    public void editMyBioFromTheProfile() throws Exception {
        login("anna@example.com", "anna123");
        UserProfile p = openProfile(1);
        p.findViewById(R.id.txtUserLocation).performClick();
        Intent i = nextStarted(p);
        assertEquals(UserBio.class.getName(), i.getComponent().getClassName());
        assertEquals("San Francisco", i.getStringExtra("profile_location"));
        assertEquals("Hiker and amateur photographer.", i.getStringExtra("profile_bio"));
        // The result copies the original intent with only the location changed, which is the shape
        // UserBio sends back.
        shadowOf(p).receiveResult(i, Activity.RESULT_OK, new Intent(i).putExtra("profile_location", "Oakland"));
        assertEquals("Oakland", text(p, R.id.txtUserLocation));
    }

    @Test
    public void openAUsersWebsite() throws Exception {
        login("ben@example.com", "ben123");
        UserProfile p = openProfile(1);
        p.findViewById(R.id.txtUserSite).performClick();
        Intent i = nextStarted(p);
        assertEquals(LoopWebBrowserActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("anna.example.org", i.getStringExtra("post_link_url"));
        assertEquals(-1, i.getIntExtra("post_link_id", 0));
    }

    @Test
    public void openSettingsAndComeBack() throws Exception {
        login("cara@example.com", "cara123");
        UserProfile p = openProfile(3);
        // the settings the profile fetched after the profile itself have come
        java.util.concurrent.CountDownLatch fetched = new java.util.concurrent.CountDownLatch(1);
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(fetched::countDown);
        waitFor("the settings", () -> fetched.getCount() == 0);
        // Runs the main-thread work those background tasks posted, so the profile holds the
        // fetched settings before the button is tapped.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        p.findViewById(R.id.fab_settings).performClick();
        Intent i = nextStarted(p);
        assertEquals(UserSettings.class.getName(), i.getComponent().getClassName());
        assertEquals("cara@example.com", i.getStringExtra("SETTINGS_EMAIL"));
        // Each default is the opposite of the expected value, so an absent extra fails the check.
        assertFalse(i.getBooleanExtra("SETTINGS_EMAIL_NEWSLETTERS", true));
        assertTrue(i.getBooleanExtra("SETTINGS_PUSH_FRIENDS", false));
        shadowOf(p).receiveResult(i, Activity.RESULT_OK, new Intent(i).putExtra("SETTINGS_EMAIL", "c@example.com"));
        // The email returned by the settings screen is written to shared preferences by the
        // profile.
        assertEquals("c@example.com", SharedPreferencesManager.getEmail(p));
    }

    @Test
    public void flagAUser() throws Exception {
        login("anna@example.com", "anna123");
        UserProfile p = openProfile(4);
        // The menu item is passed straight to onOptionsItemSelected, and the confirmation dialog
        // it shows is then accepted.
        p.onOptionsItemSelected(menuItem(p, R.id.action_flag));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitFor("the flag", () -> getString(R.string.text_flag_submitted).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, server.state().flags.size());
        assertEquals(4, server.state().flags.get(0).getInt("userId"));
        // The server keeps one flag entry, which names the flagged user 4 and the "profile"
        // description.
        assertEquals("profile", server.state().flags.get(0).getString("description"));
    }

    @Test
    public void anAdminSuspendsAUser() throws Exception {
        login("anna@example.com", "anna123");
        // A non-admin does not see the suspend item; the admin login that follows does.
        assertFalse(menuItem(openProfile(4), R.id.action_suspend_user).isVisible());

        login("admin@example.com", "admin123");
        UserProfile p = openProfile(4);
        assertTrue(menuItem(p, R.id.action_suspend_user).isVisible());
        p.onOptionsItemSelected(menuItem(p, R.id.action_suspend_user));
        waitFor("the suspension", () -> getString(R.string.text_user_suspended).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(server.state().users.get(4).active);
    }

    @Test
    public void leaveTheProfile() throws Exception {
        login("anna@example.com", "anna123");
        UserProfile p = openProfile(1);
        // The badges must have arrived before leaving, because their count goes into the result
        // intent.
        waitFor("badges", () -> texts(badgeOf(p, R.id.profile_action)).equals(java.util.List.of("4")));
        p.onBackPressed();
        assertTrue(p.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
        Intent result = shadowOf(p).getResultIntent();
        assertEquals(4, result.getIntExtra("llNotifications", 0));
        // No picture was changed, so changed_profile_picture is false. The true default catches a
        // missing extra.
        assertFalse(result.getBooleanExtra("changed_profile_picture", true));
    }

    // ---- the bio (J51, J52) ----

    @Test
    public void editOneProfileField() throws Exception {
        login("anna@example.com", "anna123");
        UserBio b = openBio();
        b.findViewById(R.id.bio_first_name_field).performClick();
        DialogFragment d = typeInDialog(b, R.id.generic_field, "Annie");
        // The dialog leaves the fragment manager only once the server's answer has been handled,
        // so isAdded turning false marks the end of the update.
        waitFor("the update", () -> !d.isAdded());
        assertEquals("Annie", server.state().users.get(1).firstname);
        assertEquals("Annie", text(b, R.id.bio_first_name_field));
        assertTrue(texts(b).contains("Profile updated"));
        // Reopening the profile shows the changed first name joined to the unchanged last name.
        assertEquals("Annie Berg", text(openProfile(1), R.id.lblFriendName));
    }

    @Test
    public void aFieldSavedWhileTheScreenTurns() throws Exception {
        login("anna@example.com", "anna123");
        // Builds a separate controller from openBio's intent, because recreate needs the
        // controller and openBio returns only the activity.
        ActivityController<UserBio> c = Robolectric.buildActivity(UserBio.class, openBio().getIntent()).setup();
        UserBio b = c.get();
        b.findViewById(R.id.bio_first_name_field).performClick();
        // Typing and recreating both happen while the server's monitor is held, so the screen is
        // recreated before the update's reply is handled.
        synchronized (server) {
            typeInDialog(b, R.id.generic_field, "Annie");
            c.recreate();
        }
        // The check is made on the instance held before recreation.
        waitFor("the update", () -> texts(b).contains("Profile updated"));
        assertEquals("Annie", server.state().users.get(1).firstname);
    }

    @Test
    public void leaveTheBioWithTheSavedFields() throws Exception {
        login("anna@example.com", "anna123");
        UserBio b = openBio();
        b.findViewById(R.id.bio_webpage_field).performClick();
        DialogFragment d = typeInDialog(b, R.id.generic_field, "https://anna.example.com/me");
        waitFor("the update", () -> !d.isAdded());
        assertEquals("anna.example.com/me", server.state().users.get(1).website);
        b.onBackPressed();
        Intent result = shadowOf(b).getResultIntent();
        assertEquals("anna.example.com/me", result.getStringExtra("profile_website"));
        // Unedited fields are returned too, carrying the values they arrived with.
        assertEquals("Anna", result.getStringExtra("profile_first_name"));
        assertEquals("Hiker and amateur photographer.", result.getStringExtra("profile_bio"));
    }

    @Test
    public void aFieldTheServerRefusedIsNotKept() throws Exception {
        login("anna@example.com", "anna123");
        UserBio b = openBio();
        server.state().sessions.clear(); // the session is gone on the server: the update fails
        b.findViewById(R.id.bio_location_field).performClick();
        DialogFragment d = typeInDialog(b, R.id.generic_field, "Oakland");
        waitFor("the failure", () -> !d.isAdded());
        // A failed update changes neither the server, the field shown nor the result extra.
        assertEquals("San Francisco", server.state().users.get(1).location);
        assertEquals("San Francisco", text(b, R.id.bio_location_field));
        b.onBackPressed();
        assertEquals("San Francisco", shadowOf(b).getResultIntent().getStringExtra("profile_location"));
    }

    @Test
    public void anEmptyNameIsRefusedInTheDialog() throws Exception {
        login("anna@example.com", "anna123");
        UserBio b = openBio();
        b.findViewById(R.id.bio_last_name_field).performClick();
        DialogFragment d = typeInDialog(b, R.id.generic_field, "");
        // Validation runs before any request: the dialog stays open with the error on its wrapper,
        // and the server value is untouched.
        assertTrue(d.isAdded());
        assertEquals(getString(R.string.err_must_specify_lastname), error(d, R.id.genericFieldWrapper));
        assertEquals("Berg", server.state().users.get(1).lastname);
    }

    @Test
    public void anInvalidWebsiteIsRefusedInTheDialog() throws Exception {
        login("anna@example.com", "anna123");
        UserBio b = openBio();
        b.findViewById(R.id.bio_webpage_field).performClick();
        DialogFragment d = typeInDialog(b, R.id.generic_field, "http://www.");
        assertTrue(d.isAdded());
        assertEquals(getString(R.string.err_must_specify_valid_webpage), error(d, R.id.genericFieldWrapper));
        assertEquals("anna.example.org", server.state().users.get(1).website);
    }

    // ---- the settings (J53-J61) ----

    @Test
    public void seeSettingsFetchedFromTheServer() throws Exception {
        login("cara@example.com", "cara123");
        // An empty email makes the screen fetch its settings, even though openSettings sets every
        // flag extra to true.
        UserSettings s = openSettings("");
        waitFor("the settings", () -> isChecked(s, R.id.pushSettings_friendNotifications));
        // Newsletter mails are off in user 3's seed. Seeing this switch off, although its extra
        // said true, shows the fetched values replaced the extras.
        assertFalse(isChecked(s, R.id.mailingSettings_newsletterMails));
        assertTrue(isChecked(s, R.id.mailingSettings_notificationsMails));
        assertTrue(texts(s).contains("Friend Requests"));
        // opened with no extras at all, it fetches them too
        UserSettings bare = Robolectric.buildActivity(UserSettings.class,
                new Intent(RuntimeEnvironment.getApplication(), UserSettings.class)).setup().get();
        waitFor("the settings", () -> isChecked(bare, R.id.pushSettings_friendNotifications));
    }

    @Test
    public void toggleAMailSetting() throws Exception {
        login("anna@example.com", "anna123");
        UserSettings s = openSettings("anna@example.com");
        switchOf(s, R.id.mailingSettings_newsletterMails).performClick();
        // Server settings are kept in a map keyed as group.name, for example
        // "mailingSettings.newsletterMails".
        waitFor("the setting", () -> !server.state().users.get(1).settings.get("mailingSettings.newsletterMails"));
        // The toggle shows a progress dialog that is dismissed when the reply arrives.
        waitFor("the spinner gone", () -> !ShadowDialog.getLatestDialog().isShowing());
        s.onBackPressed();
        assertFalse(shadowOf(s).getResultIntent().getBooleanExtra("SETTINGS_EMAIL_NEWSLETTERS", true));
    }

    @Test
    public void aSettingTheServerRefusedIsSwitchedBack() throws Exception {
        login("anna@example.com", "anna123");
        UserSettings s = openSettings("anna@example.com");
        // With the session gone the server refuses the change. The switch must return to checked
        // and the stored value must stay true.
        server.state().sessions.clear();
        switchOf(s, R.id.pushSettings_upvoteNotifications).performClick();
        waitFor("the switch back", () -> isChecked(s, R.id.pushSettings_upvoteNotifications));
        assertTrue(server.state().users.get(1).settings.get("pushSettings.upvoteNotifications"));
    }

    @Test
    public void changeEmail() throws Exception {
        login("anna@example.com", "anna123");
        UserSettings s = openSettings("anna@example.com");
        s.findViewById(R.id.txt_email).performClick();
        DialogFragment d = typeInDialog(s, R.id.generic_field, "anna.b@example.com");
        waitFor("the change", () -> !d.isAdded());
        assertEquals("anna.b@example.com", server.state().users.get(1).email);
        s.onBackPressed();
        assertEquals("anna.b@example.com", shadowOf(s).getResultIntent().getStringExtra("SETTINGS_EMAIL"));
    }

    @Test
    public void anEmailAlreadyTakenIsShownInTheDialog() throws Exception {
        login("anna@example.com", "anna123");
        UserSettings s = openSettings("anna@example.com");
        s.findViewById(R.id.txt_email).performClick();
        DialogFragment d = typeInDialog(s, R.id.generic_field, "ben@example.com");
        // A taken email is reported by the server, so the error appears asynchronously and the
        // dialog stays open.
        waitFor("the error", () -> getString(R.string.text_email_exists).equals(error(d, R.id.genericFieldWrapper)));
        assertTrue(d.isAdded());
        assertEquals("anna@example.com", server.state().users.get(1).email);
    }

    @Test
    public void changePasswordAndLogInAgainSilently() throws Exception {
        login("anna@example.com", "anna123");
        UserSettings s = openSettings("anna@example.com");
        s.findViewById(R.id.txt_password).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Relies on the password dialog being the first fragment attached to the settings screen.
        DialogFragment d = (DialogFragment) s.getSupportFragmentManager().getFragments().get(0);
        EditText newPassword = (EditText) d.getDialog().findViewById(R.id.password);
        newPassword.setText("anna4567");
        // the switch shows the passwords as typed, and hides them again
        d.getDialog().findViewById(R.id.show_password).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The layout's text is the displayed text after transformation. It equals the typed
        // password only while Show is on, and differs again once Show is toggled off.
        assertEquals("anna4567", newPassword.getLayout().getText().toString());
        d.getDialog().findViewById(R.id.show_password).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse("anna4567".equals(newPassword.getLayout().getText().toString()));
        ((EditText) d.getDialog().findViewById(R.id.oldpassword)).setText("anna123");
        ((AlertDialog) d.getDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // back while the change is pending leaves the dialog open until the server answers
        d.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back is sent as a full down and up pair on the dialog while the password change is still
        // pending.
        d.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(d.getDialog().isShowing());
        waitFor("the change", () -> !d.isAdded());
        assertEquals("anna4567", server.state().users.get(1).password);

        // the session expires: the start logs in again with what was stored
        server.state().sessions.clear();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("the new session", () -> !server.state().sessions.isEmpty());
        assertNotNull(sessionOf(1));
        assertNull(nextStarted(main));
    }

    @Test
    public void aWrongOldPasswordIsShownInTheDialog() throws Exception {
        login("anna@example.com", "anna123");
        UserSettings s = openSettings("anna@example.com");
        DialogFragment d = changePassword(s, "wrong12345", "anna4567");
        // A wrong old password is reported on the password wrapper, and the server keeps the old
        // password.
        waitFor("the error", () -> getString(R.string.text_password_verification_failed).equals(error(d, R.id.passwordWrapper)));
        assertEquals("anna123", server.state().users.get(1).password);
    }

    @Test
    public void aChangeThatFailsOtherwiseClosesTheDialog() throws Exception {
        login("anna@example.com", "anna123");
        UserSettings s = openSettings("anna@example.com");
        server.state().sessions.clear(); // the session expired: the server refuses the change
        s.findViewById(R.id.txt_email).performClick();
        DialogFragment d = typeInDialog(s, R.id.generic_field, "anna.b@example.com");
        waitFor("the failure", () -> !d.isAdded());
        // A refusal that is not a field error closes the dialog and shows the generic error in the
        // screen's overlay.
        assertEquals(getString(R.string.err_default), text(s, R.id.overlay_error_text));
        assertEquals("anna@example.com", server.state().users.get(1).email);

        // no network: the server cannot be reached
        int port = Integer.parseInt(server.baseUrl().replaceAll(".*:", ""));
        // With the server stopped, the request cannot connect, and the dialog must still close.
        server.stop();
        try {
            DialogFragment p = changePassword(s, "anna123", "anna4567");
            waitFor("the failure", () -> !p.isAdded());
        } finally {
            // The server is restarted on the same port in finally, so the field points at a
            // running server on the base URL already in use even if the wait fails.
            server = FakeServer.start(port);
        }
    }

    @Test
    public void logOut() throws Exception {
        // The session id is kept so the test can check that logout removed it on the server.
        String sid = login("anna@example.com", "anna123").sessionId;
        UserSettings s = openSettings("anna@example.com");
        clickText(s, "Log out");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Logout completes asynchronously, so the test waits until the start screen has been
        // launched.
        waitFor("the start", () -> shadowOf(s).peekNextStartedActivity() != null);
        Intent i = nextStarted(s);
        assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
        assertFalse(server.state().sessions.containsKey(sid));
        // After logout the stored session id is the empty string.
        assertEquals("", SharedPreferencesManager.getSessionId(s));
    }

    @Test
    public void sendFeedbackMail() throws Exception {
        login("anna@example.com", "anna123");
        UserSettings s = openSettings("anna@example.com");
        clickText(s, "Contact us");
        // The started intent is a chooser; the actual send intent is carried in its EXTRA_INTENT.
        Intent send = nextStarted(s).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Feedback", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Android version: "));
    }

    @Test
    public void suggestACommunity() throws Exception {
        login("anna@example.com", "anna123");
        UserSettings s = openSettings("anna@example.com");
        clickText(s, "Suggest a community");
        Intent send = nextStarted(s).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Suggest a Community", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void rateTheApp() throws Exception {
        login("anna@example.com", "anna123");
        UserSettings s = openSettings("anna@example.com");
        clickText(s, "Rate us");
        Intent i = nextStarted(s);
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        // The rating link is a view intent whose data ends with the app's package name.
        assertTrue(i.getDataString().endsWith(s.getPackageName()));
    }

    @Test
    public void leaveSettings() throws Exception {
        login("anna@example.com", "anna123");
        UserSettings s = openSettings("anna@example.com");
        s.onBackPressed();
        assertTrue(s.isFinishing());
        Intent result = shadowOf(s).getResultIntent();
        assertEquals("anna@example.com", result.getStringExtra("SETTINGS_EMAIL"));
        // openSettings passed every flag as true and nothing was toggled, so the result carries
        // them back as true.
        assertTrue(result.getBooleanExtra("SETTINGS_PUSH_MESSAGES", false));
        assertTrue(result.getBooleanExtra("SETTINGS_EMAIL_NOTIFICATIONS", false));
    }

    // ---- helpers ----

    /** Opens a profile as MainActivity.goToProfile (own) or Helper.goToProfile (others) does. */
    private UserProfile openProfile(long userId) {
        // Only the user id is passed; the profile fetches everything else from the server.
        return showProfile(new Intent(RuntimeEnvironment.getApplication(), UserProfile.class).putExtra("USER_ID", userId));
    }

    private UserProfile showProfile(Intent i) {
        UserProfile p;
        synchronized (server) { // as on a device, a frame passes (the menu is made) before the server replies
            // The main looper is advanced by 50 ms inside the locked block, which builds the
            // toolbar menu that menuItem later reads.
            p = Robolectric.buildActivity(UserProfile.class, i).setup().get();
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        }
        // A non-empty bio, whether the user's own or the generated text, marks the profile reply
        // as applied.
        waitFor("the profile", () -> text(p, R.id.txtUserBioText).length() > 0);
        return p;
    }

    /** UserBio as the own profile opens it (goToEditBio), with anna's seeded fields. */
    private UserBio openBio() {
        // The extras repeat user 1's seeded fields, with a registration date of 0.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), UserBio.class)
                .putExtra("profile_first_name", "Anna").putExtra("profile_last_name", "Berg")
                .putExtra("profile_location", "San Francisco").putExtra("profile_website", "anna.example.org")
                .putExtra("profile_bio", "Hiker and amateur photographer.").putExtra("profile_registrationdate", 0L);
        return Robolectric.buildActivity(UserBio.class, i).setup().get();
    }

    /** UserSettings as the profile opens it (an empty email: the screen fetches the settings). */
    private UserSettings openSettings(String email) {
        // Sets all seven flags to true, so a test sees fetched or toggled values only where they
        // differ from true.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), UserSettings.class).putExtra("SETTINGS_EMAIL", email);
        for (String k : new String[]{"SETTINGS_PUSH_MESSAGES", "SETTINGS_PUSH_COMMENTS", "SETTINGS_PUSH_FRIENDS",
                "SETTINGS_PUSH_LOOPS", "SETTINGS_PUSH_UPVOTES", "SETTINGS_EMAIL_NEWSLETTERS", "SETTINGS_EMAIL_NOTIFICATIONS"}) {
            i.putExtra(k, true);
        }
        return Robolectric.buildActivity(UserSettings.class, i).setup().get();
    }

    /** Types into the field of the open ChangeProfileFieldDialog and taps Done. */
    private DialogFragment typeInDialog(Activity a, int field, String value) {
        // Idling first commits the dialog fragment that the preceding click showed.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Takes the first attached fragment, which assumes the field dialog is the only or first
        // one.
        DialogFragment d = (DialogFragment) ((android.support.v4.app.FragmentActivity) a).getSupportFragmentManager()
                .getFragments().get(0);
        ((EditText) d.getDialog().findViewById(field)).setText(value);
        ((AlertDialog) d.getDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The dialog is returned so the caller can wait for it to leave, or check its error.
        return d;
    }

    /**
     * Opens the password dialog and fills the old password. typeInDialog then fetches the same
     * first fragment, fills the new password and taps Done.
     */
    private DialogFragment changePassword(UserSettings s, String oldPassword, String newPassword) {
        s.findViewById(R.id.txt_password).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        DialogFragment d = (DialogFragment) s.getSupportFragmentManager().getFragments().get(0);
        ((EditText) d.getDialog().findViewById(R.id.oldpassword)).setText(oldPassword);
        return typeInDialog(s, R.id.password, newPassword);
    }

    /** Makes a new photo the user's profile picture, as the profile's upload does. */
    private void uploadProfilePhoto(String email, String password) throws Exception {
        // The seed JPEG is written to a file and posted directly to the upload endpoint with a
        // fresh session, bypassing the profile screen.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "upload.jpg");
        Files.write(file.toPath(), FakeServer.SEED_JPEG);
        String sid = login(email, password).sessionId;
        assertTrue(JSONResponse.newPost(Constants.USERS_URL + "/uploadProfilePhoto",
                new PostRequest().addPostEntity("sessionId", sid).getPost(), file.getPath(), 11000).isSuccessfull());
    }

    private static android.view.MenuItem menuItem(Activity a, int id) {
        // Reads items from the toolbar's menu, so the menu must already exist.
        return ((android.support.v7.widget.Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private static String error(DialogFragment d, int wrapper) {
        CharSequence e = ((TextInputLayout) d.getDialog().findViewById(wrapper)).getError();
        // getError returns null when no error is set, and this keeps that null rather than
        // converting it.
        return e == null ? null : e.toString();
    }

    private static void chooseItem(int position) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Clicks the list row by position with no row view; the position doubles as the item id.
        dialog.getListView().performItemClick(null, position, position);
    }

    private static SwitchCompat switchOf(Activity a, int preference) {
        // Each preference row holds its switch under the id checkBox.
        return (SwitchCompat) a.findViewById(preference).findViewById(R.id.checkBox);
    }

    private static boolean isChecked(Activity a, int preference) {
        return switchOf(a, preference).isChecked();
    }

    private static void clickText(Activity a, String label) {
        // withText searches the window's view tree; the label is used as the assertion message
        // when nothing matches.
        View v = withText(a.getWindow().getDecorView(), label);
        assertNotNull(label, v);
        v.performClick();
    }

    private static String sessionOf(int userId) {
        // Scans every session for one owned by the user; the Integer is unboxed, so == compares
        // values. It returns the first match, or null if none.
        for (java.util.Map.Entry<String, Integer> e : server.state().sessions.entrySet()) {
            if (e.getValue() == userId) return e.getKey();
        }
        return null;
    }

    private static String text(Activity a, int id) {
        // The id must name a TextView in the activity; otherwise the cast or the lookup fails.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String getString(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // read returns -1 at end of stream, which stops the loop. The buffer is never empty, so a
        // 0 cannot stop it early.
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
