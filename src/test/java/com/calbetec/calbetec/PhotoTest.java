/*
 * Robolectric tests that drive the app's photo screens end to end: the photo lists and categories,
 * the discussion and zoom screens, tagging friends on a photo, the loop and profile cameras,
 * cropping a chosen photo, and picking one from the device. Each test signs in through the base
 * class, opens screens with start, and then moves the main looper by hand with idle. A screen's
 * result goes back to the screen that opened it only through an explicit receiveResult call. The
 * static PictureCamera.scene and the camera infos given to ShadowCamera must be set before a
 * camera screen opens, because its shutter returns that scene. Checks are made both on the views
 * and on the fake server's state.
 */
package com.calbetec.calbetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calbetec.calbetec.classes.Photo;
import com.calbetec.calbetec.classes.Tag;
import com.calbetec.calbetec.controllers.CameraActivity;
import com.calbetec.calbetec.controllers.CameraActivity2;
import com.calbetec.calbetec.controllers.LoopDetailsActivityNew;
import com.calbetec.calbetec.controllers.MyFriendsToTagActivity;
import com.calbetec.calbetec.controllers.PhotoCategories;
import com.calbetec.calbetec.controllers.PhotoChooseActivity;
import com.calbetec.calbetec.controllers.PickPhotoActivity;
import com.calbetec.calbetec.controllers.loop.LoopDiscussActivity;
import com.calbetec.calbetec.controllers.loop.LoopDiscussZoomPhotoActivity;
import com.calbetec.calbetec.controllers.profile.UserProfile;
import com.calbetec.calbetec.fragments.EditSavePhotoFragment;
import com.calbetec.calbetec.utils.CameraPreview;
import com.calbetec.calbetec.views.TagsView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import server.State;

