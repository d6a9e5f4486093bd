/*
 * Serves two roles. It is a data object holding an image path and a blurred image path. Through
 * the shared static instance, it is also a chain: with(context) stores the context,
 * applyBlurEffect blurs a bitmap, and into places the result in an ImageView. Bitmaps live on the
 * single instance, so each call replaces the last, and getBlurBitmap exposes the most recent blur.
 */
package com.calbetec.calbetec.classes;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.calbetec.calbetec.utils.ImageUtils;

public class UserProfilePicture {

    private static UserProfilePicture instance;
    private Bitmap _blurBitmap;
    private Bitmap _sourceBitmap;
    /**
     * Static and replaced on every with call; applyBlurEffect uses whichever context was passed
     * last.
     */
    private static Context _context;
    private static final int DEFAULT_BLUR = 10;

    public String image_path;
    public String blur_image_path;

    public UserProfilePicture(){
        this.image_path = "";
        this.blur_image_path = "";
    }

    public boolean existsBlurPicture() {
        // True when blur_image_path is non-empty.
        return !blur_image_path.equals("");
    }

    /**
     * Strips ".jpg" and every "/" from the server URL and compares the result to the local value.
     * For example, server "/a/u1.jpg" becomes "au1", so local "au1" returns false and anything
     * else returns true. Either argument null returns false.
     */
    public static boolean shouldReloadImage(String profile_local_url, String profile_server_url) {
        boolean shouldReloadImage = false;
        if (profile_local_url != null && profile_server_url != null) {
            String mProfileUrlServer = profile_server_url.replace(".jpg","").replace("/","");

            if (profile_local_url != null && !profile_local_url.equals(mProfileUrlServer)) {
                shouldReloadImage = true;
            }
        }
        return shouldReloadImage;
    }

    /**
     * Creates the shared instance once and then reuses it.
     */
    public static UserProfilePicture with(Context context) {
        _context = context;
        if (instance == null) {
            instance = new UserProfilePicture();
        }
        return instance;
    }

    /**
     * Blurs synchronously with radius DEFAULT_BLUR through ImageUtils and prints the elapsed
     * milliseconds, computed as nanoseconds divided by 1,000,000. Both stored bitmaps are
     * replaced.
     */
    public UserProfilePicture applyBlurEffect(Bitmap bitmap) {
        _sourceBitmap = bitmap;
        long startTime = System.nanoTime();

        _blurBitmap = ImageUtils.createBlurBitmap(_context, _sourceBitmap, DEFAULT_BLUR);

        long endTime = System.nanoTime();
        System.out.println("BLUR IMAGE Took: " + (endTime - startTime) / 1000000L + "ms");
        return this;
    }

    /**
     * Shows the blurred bitmap if one exists, otherwise the source bitmap, which is null if
     * applyBlurEffect never ran. A null imageView is ignored.
     */
    public UserProfilePicture into(ImageView imageView) {
        if (_blurBitmap != null && imageView != null) {
            imageView.setImageBitmap(_blurBitmap);
        }else if (imageView != null) {
            imageView.setImageBitmap(_sourceBitmap);
        }
        return this;
    }

    /**
     * Returns null before the first with call.
     */
    public static Bitmap getBlurBitmap() {
        return (instance!=null) ? instance._blurBitmap : null;
    }
}
