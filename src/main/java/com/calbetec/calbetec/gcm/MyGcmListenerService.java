/*
 * Turns each incoming push message bundle into a system notification, unless the app reports
 * itself visible. onMessageReceived passes the bundle to sendNotification, which reads id,
 * message, type and photoUrl. getNotificationType then maps the type to a target screen and its
 * parent back stack, and the result is wrapped in a PendingIntent. A large icon is downloaded and
 * scaled when a photo URL is present. One value from getUniqueId serves as both the PendingIntent
 * request code and the notification id, and a type with no mapping produces no notification.
 */
package com.calbetec.calbetec.gcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.DisplayMetrics;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.calbetec.calbetec.R;
import com.calbetec.calbetec.controllers.ApplicationManager;
import com.calbetec.calbetec.controllers.LoopDetailsActivityNew;
import com.calbetec.calbetec.controllers.loop.LoopDiscussActivity;
import com.calbetec.calbetec.controllers.profile.UserMessagesActivity;
import com.calbetec.calbetec.controllers.profile.UserProfile;
import com.calbetec.calbetec.utils.ImageUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

public class MyGcmListenerService extends GcmListenerService {

    private static final String TAG = "MyGcmListenerService";
    private static final String CHANNEL_ID = "push";

    /**
     * Called when message is received.
     *
     * @param from   SenderID of the sender.
     * @param notification Data bundle containing message data as key/value pairs.
     *               For Set of keys use notification.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle notification) {
        sendNotification(notification);
    }

    /**
     * Keeps only the last five digits of the millisecond clock, so the result lies in 0..99999;
     * e.g. 1700000012345 gives "12345", which gives 12345, and "00123" parses to 123.
     */
    private int getUniqueId() {
        // last 5 digits of the current time in milliseconds
        long millis = new Date().getTime();
        String data = String.valueOf(millis);
        String idData = data.substring(data.length() - 5);
        return Integer.valueOf(idData);
    }

    /**
     * Returns null when the URL is malformed, the connection fails or times out after 30 s, or
     * BitmapFactory cannot decode the stream; callers must check for null.
     */
    public Bitmap getBitmapFromURL(String strURL) {
        Bitmap myBitmap = null;
        try {
            URL url = new URL(strURL);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(30000); //30 seconds
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            myBitmap = BitmapFactory.decodeStream(input);
        } catch (IOException e) {
            e.printStackTrace();

        }
        return myBitmap;
    }

    /**
     * Scales relative to a density of 3: on a density-2 screen the factor is 0.667, so a 300 px
     * image becomes 200 px, while density 3 keeps it at full size.
     */
    public static float getImageFactor(Resources r) {
        DisplayMetrics metrics = r.getDisplayMetrics();
        float multiplier= metrics.density/3f;
        return  multiplier;
    }

    /**
     * Chooses the activity for a notification type, puts the id under the extra key that screen
     * reads, and adds that activity's parent chain to the stack builder so Back leads through its
     * parents.
     */
    private Intent getNotificationType(TaskStackBuilder stackBuilder, long id, int type, String message) {
        Intent resultIntent;

        switch (type){
            case 0:
            case 2:
            case 7:
                resultIntent  = new Intent(this,LoopDetailsActivityNew.class);
                resultIntent.putExtra("EVENT_ID",id);
                stackBuilder.addParentStack(LoopDetailsActivityNew.class);
                break;
            case 1:
            case 5:
                resultIntent  = new Intent(this,UserProfile.class);
                resultIntent.putExtra("USER_ID",id);
                stackBuilder.addParentStack(UserProfile.class);
                break;

            case 3:
            case 4:
            case 6:
            case 9:
            case 10:
            case 11:
            case 12:
                resultIntent  = new Intent(this,LoopDiscussActivity.class);
                resultIntent.putExtra("post_content_id",id);
                resultIntent.putExtra("notification_type",type);
                stackBuilder.addParentStack(LoopDiscussActivity.class);
                break;

            /* messages */
            case 8:
                resultIntent  = new Intent(this,UserMessagesActivity.class);
                resultIntent.putExtra("USER_ID",id);
                // The sender's name is taken by removing a fixed English suffix from the message
                // text; e.g. "Pat just sent you a new message" gives "Pat", and any other wording
                // is passed through whole.
                String user = message.replace(" just sent you a new message", "");
                resultIntent.putExtra("Friend_Name",user);
                stackBuilder.addParentStack(UserMessagesActivity.class);
                break;

            // Unknown types, including the -1 used when the bundle has no type, yield null, and
            // the caller then skips the notification.
            default:
                resultIntent = null;
                break;
        }

        return resultIntent;
    }