/**
 * Photos, camera and tagging (J86-J92, J96-J99). Robolectric's camera and media store are the
 * device; the camera's shutter delivers a real JPEG (Robolectric's own delivers no bytes).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PhotoTest.PictureCamera.class)
public class PhotoTest extends AppTest {

    /** The device camera: its shutter hands the JPEG of the scene in front of it. */
    @Implements(Camera.class)
    public static class PictureCamera extends ShadowCamera {
        /**
         * These are the JPEG bytes every shutter press returns, shared by all camera instances. A
         * test sets them before it presses takePhoto, and they are passed on unchanged, so a null
         * scene reaches the app as null data.
         */
        static byte[] scene;
        /**
         * Robolectric fills this with the Camera object being shadowed, so the callback receives
         * the same Camera the app opened.
         */
        @RealObject
        private Camera camera;

        /**
         * This replaces Camera.takePicture. The shutter and raw callbacks are ignored, and the
         * jpeg callback runs at once on the caller's thread, so the app gets its picture before
         * performClick returns. A null jpeg callback would throw a NullPointerException here.
         */
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            jpeg.onPictureTaken(scene, camera);
        }
    }

    // ---------- J86, J87, J88: photo lists ----------

    @Test
    public void photosOfAUserAndOfALoopByCategory() throws Exception {
        // Every test but pictureFromAnotherFolderIsReturnedByItsPath signs in first, because the
        // screens load their data from the fake server under that session.
        login("anna@example.com", "anna123");
        // A USER_ID extra alone opens the photo grid of that user; id 2 is a user other than the
        // one signed in.
        PhotoCategories ben = start(PhotoCategories.class, new Intent().putExtra("USER_ID", 2L));
        AbsListView grid = ben.findViewById(R.id.gridViewPhoto);
        waitFor("ben's photos", () -> grid.getCount() == 2); // a loop photo and his profile picture

        // An EVENT_ID without PHOTO_CAT opens the list of categories instead of a grid, which is
        // why this screen is read through scrollViewAdminEvent.
        PhotoCategories loop = start(PhotoCategories.class, new Intent().putExtra("EVENT_ID", 10L));
        ListView categories = loop.findViewById(R.id.scrollViewAdminEvent);
        // A row showing "1" appears only once the loop's data has arrived, so the category names
        // are checked after the load.
        waitFor("the categories", () -> texts(categories).contains("1"));
        assertTrue(texts(categories).containsAll(Arrays.asList("Favourite photos", "Taken by me")));
        // Clicking row 1, the second row, must start the same screen with PHOTO_CAT 2, so list
        // positions and category codes are not equal here.
        categories.performItemClick(categories.getChildAt(1), 1, 1);
        Intent taken = nextStarted(loop);
        assertEquals(2, taken.getIntExtra("PHOTO_CAT", 0));
        // The started intent is reused as it is, so the new screen gets both the EVENT_ID and the
        // PHOTO_CAT chosen above.
        PhotoCategories mine = start(PhotoCategories.class, taken);
        AbsListView mineGrid = mine.findViewById(R.id.gridViewPhoto);
        waitFor("my photos in loop 10", () -> mineGrid.getCount() == 1);
        // Photo 103 is the only photo of the signed-in user in loop 10.
        assertEquals(103, ((Photo) mineGrid.getItemAtPosition(0)).id);
    }

    @Test
    public void openedPhotoDeletedLeavesTheListAndLowersTheCount() throws Exception {
        login("anna@example.com", "anna123");
        // USER_ID 1 is the signed-in user, so this grid shows the user's own photos.
        PhotoCategories photos = start(PhotoCategories.class, new Intent().putExtra("USER_ID", 1L));
        AbsListView grid = photos.findViewById(R.id.gridViewPhoto);
        waitFor("my photos", () -> grid.getCount() == 2); // a loop photo and my profile picture
        // The click goes to the image inside the first cell, not to the cell, because that image
        // is the view that opens the photo.
        grid.getChildAt(0).findViewById(R.id.item_img).performClick();
        Intent open = nextStarted(photos);
        assertEquals(LoopDiscussActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(103, open.getLongExtra("PHOTO_ID", 0));

        LoopDiscussActivity discuss = start(LoopDiscussActivity.class, open);
        TextView title = discuss.findViewById(R.id.discussTitle);
        waitFor("the photo", () -> title.getText().toString().equals("View from the top"));
        Menu menu = ((Toolbar) discuss.findViewById(R.id.toolbar)).getMenu();
        // The toolbar item with id 2 opens a confirm dialog. Its positive button sends the delete,
        // after which the discussion screen finishes.
        menu.performIdentifierAction(2, 0);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the delete", discuss::isFinishing);
        assertFalse(server.state().posts.containsKey(103));

        // The two screens were built apart, so the discussion's result is delivered by hand; only
        // then does the list react to the delete.
        shadowOf(photos).receiveResult(open, shadowOf(discuss).getResultCode(), shadowOf(discuss).getResultIntent());
        // The grid drops from 2 to 1 item without a refresh, and the screen's own result reports
        // the new count of 1 under "photos".
        assertEquals(1, grid.getCount());
        assertEquals(1, shadowOf(photos).getResultIntent().getIntExtra("photos", -1));
    }

    @Test
    public void refreshThatFailsEmptiesTheGridAndSaysSo() throws Exception {
        login("anna@example.com", "anna123");
        PhotoCategories ben = start(PhotoCategories.class, new Intent().putExtra("USER_ID", 2L));
        AbsListView grid = ben.findViewById(R.id.gridViewPhoto);
        waitFor("ben's photos", () -> grid.getCount() == 2);
        // With no session left on the server, the pull-to-refresh request is rejected, which
        // exercises the failure path.
        server.state().sessions.clear(); // the session is gone on the server: the refresh fails
        pull(ben.findViewById(R.id.swipe_container));
        waitFor("the error", () -> ShadowToast.showedToast("Something went wrong. Please try again."));
        // A failed refresh clears the grid instead of keeping the two photos it showed before.
        assertEquals(0, grid.getCount());
    }

    // ---------- J89: zoom, like, save, copy ----------

    @Test
    public void zoomedPhotoIsLikedSavedToTheGalleryAndCopied() throws Exception {
        login("anna@example.com", "anna123");
        // COMMENT_TYPE 3 with a PHOTO_ID opens the discussion of a photo rather than of another
        // kind of post.
        LoopDiscussActivity discuss = start(LoopDiscussActivity.class,
                new Intent().putExtra("PHOTO_ID", 103L).putExtra("COMMENT_TYPE", 3));
        TextView likes = discuss.findViewById(R.id.discussLikes);
        waitFor("the photo", () -> likes.getText().toString().equals("1"));
        // Opening the zoom screen and leaving it with Done, untouched, must leave the like count
        // at 1 once its result comes back.
        discuss.findViewById(R.id.discussPhoto).performClick();
        Intent look = nextStarted(discuss);
        LoopDiscussZoomPhotoActivity looked = start(LoopDiscussZoomPhotoActivity.class, look);
        looked.findViewById(R.id.buttonZoomDone).performClick();
        shadowOf(discuss).receiveResult(look, shadowOf(looked).getResultCode(), shadowOf(looked).getResultIntent());
        assertEquals("1", likes.getText().toString());

        // This zoom screen is started directly with the extras the discussion would pass;
        // postIsLiked is false, so the tap below adds a like instead of removing one.
        LoopDiscussZoomPhotoActivity zoom = start(LoopDiscussZoomPhotoActivity.class, new Intent()
                .putExtra("full_picturePath", "photos/103.jpg").putExtra("postIsLiked", false)
                .putExtra("pictureId", 103L).putExtra("eventName", "Weekend Hikers")
                .putExtra("pictureDescription", "View from the top")
                .putParcelableArrayListExtra("post_photo_tags", new ArrayList<Tag>()));
        ImageView image = zoom.findViewById(R.id.zoomImage);
        waitFor("the full picture", () -> image.getDrawable() != null);
        assertTrue(texts(zoom).contains("View from the top"));

        // User 1 is the signed-in user, so the server's like list for post 103 must gain id 1.
        zoom.findViewById(R.id.photo_like_image).performClick();
        waitFor("the like", () -> server.state().posts.get(103).likes.contains(1));

        zoom.findViewById(R.id.buttonMore).performClick();
        // Popup item 0 saves the picture to the gallery through the content resolver, and the
        // inserted row is named after the loop.
        clickPopupItem(0);
        ShadowContentResolver resolver = shadowOf(zoom.getContentResolver());
        waitFor("the gallery copy", () -> !resolver.getInsertStatements().isEmpty());
        assertEquals("Weekend Hikers", resolver.getInsertStatements().get(0).getContentValues()
                .getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        zoom.findViewById(R.id.buttonMore).performClick();
        // Popup item 1 puts the picture's uri on the clipboard; the check only needs the uri to
        // contain the photo's path.
        clickPopupItem(1);
        ClipboardManager clipboard = (ClipboardManager) zoom.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getUri().toString().contains("photos/103"));

        zoom.findViewById(R.id.buttonZoomDone).performClick();
        assertTrue(zoom.isFinishing());
        assertTrue(shadowOf(zoom).getResultIntent().getBooleanExtra("photo_is_liked", false));
        // The counter goes from the 1 like shown before to 2 after this screen's like, and both
        // values reach the discussion through the result.
        assertEquals(2, shadowOf(zoom).getResultIntent().getLongExtra("post_likes_counter", 0));
    }

    // ---------- J90, J91, J92: tags on a photo ----------

    @Test
    public void friendTaggedOnAPhotoIsKeptAtItsPlaceAndRemoved() throws Exception {
        login("anna@example.com", "anna123");
        LoopDiscussActivity discuss = start(LoopDiscussActivity.class,
                new Intent().putExtra("PHOTO_ID", 106L).putExtra("COMMENT_TYPE", 3));
        TextView title = discuss.findViewById(R.id.discussTitle);
        waitFor("the photo", () -> title.getText().toString().equals("Saturday gig"));
        View tags = discuss.findViewById(R.id.discussTags);
        // The tag button switches tagging on, and the toast asks for a tap. idle then runs the
        // work the switch posted.
        discuss.findViewById(R.id.discussTagButton).performClick();
        assertEquals("Tap on the photo to tag people", ShadowToast.getTextOfLatestToast());
        idle();

        // The tap lands at half the width and a quarter of the height of the tag view. The server
        // stores it as x 0.5 and y 0.25, so tags are kept as fractions of the view's size, not as
        // pixels.
        tap(tags, tags.getWidth() / 2f, tags.getHeight() / 4f);
        Intent pick = nextStarted(discuss);
        assertEquals(MyFriendsToTagActivity.class.getName(), pick.getComponent().getClassName());
        // pickFriend runs the picker to its end and returns its result, which then reaches the
        // discussion by hand.
        Intent picked = pickFriend(pick, "Cara Diaz");
        shadowOf(discuss).receiveResult(pick, Activity.RESULT_OK, picked);
        assertTrue(texts(tags).contains("Cara Diaz"));
        State.Post photo = server.state().posts.get(106);
        waitFor("the tag", () -> ((TagsView) tags).getTags().size() == 1);
        // Friend id 3 is the one picked here, and the saved place matches the tap: 0.5 across and
        // 0.25 down.
        assertEquals(3, photo.tags.get(0).taggedId);
        assertEquals(0.5, photo.tags.get(0).x, 0.01);
        assertEquals(0.25, photo.tags.get(0).y, 0.01);

        View label = withText(tags, "Cara Diaz");
        // Clicking a label shows its remove button, which sits in the label's parent view.
        label.performClick();
        ((View) label.getParent()).findViewById(R.id.tagRemoveButton).performClick();
        assertFalse(texts(tags).contains("Cara Diaz"));
        waitFor("the tag removed on the server", photo.tags::isEmpty);
        tap(tags, tags.getWidth() / 2f, tags.getHeight() / 4f);
        Intent again = nextStarted(discuss);
        // The same friend can be tagged again once removed; the picker leaves out only those still
        // tagged.
        shadowOf(discuss).receiveResult(again, Activity.RESULT_OK, pickFriend(again, "Cara Diaz"));
        waitFor("the tag again", () -> photo.tags.size() == 1 && ((TagsView) tags).getTags().size() == 1);
        // Hidden and shown again, the photo draws the tags it still has: the new one.
        discuss.findViewById(R.id.discussTagButton).performClick();
        discuss.findViewById(R.id.discussTagButton).performClick();
        idle();
        // After the hide and show, the friend must be drawn once, so the removed tag is not drawn
        // back beside the new one.
        assertEquals(1, Collections.frequency(texts(tags), "Cara Diaz"));

        // The second tag goes at a quarter of the width and half of the height, apart from the
        // first, so both labels can be clicked.
        tap(tags, tags.getWidth() / 4f, tags.getHeight() / 2f);
        Intent second = nextStarted(discuss);
        shadowOf(discuss).receiveResult(second, Activity.RESULT_OK, pickFriend(second, "Ben Carter"));
        waitFor("two tags", () -> photo.tags.size() == 2 && ((TagsView) tags).getTags().size() == 2);
        discuss.findViewById(R.id.discussTagButton).performClick();
        discuss.findViewById(R.id.discussTagButton).performClick();
        idle();
        // Each drawn tag removed in turn stays removed when the tags are drawn again.
        for (String name : new String[]{"Cara Diaz", "Ben Carter"}) {
            // Each name is looked up again on every pass, because the first removal changes the
            // tag view's children.
            View drawn = withText(tags, name);
            drawn.performClick();
            ((View) drawn.getParent()).findViewById(R.id.tagRemoveButton).performClick();
        }
        waitFor("the tags removed on the server", photo.tags::isEmpty);
        discuss.findViewById(R.id.discussTagButton).performClick();
        discuss.findViewById(R.id.discussTagButton).performClick();
        idle();
        // After both removals and a redraw, the tag view shows no text at all.
        assertEquals(Collections.emptyList(), texts(tags));
    }

    @Test
    public void friendPickerLeavesOutTaggedFriends() throws Exception {
        login("anna@example.com", "anna123");
        MyFriendsToTagActivity picker = start(MyFriendsToTagActivity.class,
                new Intent().putStringArrayListExtra("tagged_id_users", new ArrayList<>(Collections.singletonList("2"))));
        ListView list = picker.findViewById(R.id.listViewLikes);
        waitFor("the friends", () -> withText(list, "Cara Diaz") != null);
        assertFalse(texts(list).contains("Ben Carter"));

        MyFriendsToTagActivity none = start(MyFriendsToTagActivity.class,
                new Intent().putStringArrayListExtra("tagged_id_users", new ArrayList<>(Arrays.asList("2", "3"))));
        waitFor("the message", () -> "No friends to tag".equals(ShadowToast.getTextOfLatestToast()));
        none.findViewById(R.id.buttonSkip).performClick();
        // Skip leaves with RESULT_CANCELED, so the opening screen adds no tag.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(none).getResultCode());
    }

    // ---------- J96: the loop camera ----------

    @Test
    public void loopPhotoTakenTaggedAndCaptionedIsUploadedAndListed() throws Exception {
        login("anna@example.com", "anna123");
        LoopDetailsActivityNew loop = start(LoopDetailsActivityNew.class, new Intent().putExtra("EVENT_ID", 10L));
        waitFor("the loop", () -> texts(loop).contains("Weekend Hikers"));
        // The add-photo button starts the camera screen; the intent is kept so the result can
        // later be delivered against it.
        loop.findViewById(R.id.loopAddPhoto).performClick();
        Intent open = nextStarted(loop);
        // The scene is red on top and green below, so the rotation applied to the shot can be read
        // from where the colours end up.
        PictureCamera.scene = jpeg(Color.RED, Color.GREEN);
        // Camera 0 keeps the default CameraInfo, while camera 1 is set to face front; the switch
        // button below moves between them.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
        // The camera screen reads the flash feature from the package manager, and the flash test
        // needs this feature present.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // An accelerometer is registered so the screen has an orientation sensor to listen to, and
        // events can be sent to its listener.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        // A controller is kept instead of calling start, so the test can move this screen through
        // pause, stop, restart and resume.
        ActivityController<CameraActivity> screen = Robolectric.buildActivity(CameraActivity.class, open).setup();
        CameraActivity camera = screen.get();
        idle();
        assertEquals("Weekend Hikers", ((TextView) camera.findViewById(R.id.cameraTitle)).getText().toString());
        camera.findViewById(R.id.switchCam).performClick();
        // The switch must open camera 1, the front camera set up above.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        CameraPreview cameraView = camera.findViewById(R.id.cameraView);
        assertEquals(1, cameraView.getCurrentCameraId());
        // Out to the home screen and back: the front camera opens again.
        screen.pause().stop().restart().start().resume();
        idle();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        camera.findViewById(R.id.flash).performClick();
        // One press of the flash button sets the flash mode on the open camera's parameters to
        // "on".
        assertEquals("on", cameraView.getCamera().getParameters().getFlashMode());
        View middle = camera.findViewById(R.id.middleOverlay);
        // A tap in the middle of the overlay asks for autofocus with exactly one focus area.
        tap(middle, middle.getWidth() / 2f, middle.getHeight() / 2f);
        assertTrue(shadowOf(cameraView.getCamera()).hasRequestedAutoFocus());
        assertEquals(1, cameraView.getCamera().getParameters().getFocusAreas().size());
        // The phone turned with its left side up: gravity along its x axis.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{-9.8f, 0, 0}).build(), accelerometer);
        // The grid button shows the grid overlay.
        camera.findViewById(R.id.grid).performClick();
        assertEquals(View.VISIBLE, camera.findViewById(R.id.gridOverlay).getVisibility());

        // The shutter returns PictureCamera.scene at once, and the screen then decodes, turns and
        // shows it in photoPreview.
        camera.findViewById(R.id.takePhoto).performClick();
        ImageView preview = camera.findViewById(R.id.photoPreview);
        waitFor("the taken photo", () -> preview.getDrawable() != null);
        // Turned upright, the front camera's shot has on its left what the sensor saw on top.
        Bitmap shot = ((BitmapDrawable) preview.getDrawable()).getBitmap();
        assertColour(Color.RED, shot.getPixel(shot.getWidth() / 4, shot.getHeight() / 4));
        assertColour(Color.GREEN, shot.getPixel(shot.getWidth() * 3 / 4, shot.getHeight() / 4));
        // Out to the home screen and back with the shot on screen: the camera and the orientation
        // sensor are let go meanwhile.
        Camera held = cameraView.getCamera();
        screen.pause().stop();
        assertTrue(shadowOf(held).isReleased());
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        screen.restart().start().resume();
        idle();

        // Tagging mode is switched on before the taps, so taps on the preview start the friend
        // picker.
        camera.findViewById(R.id.tagPeople).performClick();
        View container = camera.findViewById(R.id.photoContainer);
        // The first tag goes at half the width and a quarter of the height of the container, the
        // second at a quarter and a half. The second one is the one left after the removal below.
        tagFriend(camera, preview, container.getWidth() / 2f, container.getHeight() / 4f, "Ben Carter");
        tagFriend(camera, preview, container.getWidth() / 4f, container.getHeight() / 2f, "Cara Diaz");
        ViewGroup labels = camera.findViewById(R.id.photo_tags_container);
        View ben = withText(labels, "Ben Carter");
        ben.performClick();
        ((View) ben.getParent()).findViewById(R.id.tagRemoveButton).performClick();
        // Only the friend with id 3 is left, the one tagged at (1/4, 1/2).
        assertEquals(Collections.singletonList("Cara Diaz"), texts(labels));

        camera.findViewById(R.id.text_add_caption).performClick();
        ((EditText) camera.findViewById(R.id.editDescriptionView)).setText("Ridge at noon");
        camera.findViewById(R.id.doneDescriptionButton).performClick();
        // Done finishes the screen with the caption and the remaining tags in its result, and
        // saves the shot to the gallery.
        camera.findViewById(R.id.buttonDone).performClick();
        assertTrue(camera.isFinishing());
        Intent result = shadowOf(camera).getResultIntent();
        assertEquals("Ridge at noon", result.getStringExtra("LOOP_CAPTION"));
        ArrayList<Tag> tagged = result.getParcelableArrayListExtra("Tags");
        assertEquals(1, tagged.size());
        assertEquals(3, tagged.get(0).taggedUser.id);
        waitFor("the photo in the gallery", () -> !shadowOf(camera.getContentResolver()).getInsertStatements().isEmpty());

        // Handing the camera's result to the loop screen is what starts the upload.
        shadowOf(loop).receiveResult(open, Activity.RESULT_OK, result);
        waitFor("the upload", () -> server.state().posts.values().stream().anyMatch(p -> "Ridge at noon".equals(p.description)));
        // The new post is found by its caption, because its id is given by the server.
        State.Post uploaded = server.state().posts.values().stream().filter(p -> "Ridge at noon".equals(p.description)).findFirst().get();
        assertEquals(10, uploaded.loopId);
        assertEquals(3, uploaded.tags.get(0).taggedId);
        // The kept tag reaches the server at x 0.25 and y 0.5, the fractions of the tap made in
        // tagFriend.
        assertEquals(0.25, uploaded.tags.get(0).x, 0.01);
        assertEquals(0.5, uploaded.tags.get(0).y, 0.01);

        // PHOTO_CAT 2 is the category reached from row 1 of the first test. It now holds 2 photos,
        // and the newest upload is first.
        PhotoCategories mine = start(PhotoCategories.class, new Intent().putExtra("EVENT_ID", 10L).putExtra("PHOTO_CAT", 2));
        AbsListView grid = mine.findViewById(R.id.gridViewPhoto);
        waitFor("my photos in the loop", () -> grid.getCount() == 2);
        assertEquals(uploaded.id, ((Photo) grid.getItemAtPosition(0)).id);
    }

    // ---------- J97: the profile camera ----------

    @Test
    public void profileCameraAsksForThePermissionAndItsPhotoBecomesTheProfilePicture() throws Exception {
        login("anna@example.com", "anna123");
        UserProfile profile = start(UserProfile.class, new Intent());
        // The profile picture opens a list dialog, and its item 0 leads to the camera.
        profile.findViewById(R.id.imgUserProfile).performClick();
        chooseItem(0);
        // Without the camera permission, the screen asks for it with request code 150.
        assertEquals(150, shadowOf(profile).getLastRequestedPermission().requestCode);
        // The denial is delivered by hand; afterwards nextScreen finds only permission requests,
        // so no camera screen was started.
        profile.onRequestPermissionsResult(150, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(nextScreen(profile));

        // Once the permission is granted, the same choice skips the request and opens
        // CameraActivity2 directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        profile.findViewById(R.id.imgUserProfile).performClick();
        chooseItem(0);
        Intent open = nextScreen(profile);
        assertEquals(CameraActivity2.class.getName(), open.getComponent().getClassName());

        PictureCamera.scene = jpeg(Color.BLUE);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        CameraActivity2 camera = start(CameraActivity2.class, open);
        // The camera is taken from the preview before the shot, so its release can be checked
        // after the photo is shown.
        Camera device = ((CameraPreview) camera.findViewById(R.id.cameraPreview)).getCamera();
        camera.findViewById(R.id.takePhoto).performClick();
        waitFor("the taken photo", () -> camera.findViewById(R.id.photo) != null
                && ((ImageView) camera.findViewById(R.id.photo)).getDrawable() != null);
        // Once the photo is taken, this screen releases the camera.
        assertTrue(shadowOf(device).isReleased());
        assertColour(Color.BLUE, centre(camera.findViewById(R.id.photo)));
        EditSavePhotoFragment edit = (EditSavePhotoFragment) camera.getSupportFragmentManager().findFragmentByTag(EditSavePhotoFragment.TAG);
        // The fragment's photo path stays empty until the file is written, so Done is pressed only
        // after that.
        waitFor("its file", () -> !edit.getPhotoPath().equals(""));
        camera.findViewById(R.id.buttonDone).performClick();
        assertTrue(camera.isFinishing());
        String path = shadowOf(camera).getResultIntent().getStringExtra("FILE_PICTURE_KEY");
        // The returned path must name a file that exists on disk.
        assertTrue(new File(path).exists());

        shadowOf(profile).receiveResult(open, Activity.RESULT_OK, shadowOf(camera).getResultIntent());
        // When the profile screen gets the result, it uploads the file, and the user's picture url
        // on the server then starts with "profile/".
        waitFor("the upload", () -> server.state().users.get(1).picUrl.startsWith("profile/"));
    }

    // ---------- J98: crop, preview and caption a chosen photo ----------

    @Test
    public void chosenPhotoIsPreviewedCaptionedAndReturned() throws Exception {
        login("anna@example.com", "anna123");
        // CHOOSE_PHOTO_ACTION 3110 comes with an IMAGE_FILE_PATH to crop, while the camera tests
        // below pass 3109 without one.
        PhotoChooseActivity choose = start(PhotoChooseActivity.class, new Intent()
                .putExtra("CAMERA_VIEW_TYPE", "CAMERA_LOOP").putExtra("CHOOSE_PHOTO_ACTION", 3110)
                .putExtra("IMAGE_FILE_PATH", picture(Color.RED)).putExtra("EVENT_ID", 10L)
                .putExtra("EVENT_NAME_KEY", "Weekend Hikers"));
        ImageView crop = choose.findViewById(R.id.pinchImage);
        waitFor("the photo to crop", () -> crop.getDrawable() != null);
        // The choose button confirms the crop and switches to the preview; idle lets the preview
        // view be created before it is looked up.
        choose.findViewById(R.id.buttonChoose).performClick();
        idle();
        waitFor("the preview", () -> choose.findViewById(R.id.photoPreview) != null
                && ((ImageView) choose.findViewById(R.id.photoPreview)).getDrawable() != null);
        assertColour(Color.RED, centre(choose.findViewById(R.id.photoPreview)));
        // A result intent is set once the cropped photo's file is written, before Done is pressed.
        waitFor("its file", () -> shadowOf(choose).getResultIntent() != null);

        // The served Facebook sign-in opens and fails here: it comes back cancelled, sharing stays off.
        choose.findViewById(R.id.facebook).performClick();
        // The started screen is only checked by its class name prefix, and is then answered by
        // hand as cancelled.
        Intent signIn = nextStarted(choose);
        assertTrue(signIn.getComponent().getClassName().startsWith("com.facebook"));
        shadowOf(choose).receiveResult(signIn, Activity.RESULT_CANCELED, new Intent());
        choose.findViewById(R.id.text_add_caption).performClick();
        ((EditText) choose.findViewById(R.id.editDescriptionView)).setText("Red tent");
        choose.findViewById(R.id.doneDescriptionButton).performClick();
        // The Done button of this screen lives in the action view of a toolbar menu item, not in
        // the layout.
        View done = choose.getToolbar().getMenu().findItem(R.id.action_done).getActionView().findViewById(R.id.text_done);
        done.performClick();
        assertTrue(choose.isFinishing());
        Intent result = shadowOf(choose).getResultIntent();
        assertEquals("Red tent", result.getStringExtra("LOOP_CAPTION"));
        // The default of true makes the check fail unless the screen explicitly wrote false after
        // the cancelled sign-in.
        assertFalse(result.getBooleanExtra("share_to_facebook", true));
        assertTrue(new File(result.getStringExtra("FILE_PICTURE_KEY")).exists());
    }

    @Test
    public void doneTappedBeforeThePhotoIsWrittenReturnsIt() throws Exception {
        login("anna@example.com", "anna123");
        PhotoChooseActivity choose = start(PhotoChooseActivity.class, new Intent()
                .putExtra("CAMERA_VIEW_TYPE", "CAMERA_PROFILE").putExtra("CHOOSE_PHOTO_ACTION", 3110)
                .putExtra("IMAGE_FILE_PATH", picture(Color.RED)));
        ImageView crop = choose.findViewById(R.id.pinchImage);
        waitFor("the photo to crop", () -> crop.getDrawable() != null);
        // A slow device: the chosen photo's file is written only once its background work runs.
        PausedExecutorService disk = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(disk);
        choose.findViewById(R.id.buttonChoose).performClick();
        idle();
        choose.getToolbar().getMenu().findItem(R.id.action_done).getActionView().findViewById(R.id.text_done).performClick();
        // Done pressed while the file is unwritten leaves the screen open; it finishes by itself
        // once the background write is done.
        assertFalse(choose.isFinishing());
        // runAll performs the queued writes, and idle then runs what they posted back to the main
        // thread.
        disk.runAll();
        idle();
        assertTrue(choose.isFinishing());
        assertTrue(new File(shadowOf(choose).getResultIntent().getStringExtra("FILE_PICTURE_KEY")).exists());

        // The same with a shot of the camera.
        PictureCamera.scene = jpeg(Color.BLUE);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        // 3109 without an IMAGE_FILE_PATH opens the live camera, which uses the same paused
        // executor for its write.
        CameraActivity camera = start(CameraActivity.class, new Intent().putExtra("CAMERA_VIEW_TYPE", "CAMERA_PROFILE")
                .putExtra("CHOOSE_PHOTO_ACTION", 3109));
        camera.findViewById(R.id.takePhoto).performClick();
        idle();
        camera.findViewById(R.id.buttonDone).performClick();
        assertFalse(camera.isFinishing());
        disk.runAll();
        idle();
        assertTrue(camera.isFinishing());
        assertTrue(new File(shadowOf(camera).getResultIntent().getStringExtra("FILE_PICTURE_KEY")).exists());
    }

    // ---------- J99: pick a picture from the device ----------

    @Test
    public void pickedPictureIsShownInThePreview() throws Exception {
        login("anna@example.com", "anna123");
        // Two 640x480 pictures, one red and one blue, go into the media store for the album button
        // and the picker to find.
        gallery(Color.RED, Color.BLUE);
        CameraActivity camera = start(CameraActivity.class, new Intent().putExtra("CAMERA_VIEW_TYPE", "CAMERA_PROFILE")
                .putExtra("CHOOSE_PHOTO_ACTION", 3109));
        ImageView album = camera.findViewById(R.id.album);
        // The width check of 640 ties the button's drawable to the gallery's 640x480 pictures.
        waitFor("a picture of the gallery on the album button", () -> album.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) album.getDrawable()).getBitmap().getWidth() == 640);
        album.performClick();
        Intent open = nextStarted(camera);
        assertEquals(PickPhotoActivity.class.getName(), open.getComponent().getClassName());

        PickPhotoActivity pick = start(PickPhotoActivity.class, open);
        AbsListView grid = pick.findViewById(R.id.gridViewPhotos);
        waitFor("the gallery", () -> grid.getCount() == 2);
        idle();
        // Item 1 is the second gallery picture. Picking it finishes the picker at once with the
        // picture's path.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        assertTrue(pick.isFinishing());
        // The path is registered with the content resolver so the app can open it there, and it is
        // decoded here to get the expected colour.
        String path = readable(shadowOf(pick).getResultIntent().getStringExtra("FILE_PICTURE_KEY"));
        Bitmap picked = BitmapFactory.decodeFile(path);

        shadowOf(camera).receiveResult(open, Activity.RESULT_OK, shadowOf(pick).getResultIntent());
        ImageView crop = camera.findViewById(R.id.pinchImage);
        waitFor("the photo to crop", () -> crop.getDrawable() != null);
        camera.findViewById(R.id.buttonChoose).performClick();
        ImageView preview = camera.findViewById(R.id.photoPreview);
        // The preview's centre must match the picked picture's centre: 640x480 gives pixel (320,
        // 240).
        assertColour(picked.getPixel(320, 240), centre(preview));
        // A profile photo offers no tagging, unlike a loop photo.
        assertFalse(texts(camera).contains("Tag people"));
        camera.findViewById(R.id.buttonDone).performClick();
        assertTrue(new File(shadowOf(camera).getResultIntent().getStringExtra("FILE_PICTURE_KEY")).exists());
    }

    @Test
    public void pictureFromAnotherFolderIsReturnedByItsPath() throws Exception {
        // No sign-in is needed, because this screen only reads the device's pictures.
        PickPhotoActivity pick = start(PickPhotoActivity.class, new Intent());
        shadowOf(pick).clickMenuItem(R.id.action_change_photos_folder);
        Intent chooser = nextStarted(pick);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent getContent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The chooser wraps a content request limited to images.
        assertEquals("image/*", getContent.getType());

        Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        // insertImage returns the new picture's content uri as a string, which becomes the data of
        // the chooser's answer.
        String uri = MediaStore.Images.Media.insertImage(pick.getContentResolver(), b, "other", "");
        shadowOf(pick).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse(uri)));
        assertTrue(pick.isFinishing());
        String path = shadowOf(pick).getResultIntent().getStringExtra("FILE_PICTURE_KEY");
        // The path is used as the failure message, so a missing file shows which path was
        // returned.
        assertTrue(path, new File(path).exists());
    }

    // ---------- rules and error paths ----------

    @Test
    public void noPictureChosenOpensNothingAndAnUnreadablePictureIsReported() throws Exception {
        login("anna@example.com", "anna123");
        CameraActivity2 camera = start(CameraActivity2.class, new Intent().putExtra("CAMERA_VIEW_TYPE", "CAMERA_PROFILE")
                .putExtra("CHOOSE_PHOTO_ACTION", 3109));
        camera.findViewById(R.id.album).performClick();
        Intent open = nextStarted(camera);
        PickPhotoActivity pick = start(PickPhotoActivity.class, open);
        // Leaving by the home button returns an empty path instead of no result.
        shadowOf(pick).clickMenuItem(android.R.id.home);
        assertEquals("", shadowOf(pick).getResultIntent().getStringExtra("FILE_PICTURE_KEY"));
        shadowOf(camera).receiveResult(open, Activity.RESULT_OK, shadowOf(pick).getResultIntent());
        // An empty path opens no crop screen on the camera side.
        assertNull(nextStarted(camera));

        CameraActivity crop = start(CameraActivity.class, new Intent().putExtra("CAMERA_VIEW_TYPE", "CAMERA_PROFILE")
                .putExtra("CHOOSE_PHOTO_ACTION", 3110).putExtra("IMAGE_FILE_PATH", "/nowhere/photo.jpg"));
        waitFor("the error", crop::isFinishing);
        assertEquals("Could not process the image", ShadowToast.getTextOfLatestToast());
        // The failure shows a toast and finishes with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(crop).getResultCode());
    }

    @Test
    public void loopPhotoNeedsACaptionThatStopsAtItsLimit() throws Exception {
        login("anna@example.com", "anna123");
        CameraActivity camera = start(CameraActivity.class, new Intent().putExtra("CAMERA_VIEW_TYPE", "CAMERA_LOOP")
                .putExtra("CHOOSE_PHOTO_ACTION", 3110).putExtra("IMAGE_FILE_PATH", picture(Color.RED))
                .putExtra("EVENT_ID", 10L).putExtra("EVENT_NAME_KEY", "Weekend Hikers"));
        ImageView crop = camera.findViewById(R.id.pinchImage);
        waitFor("the photo to crop", () -> crop.getDrawable() != null);
        camera.findViewById(R.id.buttonChoose).performClick();
        // A loop photo with no caption is refused: the screen stays open and shows the prompt.
        camera.findViewById(R.id.buttonDone).performClick();
        assertFalse(camera.isFinishing());
        assertTrue(texts(camera).contains("Please add a title to the photo."));

        camera.findViewById(R.id.text_add_caption).performClick();
        EditText caption = camera.findViewById(R.id.editDescriptionView);
        // 200 'a' characters are typed, but the field keeps only 150, and its counter shows
        // "150/150".
        caption.setText(new String(new char[200]).replace('\0', 'a'));
        assertEquals(150, caption.getText().length());
        assertTrue(texts(camera).contains("150/150"));
        camera.findViewById(R.id.doneDescriptionButton).performClick();
        camera.findViewById(R.id.buttonDone).performClick();
        assertTrue(camera.isFinishing());
        // The caption goes back cut at 150 characters, as the field kept it.
        assertEquals(150, shadowOf(camera).getResultIntent().getStringExtra("LOOP_CAPTION").length());
    }

    @Test
    public void tagsShownAgainAreRemovedOneByOneAndTheScreenLetsGoOfTheSensor() throws Exception {
        login("anna@example.com", "anna123");
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // A rotation vector sensor is registered so the screen has a sensor to listen to, and the
        // last check can show that listener gone.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        // The class name is set here, because the controller is built directly instead of through
        // start.
        Intent open = new Intent().putExtra("CAMERA_VIEW_TYPE", "CAMERA_LOOP").putExtra("CHOOSE_PHOTO_ACTION", 3110)
                .putExtra("IMAGE_FILE_PATH", picture(Color.RED)).putExtra("EVENT_ID", 10L)
                .setClassName(RuntimeEnvironment.getApplication(), CameraActivity.class.getName());
        ActivityController<CameraActivity> screen = Robolectric.buildActivity(CameraActivity.class, open).setup();
        CameraActivity camera = screen.get();
        ImageView crop = camera.findViewById(R.id.pinchImage);
        waitFor("the photo to crop", () -> crop.getDrawable() != null);
        camera.findViewById(R.id.buttonChoose).performClick();
        idle();
        ImageView preview = camera.findViewById(R.id.photoPreview);
        View container = camera.findViewById(R.id.photoContainer);
        camera.findViewById(R.id.tagPeople).performClick();
        tagFriend(camera, preview, container.getWidth() / 2f, container.getHeight() / 4f, "Ben Carter");
        tagFriend(camera, preview, container.getWidth() / 4f, container.getHeight() / 2f, "Cara Diaz");
        // Hidden and shown again, the tags are drawn anew; each label removes its own friend.
        camera.findViewById(R.id.tagPeople).performClick();
        camera.findViewById(R.id.tagPeople).performClick();
        ViewGroup labels = camera.findViewById(R.id.photo_tags_container);
        // removeTag trims the label's text, because a redrawn label ends in a space.
        removeTag(labels, "Ben Carter");
        // The removed friend is tagged again at (3/4, 3/4), so the new label must also remove its
        // own friend.
        tagFriend(camera, preview, container.getWidth() * 3 / 4f, container.getHeight() * 3 / 4f, "Ben Carter");
        removeTag(labels, "Cara Diaz");
        assertEquals(Collections.singletonList("Ben Carter"), texts(labels));

        camera.findViewById(R.id.text_add_caption).performClick();
        ((EditText) camera.findViewById(R.id.editDescriptionView)).setText("Two friends");
        camera.findViewById(R.id.doneDescriptionButton).performClick();
        camera.findViewById(R.id.buttonDone).performClick();
        ArrayList<Tag> tagged = shadowOf(camera).getResultIntent().getParcelableArrayListExtra("Tags");
        assertEquals(1, tagged.size());
        // Only the friend with id 2 is left in the result, the one tagged again.
        assertEquals(2, tagged.get(0).taggedUser.id);
        screen.pause().stop().destroy();
        // After destroy, the screen must no longer listen to the sensor manager.
        assertFalse(shadowOf(sensors).hasListener(camera));
    }

    // ---------- helpers ----------

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        // The intent is pointed at the wanted class, so intents taken from other screens can be
        // reused as they are.
        intent.setClassName(RuntimeEnvironment.getApplication(), type.getName());
        // setup runs the activity through create, start and resume until it is visible, before its
        // views are used.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // Work posted during startup, such as network callbacks, runs before the test reads the
        // views.
        idle();
        return activity;
    }

    private static void idle() {
        // The paused main looper runs the tasks due within the next 2 seconds of its clock and
        // moves the clock on by that much. Tasks posted for later stay queued.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
    }

    /** A tap (down and up) at x, y of the view. */
    private static void tap(View v, float x, float y) {
        // Both events share one down time, so the view sees a single gesture.
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event comes 50 ms after the down, well under the long-press timeout, so it counts
        // as a tap.
        v.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // idle lets any click handling the view posted run before the caller looks at what the tap
        // started.
        idle();
    }

    /** Runs the friend picker the intent opens and picks the friend with that name. */
    private Intent pickFriend(Intent pick, String name) {
        // The picker is started on the very intent the tagging screen built, so it gets that
        // screen's extras, such as the ids already tagged.
        MyFriendsToTagActivity picker = start(MyFriendsToTagActivity.class, pick);
        ListView list = picker.findViewById(R.id.listViewLikes);
        // The rows must exist and one of them must show the name before the loop below can click
        // it.
        waitFor("the friends", () -> list.getChildCount() > 0 && withText(list, name) != null);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Every row whose texts contain the name is clicked, so when several rows match, each
            // one gets a click.
            if (texts(list.getChildAt(i)).contains(name)) {
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        // A pick must finish the picker, or there would be no result to hand back.
        assertTrue(picker.isFinishing());
        return shadowOf(picker).getResultIntent();
    }

    /** Taps the tag's label (a redrawn one ends in a space), then its remove button. */
    private static void removeTag(ViewGroup labels, String name) {
        // The search stops at the first label whose trimmed text matches, and a name with no label
        // does nothing.
        for (int i = 0; i < labels.getChildCount(); i++) {
            TextView label = labels.getChildAt(i).findViewById(R.id.tagName);
            if (label.getText().toString().trim().equals(name)) {
                // Clicking the label first shows its remove button, so the second click can reach
                // it.
                label.performClick();
                labels.getChildAt(i).findViewById(R.id.tagRemoveButton).performClick();
                return;
            }
        }
    }

    private void tagFriend(CameraActivity camera, View photo, float x, float y, String name) {
        tap(photo, x, y);
        // One tap can start more than one screen; the loop empties the queue and keeps the last
        // intent, which is the one answered.
        Intent pick = nextStarted(camera);
        Intent last;
        while ((last = nextStarted(camera)) != null) {
            pick = last;
        }
        // The friend picker's result goes back to the camera screen by hand, which adds the tag at
        // the tapped place.
        shadowOf(camera).receiveResult(pick, Activity.RESULT_OK, pickFriend(pick, name));
    }

    /** The next screen the activity started, past the system's permission requests. */
    private static Intent nextScreen(Activity activity) {
        Intent next = nextStarted(activity);
        // Permission requests are started without a component, so skipping intents with none
        // leaves the next real screen, or null once the queue is empty.
        while (next != null && next.getComponent() == null) {
            next = nextStarted(activity);
        }
        return next;
    }

    /** Picks an item of the list dialog on screen. */
    private static void chooseItem(int position) {
        // The list is taken from the latest dialog shown, so it must be the dialog the last click
        // opened.
        ListView items = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // idle lets the dialog lay out its rows, because getChildAt is null until they exist.
        idle();
        items.performItemClick(items.getChildAt(position), position, position);
        idle();
    }

    private static void clickPopupItem(int position) {
        idle();
        View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The popup's content is walked down through each first child until a ListView turns up;
        // any level before it must be a ViewGroup.
        while (!(content instanceof ListView)) {
            content = ((ViewGroup) content).getChildAt(0);
        }
        ListView items = (ListView) content;
        // idle before reading the popup lets it open; idle after the click runs the action the
        // item posted.
        items.performItemClick(items.getChildAt(position), position, position);
        idle();
    }

    /** Equal colours but for the JPEG's rounding. */
    private static void assertColour(int expected, int actual) {
        // Each of red, green and blue may differ by at most 7, and alpha is not compared. For
        // example, expected 0xFF0000 and actual 0xFA0305 differ by 5, 3 and 5 and pass. The
        // message shows the actual colour in hex.
        assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 8
                && Math.abs(Color.green(expected) - Color.green(actual)) < 8 && Math.abs(Color.blue(expected) - Color.blue(actual)) < 8);
    }

    /** The colour at the centre of the bitmap an image view shows. */
    private static int centre(ImageView v) {
        // The view must show a BitmapDrawable, or the cast fails.
        Bitmap b = ((BitmapDrawable) v.getDrawable()).getBitmap();
        // Integer halves give the centre, so a 640x480 bitmap is read at (320, 240).
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    private static byte[] jpeg(int color) {
        // One colour means equal halves, so the whole picture is that colour.
        return jpeg(color, color);
    }

    /** A 640x480 JPEG, its top half of one colour and its bottom half of another. */
    private static byte[] jpeg(int top, int bottom) {
        Bitmap b = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        // The whole bitmap is first set to the bottom colour, and the top half is then written
        // over it.
        b.eraseColor(bottom);
        // 640 by 240 is 153600 pixels, exactly the first 240 of the 480 rows.
        int[] half = new int[640 * 240];
        Arrays.fill(half, top);
        // A stride of 640 matches the width, so the array fills rows 0 to 239 from x 0 to 639.
        b.setPixels(half, 0, 640, 0, 0, 640, 240);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 100 keeps the colours within the tolerance that assertColour allows.
        b.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }

    /** A picture file on the device. */
    private static String picture(int color) throws Exception {
        // The file lives in the app's external files folder, where the screens under test can read
        // it.
        File f = File.createTempFile("picture", ".jpg", RuntimeEnvironment.getApplication().getExternalFilesDir(null));
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(jpeg(color));
        }
        // The path is also registered with the content resolver, because the screens may open it
        // as a uri.
        return readable(f.getAbsolutePath());
    }

    /** The path, as a content uri, opens the file, as the device's resolver does. */
    private static String readable(String path) {
        // The plain path is parsed as a uri, and opening that uri through the content resolver
        // gives a fresh FileInputStream each time.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(Uri.parse(path), () -> {
            try {
                return new FileInputStream(path);
            } catch (IOException e) {
                // A file that cannot be opened fails the test at the point of reading instead of
                // returning null.
                throw new AssertionError(e);
            }
        });
        return path;
    }

    /** Pictures of these colours saved in the device's media store. */
    private static void gallery(int... colours) {
        // Pictures are inserted in the order given; each is a 640x480 bitmap of one colour, all
        // with the same title.
        for (int colour : colours) {
            Bitmap b = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
            b.eraseColor(colour);
            MediaStore.Images.Media.insertImage(RuntimeEnvironment.getApplication().getContentResolver(), b, "picture", "");
        }
    }
}
