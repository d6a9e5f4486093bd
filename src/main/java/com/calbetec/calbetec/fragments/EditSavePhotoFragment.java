/*
 * Shows a captured camera photo and writes a copy of it to a temporary file. The JPEG bytes, a
 * rotation and an ImageParameters arrive either through the argument bundle built by newInstance
 * or later through setPhotoData. Both paths run ProcessPhotoTaken, which decodes the bytes scaled
 * toward the screen width, rotates them and shows the result in the ImageView. On success it
 * starts SavePhotoTaken, whose file becomes the value of getPhotoPath, while getPhotoBitmap
 * returns the shown bitmap. The host must be a CameraActivity2, which supplies the toolbar height
 * and controls its menu buttons.
 */
package com.calbetec.calbetec.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.calbetec.calbetec.R;
import com.calbetec.calbetec.classes.ImageParameters;
import com.calbetec.calbetec.controllers.CameraActivity2;
import com.calbetec.calbetec.utils.ImageUtils;

import java.io.File;

public class EditSavePhotoFragment extends Fragment {

    public static final String TAG = EditSavePhotoFragment.class.getSimpleName();

    private static final int REQUEST_STORAGE = 1;
    public static final String BITMAP_KEY = "bitmap_byte_array";
    public static final String ROTATION_KEY = "rotation";
    public static final String IMAGE_INFO = "image_info";

    private CameraActivity2 mParentActivty;

    /**
     * Path of the saved temp file, null until SavePhotoTaken succeeds; getPhotoPath turns null
     * into an empty string.
     */
    private File mPathFile;
    private ImageView photoImageView;

    private Bitmap mActualBitmap;
    private int screenWidth;
    private int mToolbarHeight;
    /**
     * Height given to the ImageView, computed only in onViewCreated, so setPhotoData reuses the
     * last value.
     */
    private int mPreviewHeight;

    public EditSavePhotoFragment() {
    }

