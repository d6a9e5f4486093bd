package com.calbetec.calbetec.utils;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.Toast;

import com.calbetec.calbetec.R;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("deprecation")
public class CameraPreview extends ViewGroup implements SurfaceHolder.Callback {

    private static final String TAG = "CAMERAPREVIEW2";
    private SurfaceHolder mHolder;
    private Camera camera;
    /**
     * Shared by all instances. It is opened in onResume and is released and nulled only in
     * stopPreviewAndFreeCamera and switchCameraType.
     */
    private static Camera mCamera;
    private Camera.Size mPreviewSize;
    private List<Camera.Size> mSupportedPreviewSizes;
    private SurfaceView mSurfaceView;
    private boolean aspect_radio_corrected = false;

    private boolean makingFocus = false;

    private int widthPixels;
    private int heightPixels;
    private int rotation = 0;
    private int currentCameraId;


    public CameraPreview(Context context) {
        super(context);

        if (isInEditMode()) {
            return;
        }
        init();
    }

    public CameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (isInEditMode()) {
            return;
        }
        init();
    }

    public CameraPreview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (isInEditMode()) {
            return;
        }
        init();
    }

    private void init() {

        System.out.println("PROCESS: init");

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        widthPixels = displayMetrics.widthPixels;
        heightPixels = displayMetrics.heightPixels;

        // Инициализируем камеру в SurfaceView

        mSurfaceView = new SurfaceView(getContext());
        addView(mSurfaceView);


        // Устанавливаем callback, мы будем получать события
        mHolder = mSurfaceView.getHolder();
        mHolder.addCallback(this);
        // Needed for camera preview before API 11; the setting is ignored on newer versions.
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        System.out.println("CameraPreview2 onLayout");

    }

    /**
     * Preview starts only if onResume already opened the camera; otherwise the new surface stays
     * empty.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        System.out.println("CameraPreview2 surfaceCreated");
        // Установка объекта для захвата видео с камеры устройства

        try {
            if (mCamera != null) {
                mCamera.setPreviewDisplay(mHolder);
                mCamera.startPreview();
            }
        } catch (IOException exception) {
            Log.e(TAG, "IOException caused by setPreviewDisplay()", exception);
        }
    }


    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        System.out.println("CameraPreview2 surfaceChanged");
    }


    /**
     * Stops the preview but keeps the camera open; another surface can restart it.
     */
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        System.out.println("CameraPreview2 surfaceDestroyed");
        if (mCamera != null) {
            mCamera.stopPreview();
        }
    }


    public void destroy() {
        stopPreviewAndFreeCamera();
    }


    public void onResume() {

        System.out.println("CameraPreview2 mCamera" + mCamera);
        if (mCamera == null) {
            // Opens the chosen camera (the back one at first) while no camera is held. Camera.open
            // throws a RuntimeException if the camera is unavailable.
            mCamera = Camera.open(currentCameraId);
        }

    }


    /**
     * Releases the camera for other applications; onResume opens it again.
     */
    public void onPause() {
        stopPreviewAndFreeCamera();
    }


    /**
     * Resets the flag, so the next show starts the preview again and the orientation is not
     * recorded meanwhile.
     */
    public void hide() {
        showing = false;
    }


    public void show() {
        startPreview();
    }

    private void stopPreviewAndFreeCamera() {
        if (mCamera != null) {
            // Call stopPreview() to stop updating the preview surface.
            mCamera.stopPreview();

            // Call release() to release the camera for use by other applications.
            mCamera.release();

            mCamera = null;
        }
    }


    /**
     * Releases any held camera first, then records 1 for front or 0 for back. It reopens and
     * starts the preview only while showing. It returns false when that fails and true when it
     * only records the id.
     */
    private boolean switchCameraType(boolean is_front) {
        if (mCamera != null) {
            if (showing)
                mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        if (is_front)
            currentCameraId = 1;//Camera.CameraInfo.CAMERA_FACING_FRONT;
        else
            currentCameraId = 0;//Camera.CameraInfo.CAMERA_FACING_BACK;


        System.out.println("switchCameraType: is_front"+ is_front);
        System.out.println("switchCameraType: currentCameraId"+ currentCameraId);
        System.out.println("switchCameraType: showing"+ showing);
        System.out.println("switchCameraType: mHolder"+ mHolder);


        try {
            if (showing) {
                mCamera = Camera.open(currentCameraId);

                mCamera.setPreviewDisplay(mHolder);
                mCamera.startPreview();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Static, so the first startPreview on any instance blocks later ones until the flag is reset.
     */
    private static boolean showing = false;

    /**
     * Acts only on the first call and only when no camera is held. The Handler needs a Looper on
     * the calling thread.
     */
    private void startPreview() {
        System.out.println("PROCESS: startPreview");
        if (!showing) {
            showing = true;
            if (mCamera == null) {
                Handler h = new Handler();
                h.post(new Runnable() {
                    @Override
                    public void run() {

                        System.out.println("PROCESS: startPreview Runnable post run");
                        try {
                            // With showing already true, this opens the camera and starts the
                            // preview itself. If opening failed, mCamera is null, the call below
                            // throws, and the outer catch shows the toast.
                            switchCameraType(false);

                            try {

                                mCamera.setPreviewDisplay(mHolder);
                                mCamera.startPreview();

                                safeToTakePicture = true;
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(getContext(), R.string.text_camera_open_error, Toast.LENGTH_SHORT).show();
                        }

                    }
                });
            }
        }

    }


    public void takePicture(Object shutter, Object raw, Object postview, Camera.PictureCallback pictureCallback) {
        mCamera.takePicture((Camera.ShutterCallback) shutter, (Camera.PictureCallback) raw, pictureCallback);
    }


    public void setFlash(String flashMode) {
        Camera.Parameters parameters = mCamera.getParameters();
        parameters.setFlashMode(flashMode);
        mCamera.setParameters(parameters);
    }


    public boolean switchCamera(boolean is_front) {
        // The preview counts as showing from the first switch on, so the chosen camera opens at once.
        showing = true;
        return switchCameraType(is_front);
    }

    public int getCurrentCameraId() {
        return currentCameraId;
    }

    /**
     * The rotation in degrees that turns a shot of the current camera upright: the sensor's
     * orientation plus the device's rotation rounded to a quarter turn, or minus it for the front
     * camera, whose image is mirrored. Example: a back sensor at 90 with the phone held upright
     * gives 90.
     */
    public int getCameraOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(currentCameraId, info);
        int deviceRotation = (rotation + 45) / 90 * 90;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
            return (info.orientation - deviceRotation + 360) % 360;
        return (info.orientation + deviceRotation) % 360;
    }

    public Camera getCamera() {
        return mCamera;
    }

    /**
     * Set only after the preview has started.
     */
    private static boolean safeToTakePicture = false;


    public boolean isShowing() {
        return showing;
    }

    /**
     * Records the device orientation in degrees (0..359) as the preview's rotation.
     */
    public void setCameraOrientation(int orientation) {
        rotation = orientation;
    }

    public boolean isMakingFocus() {
        return makingFocus;
    }

    /**
     * Focuses on the area, in the camera's -1000..1000 coordinates, until the autofocus reports
     * back. A camera without focus areas, or an area past the edges, makes
     * setParameters throw: the tap then changes nothing.
     */
    public void doTouchFocus(Rect targetFocusRect) {
        try {
            List<Camera.Area> areas = Collections.singletonList(new Camera.Area(targetFocusRect, 1000));
            Camera.Parameters parameters = mCamera.getParameters();
            parameters.setFocusAreas(areas);
            mCamera.setParameters(parameters);
            makingFocus = true;
            mCamera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    makingFocus = false;
                }
            });
        } catch (RuntimeException e) {
            Log.e(TAG, "touch focus failed", e);
        }
    }

    public void cancelMakingFocus() {
        mCamera.cancelAutoFocus();
        makingFocus = false;
    }
}
