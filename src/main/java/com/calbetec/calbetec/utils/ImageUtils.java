package com.calbetec.calbetec.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.DisplayMetrics;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.calbetec.calbetec.classes.UserProfilePicture;
import com.calbetec.calbetec.controllers.ApplicationManager;
import com.calbetec.calbetec.controllers.CameraActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Picture helpers: server paths of resized variants, picture files kept by the app, decoding,
 * scaling, blurring and rotating bitmaps, and the phone's gallery and clipboard.
 *
 * Pictures are kept in two folders named "temp_pictures": a temporary one in the cache dir, and a
 * data one in the files dir for the user's own profile picture (flag "data"/"myProfile" true).
 * Inside them a picture stored under a name such as "pics/7.jpg", ".pics7" or "pics7" is the same
 * hidden file ".pics7": leading dots, ".jpg" and "/" are dropped and one dot is put in front.
 */
public class ImageUtils {

    private static final String PICTURES_FOLDER = "temp_pictures";
    private static final String BLUR_SUFFIX = "_blur";
    /**
     * Host of the full-size pictures, as LoopDiscussZoomPhotoActivity loads them.
     */
    private static final String PICTURES_HOST = "http://static.example/";

    /**
     * Inserts "_" + size before the extension: ("pics/7.jpg", 2) gives "pics/7_2.jpg", and a path
     * without extension gets it at the end. The server serves each size variant under that name.
     * A null path gives "".
     */
    public static String getResizedPath(String path, int size) {
        if (path == null) return "";
        if (path.equals("")) return path;
        int dot = path.lastIndexOf('.');
        if (dot <= path.lastIndexOf('/')) {
            return path + "_" + size;
        }
        return path.substring(0, dot) + "_" + size + path.substring(dot);
    }

    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        return CameraActivity.calculateInSampleSize(options, reqWidth, reqHeight);
    }

    /* ----------------------------- picture files ----------------------------- */

    private static File pictureFolder(Context context, boolean data, String folder) {
        File root = new File(data ? context.getFilesDir() : context.getCacheDir(), PICTURES_FOLDER);
        File dir = (folder == null || folder.equals("")) ? root : new File(root, folder);
        dir.mkdirs();
        return dir;
    }

    private static File pictureFile(Context context, boolean data, String folder, String name) {
        String key = name.replace(".jpg", "").replace("/", "");
        while (key.startsWith(".")) {
            key = key.substring(1);
        }
        return new File(pictureFolder(context, data, folder), "." + key);
    }

    private static File profileFile(Context context, boolean myProfile, String name, boolean blur) {
        File file = pictureFile(context, myProfile, "", name);
        return blur ? new File(file.getParentFile(), file.getName() + BLUR_SUFFIX) : file;
    }

    public static boolean pictureFileExists(Context context, String folder, String name) {
        return pictureFile(context, false, folder, name).exists();
    }

    /**
     * Copies source into the folder under name and returns the copy's path. If the copy fails, the
     * source's own path is returned.
     */
    public static String setTempPictureFile(Context context, String folder, String name, File source, boolean data) {
        File target = pictureFile(context, data, folder, name);
        try {
            copy(new FileInputStream(source), new FileOutputStream(target));
            return target.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace(System.out);
            return source.getAbsolutePath();
        }
    }

    /**
     * The stored picture decoded at about the screen's size, or null if there is none.
     */
    public static Bitmap getTempPictureFile(Context context, boolean data, String folder, String name) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return getTempPictureFile(context, data, folder, name, metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * The stored picture decoded at no less than width x height, or null if there is none.
     */
    public static Bitmap getTempPictureFile(Context context, boolean data, String folder, String name, int width, int height) {
        File file = pictureFile(context, data, folder, name);
        return file.exists() ? decodeFile(file.getPath(), width, height) : null;
    }

    /**
     * Writes the bitmap as a JPEG named name + ".jpg" in the temporary folder and returns the file,
     * replacing an earlier one of that name.
     */
    public static File getTempPictureFile(Context context, String name, Bitmap bitmap) {
        File file = new File(pictureFolder(context, false, ""), name + ".jpg");
        writeJpeg(bitmap, file);
        return file;
    }

    /**
     * Writes the camera's JPEG bytes as fileName + ".jpg" in the temporary folder and returns its
     * path, or "" if writing failed.
     */
    public static String setTempTakenPhoto(Context context, byte[] data, String fileName) {
        File file = new File(pictureFolder(context, false, ""), fileName + ".jpg");
        try {
            OutputStream out = new FileOutputStream(file);
            out.write(data);
            out.close();
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace(System.out);
            return "";
        }
    }

    /**
     * The user's own profile picture: name is a local file path (a newly chosen photo) or the name
     * of the stored profile picture. Decoded at no less than width x height; null if absent.
     */
    public static Bitmap getProfileCachePictureFile(Context context, String name, int width, int height) {
        File file = new File(name);
        if (!file.isAbsolute()) {
            file = pictureFile(context, true, "", name);
        }
        return file.exists() ? decodeFile(file.getPath(), width, height) : null;
    }

    /**
     * A profile picture stored by setUserProfileTempPictures, sharp or blurred; null if absent.
     */
    public static Bitmap getUserProfileTempPicture(Context context, boolean myProfile, String name, boolean blur) {
        File file = profileFile(context, myProfile, name, blur);
        return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    /**
     * Stores a profile picture and its blurred copy (either may be null) under name, and records
     * their paths in userProfilePicture when one is given.
     */
    public static void setUserProfileTempPictures(UserProfilePicture userProfilePicture, Context context, boolean myProfile,
                                                  String name, Bitmap picture, Bitmap blurPicture) {
        if (picture != null) {
            File file = profileFile(context, myProfile, name, false);
            writeJpeg(picture, file);
            if (userProfilePicture != null) userProfilePicture.image_path = file.getAbsolutePath();
        }
        if (blurPicture != null) {
            File file = profileFile(context, myProfile, name, true);
            writeJpeg(blurPicture, file);
            if (userProfilePicture != null) userProfilePicture.blur_image_path = file.getAbsolutePath();
        }
    }

    /**
     * The picture named name (a file path, or a picture stored in the temporary folder or its
     * "images" folder), blurred, as a drawable; null if there is none.
     */
    public static Drawable getTempBlurPicture(Context context, String name) {
        if (name == null || name.equals("")) return null;
        File file = new File(name);
        if (!file.isAbsolute() || !file.exists()) {
            file = pictureFile(context, false, "images", name);
            if (!file.exists()) file = pictureFile(context, false, "", name);
        }
        if (!file.exists()) return null;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        Bitmap bitmap = decodeFile(file.getPath(), metrics.widthPixels / 2, metrics.heightPixels / 2);
        if (bitmap == null) return null;
        return new BitmapDrawable(context.getResources(), createBlurBitmap(context, bitmap, 10));
    }

    /**
     * Deletes the profile pictures (the files directly in the folder), keeping its sub-folders.
     */
    public static void removeTempPictureFolder(Context context, boolean myProfile) {
        File[] files = pictureFolder(context, myProfile, "").listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.isFile()) file.delete();
        }
    }

    public static void removeDataTempPictureFolder(Context context) {
        delete(new File(context.getFilesDir(), PICTURES_FOLDER));
    }

    /**
     * Deletes the temporary folder of the running application.
     */
    public static void removeAllTempFolders() {
        ApplicationManager app = ApplicationManager.getInstance();
        if (app != null) {
            delete(new File(app.getCacheDir(), PICTURES_FOLDER));
        }
    }

    /* ----------------------------- bitmaps ----------------------------- */

    /**
     * Decodes the file no smaller than width x height where it can (a power-of-two sample size)
     * and turns it upright by its EXIF orientation. Null if it cannot be decoded.
     */
    private static Bitmap decodeFile(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (width > 0 && height > 0) {
            options.inSampleSize = calculateInSampleSize(options, width, height);
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) return null;

        int degrees = 0;
        try {
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degrees = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degrees = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degrees = 270;
                    break;
            }
        } catch (IOException e) {
            // No EXIF data: the picture stays as decoded.
        }
        if (degrees == 0) return bitmap;
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * The picture file cut to the centre and scaled to exactly width x height (a thumbnail).
     */
    public static Bitmap doImageFileScaleCrop(String path, int width, int height) {
        Bitmap bitmap = decodeFile(path, width, height);
        if (bitmap == null || width <= 0 || height <= 0) return bitmap;
        return ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
    }

    /**
     * A blurred copy, a quarter of the source's size, each pixel the average of the
     * (2 * radius + 1)-pixel square around it (a box blur run twice).
     */
    public static Bitmap createBlurBitmap(Context context, Bitmap source, int radius) {
        int w = Math.max(1, source.getWidth() / 4);
        int h = Math.max(1, source.getHeight() / 4);
        Bitmap bitmap = Bitmap.createScaledBitmap(source, w, h, true).copy(Bitmap.Config.ARGB_8888, true);
        int[] pixels = new int[w * h];
        int[] buffer = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int pass = 0; pass < 2; pass++) {
            boxBlur(pixels, buffer, w, h, radius, 1, w);   // rows
            boxBlur(buffer, pixels, h, w, radius, w, 1);   // columns
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * Averages each of `lines` lines of `length` pixels over a window of 2 * radius + 1, clamped at
     * the ends. step is the distance between pixels of a line, lineStep between lines.
     */
    private static void boxBlur(int[] in, int[] out, int length, int lines, int radius, int step, int lineStep) {
        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                for (int k = Math.max(0, i - radius); k <= Math.min(length - 1, i + radius); k++) {
                    int c = in[start + k * step];
                    a += c >>> 24;
                    r += (c >> 16) & 0xFF;
                    g += (c >> 8) & 0xFF;
                    b += c & 0xFF;
                    n++;
                }
                out[start + i * step] = ((a / n) << 24) | ((r / n) << 16) | ((g / n) << 8) | (b / n);
            }
        }
    }

    /* ----------------------------- gallery and clipboard ----------------------------- */

    /**
     * The file path behind a picked picture's uri, or null if it has none.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) return null;
        if ("file".equals(uri.getScheme())) return uri.getPath();
        String path = null;
        try {
            Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) path = cursor.getString(0);
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
        return path;
    }

    /**
     * Paths of the gallery's pictures, newest first; a non-empty bucket keeps only that album's.
     */
    public static ArrayList<String> getPhotosFromGallery(ContentResolver contentResolver, String bucket) {
        ArrayList<String> paths = new ArrayList<String>();
        boolean all = bucket == null || bucket.equals("");
        Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.ImageColumns.DATA},
                all ? null : MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME + " = ?",
                all ? null : new String[]{bucket},
                MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String path = cursor.getString(0);
                if (path != null) paths.add(path);
            }
            cursor.close();
        }
        return paths;
    }

    public static void saveBitmapOnGallery(ContentResolver contentResolver, Bitmap bitmap, String title, String description) {
        MediaStore.Images.Media.insertImage(contentResolver, bitmap, title, description);
    }

    /**
     * Loads the picture at its server path (size variant 1) at width x height and adds it to the
     * gallery, titled with the loop's name.
     */
    public static void savePhotoToGallery(final Context context, String path, final String title, int width, int height) {
        if (width <= 0 || height <= 0) {
            width = Target.SIZE_ORIGINAL;
            height = Target.SIZE_ORIGINAL;
        }
        final ContentResolver contentResolver = context.getContentResolver();
        Glide.with(context)
                .load(PICTURES_HOST + getResizedPath(path, 1))
                .asBitmap()
                .into(new SimpleTarget<Bitmap>(width, height) {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        saveBitmapOnGallery(contentResolver, resource, title, title);
                    }
                });
    }

    /**
     * Puts the picture's address (size variant 1) on the clipboard as an image link.
     */
    public static void copyImageToClipBoard(Context context, String path, int width, int height) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newRawUri("image", Uri.parse(PICTURES_HOST + getResizedPath(path, 1))));
    }

    /* ----------------------------- files ----------------------------- */

    private static void writeJpeg(Bitmap bitmap, File file) {
        try {
            OutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace(System.out);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) delete(child);
        }
        file.delete();
    }
}