    /**
     * Packs the arguments under BITMAP_KEY, ROTATION_KEY and IMAGE_INFO, the keys onViewCreated
     * reads back; with the bare constructor getArguments is null and onViewCreated throws on the
     * first read.
     */
    public static EditSavePhotoFragment newInstance(final byte[] bitmapByteArray, final int rotation, @NonNull final ImageParameters parameters) {
        final EditSavePhotoFragment fragment = new EditSavePhotoFragment();
        final Bundle args = new Bundle();
        args.putByteArray(BITMAP_KEY, bitmapByteArray);
        args.putInt(ROTATION_KEY, rotation);
        args.putParcelable(IMAGE_INFO, parameters);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that is not a CameraActivity2 fails here with a ClassCastException.
        mParentActivty = (CameraActivity2) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_edit_save_photo, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        screenWidth = displayMetrics.widthPixels;
        mToolbarHeight = mParentActivty.getActionBarSize();

        Log.d(TAG, "mToolbarHeight height "+mToolbarHeight);

        final int rotation = getArguments().getInt(ROTATION_KEY);
        byte[] data = getArguments().getByteArray(BITMAP_KEY);
        final ImageParameters imageParameters = getArguments().getParcelable(IMAGE_INFO);
        // Without parameters nothing is decoded and photoImageView stays null.
        if(imageParameters != null) {

            photoImageView = (ImageView) view.findViewById(R.id.photo);
            checkOrientation(imageParameters);
            // For example a 1920 px preview with a 168 px toolbar gives 1920 - 2*168 = 1584 px.
            mPreviewHeight = imageParameters.mPreviewHeight - mToolbarHeight* 2;
            Log.d(TAG, "aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa height "+mPreviewHeight);
            new ProcessPhotoTaken(imageParameters, rotation, photoImageView).execute(data);


        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResumeonResumeonResume");
        ((CameraActivity2) getActivity()).hideOrShowBackArrow(true);
        ((CameraActivity2) getActivity()).hideOrShowCloseButtonMenuItem(false);
    }


    public String getPhotoPath() {
        return mPathFile == null ? "" : mPathFile.getAbsolutePath();
    }


    private void savePicture() {
        requestForPermission();
    }

    private void requestForPermission() {
    }

    /**
     * Writes the current orientation into the passed object itself, so the caller's instance
     * carries the change into ProcessPhotoTaken.
     */
    private void checkOrientation(ImageParameters imageParameters) {
        imageParameters.mIsPortrait =
                (getResources().getConfiguration().orientation ==
                        Configuration.ORIENTATION_PORTRAIT);
    }


    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Forwards to the base class only for an OK result that is not a REQUEST_STORAGE result
        // carrying data; every other result stops here.
        if (Activity.RESULT_OK == resultCode && (REQUEST_STORAGE != requestCode || null == data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Reprocesses new photo data in an existing view, reusing photoImageView and mPreviewHeight
     * from onViewCreated; only the orientation is refreshed.
     */
    public void setPhotoData(final byte[] data, final int rotation, final ImageParameters imageParameters) {
        if(imageParameters != null) {
            checkOrientation(imageParameters);
            new ProcessPhotoTaken(imageParameters, rotation, photoImageView).execute(data);
        }
    }

    public Bitmap getPhotoBitmap() {
        return mActualBitmap;
    }

    private class ProcessPhotoTaken extends AsyncTask<byte[], Void, Integer> {
        private Bitmap bitmapImage;
        private File pathFile;
        private final ImageParameters imageParameters;
        private final int rotation;
        private final ImageView photoImageView;

        public ProcessPhotoTaken(final ImageParameters imageParameters, final int rotation, final ImageView photoImageView) {
            this.imageParameters = imageParameters;
            this.rotation = rotation;
            this.photoImageView = photoImageView;
        }

        /**
         * Aims at a width of screenWidth: the bounds pass fills outWidth, ImageUtils picks
         * inSampleSize, and inDensity/inTargetDensity add a scale of
         * inSampleSize*reqWidth/outWidth. With outWidth 4000, screenWidth 1080 and an inSampleSize
         * of 2, sampling gives 2000 px and the 2160/4000 scale brings it to 1080 px.
         */
        private Bitmap decodeSampledBitmapFromByte(final byte[] bitmapBytes) {

            final int reqWidth = screenWidth;
            final int reqHeight = screenWidth;

            // First decode with inJustDecodeBounds=true to check dimensions
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            options.inMutable = true;
            options.inBitmap= BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.length, options);
            System.out.println("aaaaaaaaaaaa"+options.outWidth);
            System.out.println("aaaaaaaaaaaa"+options.outHeight);
            // Calculate inSampleSize
            options.inSampleSize = ImageUtils.calculateInSampleSize(options, reqWidth, reqHeight);
            System.out.println("inSampleSize"+options.inSampleSize);

            // Decode bitmap with inSampleSize set
            options.inScaled = true;
            options.inDensity = options.outWidth;
            options.inTargetDensity = options.inSampleSize * reqWidth;
            // Must be false so the second call returns pixels rather than only bounds.
            options.inJustDecodeBounds = false;
            options.inPurgeable  = true;
            options.inInputShareable = true;
            return BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.length, options);
        }

        /**
         * Rotates by the given degrees; createBitmap recomputes the bounds, so a 90 degree turn of
         * 1080x810 gives 810x1080. The source is recycled because only the rotated copy is kept.
         */
        private Bitmap rotatePicture(final byte[] data) {
            Bitmap bitmap = decodeSampledBitmapFromByte(data);
            Log.d(TAG, "original bitmap width "+bitmap.getWidth()+ " height "+bitmap.getHeight());
            if (rotation != 0) {
                Bitmap oldBitmap = bitmap;
                Matrix matrix = new Matrix();
                matrix.postRotate(rotation);
                bitmap = Bitmap.createBitmap(
                        oldBitmap, 0, 0, oldBitmap.getWidth(), oldBitmap.getHeight(), matrix, false
                );
                oldBitmap.recycle();
            }
            Log.d(TAG, "new bitmap width "+bitmap.getWidth()+ " height "+bitmap.getHeight());
            return bitmap;
        }

        @Override
        protected Integer doInBackground(byte[]... params) {
            int status;
            try {
                bitmapImage = rotatePicture(params[0]);
                status = 1;
            } catch (Exception ex) {
                status = -1;
                ex.printStackTrace(System.out);
            }
            return status;
        }

        @Override
        protected void onPostExecute(final Integer result) {
            super.onPostExecute(result);
            // Only the success status touches the view and fields; on -1 the previous bitmap and
            // path stay.
            if (result == 1) {
                try {
                    // pathFile is never assigned in this task, so this sets mPathFile to null
                    // until SavePhotoTaken finishes.
                    mPathFile = pathFile;
                    if(photoImageView != null) {
                        photoImageView.getLayoutParams().width = screenWidth;
                        photoImageView.getLayoutParams().height = mPreviewHeight;
                        if(bitmapImage != null)
                            photoImageView.setImageBitmap(bitmapImage);
                    }

                    if(bitmapImage != null) {
                        // mActualBitmap is set as the save starts, so getPhotoBitmap can return a
                        // bitmap while getPhotoPath still gives an empty string.
                        new SavePhotoTaken().execute(bitmapImage);
                        mActualBitmap = bitmapImage;
                    }

                } catch (Exception ex) {
                    ex.printStackTrace(System.out);
                }
            }
        }
    }

    /**
     * Writes the bitmap through ImageUtils under the name tmp_profile_pic and publishes the file
     * on the main thread; a failure leaves mPathFile as it was.
     */
    private class SavePhotoTaken extends AsyncTask<Bitmap, Void, Integer> {
        private File pathFile;

        @Override
        protected Integer doInBackground(final Bitmap... params) {
            int status;
            try {
                pathFile = ImageUtils.getTempPictureFile(getContext(), "tmp_profile_pic", params[0]);
                status = 1;
            } catch (Exception ex) {
                status = -1;
                ex.printStackTrace(System.out);
            }
            return status;
        }

        @Override
        protected void onPostExecute(final Integer result) {
            super.onPostExecute(result);
            if (result == 1) {
                try {
                    mPathFile = pathFile;
                } catch (Exception ex) {
                    ex.printStackTrace(System.out);
                }
            }
        }
    }
}