    /**
     * Create and show a simple notification containing the received GCM message.
     *
     * @param bundle GCM message received.
     */
    private void sendNotification(Bundle bundle) {

        // Every value in the bundle arrives as a string; absent keys leave the defaults id 0, type
        // -1 and empty message and photo URL.
        if(bundle != null) {

            Log.i(TAG, "notification" + bundle);

            long id = 0;
            int type = -1;
            String message = "";
            String photoUrl = "";

            // A present but non-numeric id or type makes parseLong or parseInt throw
            // NumberFormatException out of this method, and nothing is shown.
            if (bundle.containsKey("id")) {
                id = Long.parseLong(bundle.getString("id"));
            }
            if (bundle.containsKey("message")) {
                message = bundle.getString("message");
            }
            if (bundle.containsKey("type")) {
                type = Integer.parseInt(bundle.getString("type"));
            }
            if (bundle.containsKey("photoUrl")) {
                photoUrl = bundle.getString("photoUrl", "");
            }

            // If ApplicationManager has no instance, the notification is always shown; otherwise
            // it is shown only while the app is not visible.
            boolean showNotification = true;
            if (ApplicationManager.getInstance() != null) {
                Log.i(TAG, "isApplicationVisible" + ApplicationManager.isApplicationVisible());
                showNotification = !ApplicationManager.isApplicationVisible();
            }

            if (showNotification) {
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
                Intent resultIntent = getNotificationType(stackBuilder,id,type, message);
                if (resultIntent != null) {

                    // With both flags, an instance of the target already on top is reused through
                    // onNewIntent, and any activities above an existing instance are cleared.
                    resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    stackBuilder.addNextIntent(resultIntent);

                    // The notification's id is also the request code, so each notification keeps its own extras.
                    int mId = getUniqueId();
                    // ONE_SHOT lets the intent fire only once, and UPDATE_CURRENT replaces the
                    // extras of a matching earlier PendingIntent.
                    PendingIntent pendingIntent = stackBuilder.getPendingIntent(mId, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

                    Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                            .setSmallIcon(R.drawable.ic_stat_ic_bgloop)
                            .setContentTitle("CalbeTec")
                            .setContentText(message)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                            .setAutoCancel(true)
                            .setSound(defaultSoundUri)
                            .setContentIntent(pendingIntent)
                            .setColor(getResources().getColor(R.color.backgroundnavcolor));


                    // The photo path goes through ImageUtils.getResizedPath and is prefixed with a
                    // fixed base URL. It is then downloaded in this call, before the notification
                    // is posted.
                    if (!photoUrl.equals("")) {
                        String size = ImageUtils.getResizedPath(photoUrl, 2);
                        String urlPic = "http://static.cdn.example/".concat(size);

                        Bitmap image = getBitmapFromURL(urlPic);

                        if (image != null) {

                            try {
                                float multiplier = getImageFactor(this.getResources());
                                // The int casts truncate, so a scaled side below 1 px becomes 0.
                                // createScaledBitmap then throws, and the catch handles that case.
                                Bitmap imageNew = Bitmap.createScaledBitmap(image, (int) (image.getWidth() * multiplier), (int) (image.getHeight() * multiplier), false);
                                if (imageNew != null) {
                                    notificationBuilder.setLargeIcon(imageNew);
                                }
                            } catch (Exception e) {
                                // fall back to the unscaled image
                                notificationBuilder.setLargeIcon(image);
                            }
                        }
                    }

                    notificationBuilder.setCategory(Notification.CATEGORY_SOCIAL);
                    notificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);

                    // These flags are added to the built notification directly, on top of what the
                    // builder set.
                    Notification n = notificationBuilder.build();
                        n.flags |= Notification.FLAG_AUTO_CANCEL;
                        n.flags |= Notification.FLAG_SHOW_LIGHTS;
                        n.flags |= Notification.FLAG_ONLY_ALERT_ONCE;

                    NotificationManager notificationManager =
                            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    // From Android 8 a notification shows only on a channel of the app.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // Creating a channel that already exists with the same id leaves that
                        // channel in place, so repeating this call on every message is harmless.
                        notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                                "CalbeTec", NotificationManager.IMPORTANCE_DEFAULT));
                    }

                    notificationManager.notify(mId, n);
                }
            }

        }
    }
}
