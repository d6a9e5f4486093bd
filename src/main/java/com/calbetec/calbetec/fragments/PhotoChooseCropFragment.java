/*
 * Loads a chosen photo, fits it into a screen-sized black image and shows it in a pinch-zoom view
 * under a square overlay whose side is the screen width. The work runs in ProcessChosenPhoto:
 * doInBackground decodes the image from mPath, or reuses an existing bitmap, and scales it, and
 * onPostExecute stores the source bitmap in mPhotoBitmap and displays the result. rotatePhoto
 * rotates mPhotoBitmap and runs the task again. processTask blocks a second rotation until the
 * current one is shown. cropAndChoosePhoto returns either the untouched source or, once the user
 * has panned or zoomed, the part of the view under the overlay.
 */
package com.calbetec.calbetec.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
import com.calbetec.calbetec.R;
import com.calbetec.calbetec.controllers.PhotoChooseActivity;
import com.calbetec.calbetec.utils.ImageViewUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.concurrent.ExecutionException;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class PhotoChooseCropFragment extends Fragment {
    private static final String ARG_PARAM_PATH = "path";
    private static final String ARG_PARAM_LOOP_ID = "loop_id";
    private static final String ARG_PARAM_LOOP_NAME = "loop_name";
    private PhotoView mPinchImageView;
    private int screenHeight;
    private int screenWidth;
    private RelativeLayout mMiddleOverlayChoosePhoto;
    private boolean showPhotoCrop;
    private PhotoChooseActivity mActivity;
    private ProcessChosenPhoto processTask = null;
    private Bitmap mPhotoBitmap;
    private Bitmap mCorrectedImage;
    private int pinchAreaHeight;
    private int pinchAreaWidth;
    /**
     * Vertical offset added to the top position of the photo in postProcessBitamp; it stays 0
     * here.
     */
    private int headerHeight = 0;
    private Paint paint;
    private boolean isCorrected;
    /**
     * Set by the matrix listener; decides whether cropAndChoosePhoto crops the view or returns the
     * source bitmap.
     */
    private boolean hasDoneZoom = false;
    private String mPath;
    private long mLoopId;
    private String mLoopName;
    private File mPhotoFile;

    public PhotoChooseCropFragment() {
    }

    public static PhotoChooseCropFragment create(String path, long loopId, String loopName) {
        PhotoChooseCropFragment fragment = new PhotoChooseCropFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM_PATH, path);
        args.putLong(ARG_PARAM_LOOP_ID, loopId);
        args.putString(ARG_PARAM_LOOP_NAME, loopName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mPath = getArguments().getString(ARG_PARAM_PATH);
            mLoopId = getArguments().getLong(ARG_PARAM_LOOP_ID);
            mLoopName = getArguments().getString(ARG_PARAM_LOOP_NAME);
        }
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
    }

    /**
     * Sizes the overlay before showPhotoCrop so the overlay already has its square size when the
     * photo is first shown.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_photo_choose_crop, container, false);
        mMiddleOverlayChoosePhoto = (RelativeLayout) v.findViewById(R.id.middleOverlayChoosePhoto);
        mPinchImageView = (PhotoView) v.findViewById(R.id.pinchImage);
        correctPhotoChooseSquareDimensions();
        showPhotoCrop();
        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mActivity = (PhotoChooseActivity) getActivity();
        } catch (Exception e) {
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }

    /**
     * Recycles both bitmaps and removes the drawable, so the view no longer holds a bitmap that
     * has been recycled.
     */
    public void clearBitmaps(){
        if (mPhotoBitmap!=null){
            mPhotoBitmap.recycle();
            mPhotoBitmap=null;
        }
        if (mCorrectedImage!=null){
            mCorrectedImage.recycle();
            mCorrectedImage=null;
        }

        if (mPinchImageView!=null){
            mPinchImageView.setImageDrawable(null);
        }
    }

    private void setPaint() {
        if (paint != null) {
            paint = null;
        }
        paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * pinchAreaHeight is the screen height less the status bar and action bar. Example: 1920 - 63
     * - 168 = 1689. With no activity it keeps its previous value, 0 at first.
     */
    private void setDimensions() {
        pinchAreaWidth = screenWidth;
        if (mActivity != null) {
            pinchAreaHeight = screenHeight - mActivity.getStatusBarHeight() - mActivity.getActionBarSize();
        }
        System.out.println("00 headerHeight: " + headerHeight);
        System.out.println("00 pinchAreaWidth: " + pinchAreaWidth);
        System.out.println("00 pinchAreaHeight: " + pinchAreaHeight);
    }

    /**
     * setDimensions must run before loadImage, because postProcessBitamp sizes its output from
     * pinchAreaWidth and pinchAreaHeight.
     */
    private void showPhotoCrop() {
        showPhotoCrop = true;
        long startTime = System.nanoTime();
        setPaint();
        setDimensions();
        loadImage();
        setPhotoZoomHandler();
        long stopTime = System.nanoTime();
        double elapsedTime = (stopTime - startTime) / 1000000000.0;
        System.out.println("22222 timeeeeeeeeeee: " + elapsedTime);
    }

    /**
     * With no bitmap yet, the task decodes mPath. Otherwise it only re-scales the existing bitmap,
     * so the empty string argument is never read.
     */
    private void loadImage() {
        if (mPhotoBitmap == null) {
            new ProcessChosenPhoto(screenWidth, null).execute(mPath);
        } else {
            new ProcessChosenPhoto(screenWidth, mPhotoBitmap).execute("");
        }
    }

    private void setPhotoZoomHandler() {
        if (mPinchImageView != null) {
            mPinchImageView.setOnMatrixChangeListener(new PhotoViewAttacher.OnMatrixChangedListener() {
                @Override
                public void onMatrixChanged(RectF rect) {
                    // Any move of the displayed rect away from the origin counts as zoom or pan. A
                    // rect back at (0,0) clears the flag again.
                    hasDoneZoom = !(rect.left == 0 && rect.top == 0);
                }
            });
        }
    }

    /**
     * Makes the crop overlay a square of screenWidth by screenWidth with no margins, for example
     * 1080 x 1080.
     */
    private void correctPhotoChooseSquareDimensions() {
        int total_surface = screenWidth;
        RelativeLayout.LayoutParams middleOverlay_params = (RelativeLayout.LayoutParams) mMiddleOverlayChoosePhoto.getLayoutParams();
        middleOverlay_params.width = screenWidth;
        middleOverlay_params.height = total_surface;
        middleOverlay_params.setMargins(0, 0, 0, 0);
        mMiddleOverlayChoosePhoto.setLayoutParams(middleOverlay_params);
    }

    private void correctCropArea() {
        System.out.println("correctCropArea -----------------------");
        System.out.println("the_imagethe_imagethe_image: " + mPhotoBitmap);
        if (mPhotoBitmap != null) {
            isCorrected = true;
        }
    }

    /**
     * Renders the view as it now looks, including zoom and pan, into a bitmap the size of the
     * view.
     */
    private Bitmap getCurrentDisplayedImage() {
        Bitmap result = Bitmap.createBitmap(mPinchImageView.getWidth(), mPinchImageView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(result);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL);
        c.drawBitmap(result, mPinchImageView.getMatrix(), paint);
        mPinchImageView.draw(c);
        return result;
    }

    /**
     * Maps the overlay's bounds from view coordinates into the snapshot's pixels. The overlay
     * offset is taken relative to the rect returned by ImageViewUtil.getBitmapRectCenterInside,
     * then multiplied by the ratio of snapshot size to that rect. Example: snapshot 1080 wide and
     * rect 1080 wide give a factor of 1, so the crop equals the overlay's on-screen bounds.
     */
    private Bitmap getCroppedImage() {
        Bitmap mCurrentDisplayedBitmap = getCurrentDisplayedImage();
        Rect displayedImageRect = ImageViewUtil.getBitmapRectCenterInside(mCurrentDisplayedBitmap, mPinchImageView);

        float actualImageWidth = mCurrentDisplayedBitmap.getWidth();
        float displayedImageWidth = displayedImageRect.width();
        float scaleFactorWidth = actualImageWidth / displayedImageWidth;

        float actualImageHeight = mCurrentDisplayedBitmap.getHeight();
        float displayedImageHeight = displayedImageRect.height();
        float scaleFactorHeight = actualImageHeight / displayedImageHeight;

        float cropWindowX = (mMiddleOverlayChoosePhoto.getLeft() - displayedImageRect.left);
        float cropWindowY = (mMiddleOverlayChoosePhoto.getTop() - displayedImageRect.top);
        float cropWindowWidth = mMiddleOverlayChoosePhoto.getWidth();
        float cropWindowHeight = mMiddleOverlayChoosePhoto.getHeight();

        float actualCropX = cropWindowX * scaleFactorWidth;
        float actualCropY = cropWindowY * scaleFactorHeight;
        float actualCropWidth = cropWindowWidth * scaleFactorWidth;
        float actualCropHeight = cropWindowHeight * scaleFactorHeight;

        Bitmap croppedBitmap = Bitmap.createBitmap(mCurrentDisplayedBitmap, (int) actualCropX, (int) actualCropY, (int) actualCropWidth, (int) actualCropHeight);

        // Copies the crop onto a black-filled bitmap using the paint made in setPaint, so the
        // intermediate crop can be recycled.
        Bitmap newBitmap = Bitmap.createBitmap((int) actualCropWidth, (int) actualCropHeight, croppedBitmap.getConfig());

        Canvas canvas = new Canvas(newBitmap);
        canvas.drawColor(Color.BLACK);
        canvas.drawBitmap(croppedBitmap, 0, 0, paint);
        croppedBitmap.recycle();

        return newBitmap;
    }

    /**
     * Without zoom or pan this returns mPhotoBitmap itself, the unscaled source, not the framed
     * image on screen.
     */
    public Bitmap cropAndChoosePhoto() {
        return hasDoneZoom ? getCroppedImage() : mPhotoBitmap;
    }

    public void rotatePhoto() {
        // Runs only when a photo is loaded and no rotation task is pending. processTask is cleared
        // in onPostExecute, which lets the next rotation through.
        if (mPhotoBitmap != null && processTask == null) {
            Matrix mtx = new Matrix();
            mtx.preRotate(90);
            Bitmap rotated = Bitmap.createBitmap(mPhotoBitmap, 0, 0, mPhotoBitmap.getWidth(), mPhotoBitmap.getHeight(), mtx, false);
            // The old bitmap is recycled only after createBitmap has copied it into rotated.
            mPhotoBitmap.recycle();
            mPhotoBitmap = rotated;
            // Re-runs the scaling and framing on the rotated source, so the view shows the new
            // orientation.
            processTask = new ProcessChosenPhoto(screenWidth, mPhotoBitmap);
            processTask.execute("");
        }
    }

    /**
     * Produces the framed image to display from either a path or a bitmap given to the
     * constructor. width is used only as the Glide target size.
     */
    private class ProcessChosenPhoto extends AsyncTask<String, Void, Bitmap> {
        private final Bitmap bitmap;
        private final int width;
        private Bitmap originalbitmap = null;
        private boolean loadFromUrl = false;

        public ProcessChosenPhoto(int width, Bitmap bitmap) {
            this.bitmap = bitmap;
            this.width = width;
        }

        /**
         * Recycles any current source first, then tries the content resolver. If opening the
         * stream throws, loadFromUrl stays false and Glide loads the path into a width x width
         * bitmap instead. Errors on the stream path are swallowed, so bm can come back null.
         */
        private Bitmap loadBitmap(String url) {
            Bitmap bm = null;
            if (mPhotoBitmap != null) {
                mPhotoBitmap.recycle();
                mPhotoBitmap = null;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try {
                InputStream is = getActivity().getContentResolver().openInputStream(Uri.parse(url));
                BufferedInputStream buf = new BufferedInputStream(is);
                loadFromUrl = true;
                options.inJustDecodeBounds = false;
                bm = BitmapFactory.decodeStream(buf, null, options);
                is.close();
                buf.close();
            } catch (Exception e) {
            }
            if (!loadFromUrl) {
                FutureTarget<Bitmap> futureTarget = Glide.with(getActivity()).load(url).asBitmap().into(width, width);
                try {
                    bm = futureTarget.get();
                } catch (ExecutionException | InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return bm;
        }

        /**
         * Scales the bitmap so its longer side is at most screenWidth. Example: 2000 x 1000 with
         * screenWidth 1080 gives scale 0.54, so 1080 x 540. It then draws the result on a black
         * pinchAreaWidth x pinchAreaHeight canvas.
         */
        private Bitmap postProcessBitamp(Bitmap bitmap) {
            if (bitmap == null) {
                return null;
            }
            if (bitmap.isRecycled()) {
                return null;
            }
            Matrix matrix = new Matrix();
            float scalex = 1;
            float scaley = 1;
            if (bitmap.getHeight() > screenWidth || bitmap.getWidth() > screenWidth) {
                if (bitmap.getWidth() > bitmap.getHeight()) {
                    scalex = (float) screenWidth / (float) bitmap.getWidth();
                    scaley = scalex;
                } else if (bitmap.getHeight() > bitmap.getWidth()) {
                    scaley = (float) screenWidth / (float) bitmap.getHeight();
                    scalex = scaley;
                } else if (bitmap.getHeight() > screenWidth || bitmap.getWidth() > screenWidth) {
                    scaley = (float) screenWidth / (float) bitmap.getHeight();
                    scalex = scaley;
                }
            }

            matrix.preScale(scalex, scaley);
            Bitmap scaled = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
            // This local shadows the field of the same name, so the field is not set here.
            Bitmap mCorrectedImage = Bitmap.createBitmap(pinchAreaWidth, pinchAreaHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas();
            canvas.setBitmap(mCorrectedImage);
            Paint paint = new Paint();
            paint.setColor(Color.BLACK);
            canvas.drawRect(new Rect(0, 0, pinchAreaWidth, pinchAreaHeight), paint);

            // A short image is centred vertically inside the top screenWidth square. Example: 540
            // high gives top = 0 + (1080 - 540) / 2 = 270, and left is centred too when the image
            // is narrower.
            if (scaled.getHeight() < screenWidth) {
                int top = headerHeight + (screenWidth - scaled.getHeight()) / 2;
                int left = 0;
                if (scaled.getWidth() < screenWidth) {
                    left = (screenWidth - scaled.getWidth()) / 2;
                }
                canvas.drawBitmap(scaled, left, top, paint);
            } else {
                // Full-height images sit at the top and are centred horizontally. The offset is 0
                // when the width equals screenWidth.
                canvas.drawBitmap(scaled, (screenWidth - scaled.getWidth()) / 2, headerHeight, paint);
            }
            scaled.recycle();
            return mCorrectedImage;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap bitmap = null;
            // Skips all work when the fragment is detached, the activity is finishing or the task
            // was cancelled. A null result then leads to the error toast.
            if (isAdded() && getActivity() != null && !getActivity().isFinishing()) {
                if (!isCancelled()) {
                    if (this.bitmap == null) {
                        originalbitmap = loadBitmap(params[0]);
                    } else {
                        originalbitmap = this.bitmap;
                    }

                    if (originalbitmap != null) {
                        bitmap = postProcessBitamp(originalbitmap);
                    }

                }
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            if (result == null) {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    Toast.makeText(getActivity(), R.string.error_processing_image, Toast.LENGTH_LONG).show();
                }
            }
            else {
                try {
                    // The unscaled source becomes mPhotoBitmap, so later rotations and
                    // cropAndChoosePhoto work from it, not from the framed copy.
                    mPhotoBitmap = originalbitmap;
                    // Starts the view at full transparency and fades the new image in.
                    mPinchImageView.setAlpha(0f);
                    mPinchImageView.setImageBitmap(result);
                    mPinchImageView.animate().alpha(1);
                    processTask = null;
                } catch (Exception e) {
                }
            }
        }
    }

}
