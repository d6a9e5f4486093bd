/*
 * Shows the chosen photo in a square preview whose side is the screen width. When the camera type
 * is "CAMERA_LOOP" it also shows a caption editor and a Facebook share toggle. The host activity,
 * used as ILifecyclerListener, gets onReady once the preview views are sized and can then call
 * setPhoto. It gets onClose("close_add_caption") when caption entry finishes. The host drives the
 * caption and share controls through showAddCaption, closeAddCaption, getCaption and
 * toggleFacebook.
 */
package com.calbetec.calbetec.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.calbetec.calbetec.R;
import com.calbetec.calbetec.interfaces.ILifecyclerListener;
import com.calbetec.calbetec.utils.AddCaption;

public class PhotoChoosePreviewFragment extends Fragment {

    private static final String ARG_PARAM_PATH = "path";
    private static final String ARG_PARAM_LOOP_ID = "loop_id";
    private static final String ARG_PARAM_LOOP_NAME = "loop_name";
    private static final String ARG_PARAM_CAMERATYPE = "camera_type";
    private ImageView mPhotoPreview;
    private RelativeLayout mPostPhotoLayout;
    private ILifecyclerListener listener;
    /**
     * Whether the highlighted Facebook icon is showing; it is flipped only by toggleFacebook.
     */
    private boolean mShareToFacebook = false;
    private String mPath;
    private long mLoopId;
    private String mLoopName;
    private int screenWidth;
    private int screenHeight;
    private RelativeLayout mPhotoTagsContainer;
    private TextView mTagPeople;
    private String mCameraType;
    private AddCaption mAddCaption;
    private ImageView mFacebook;
    private RelativeLayout mPhotoContainer;
    private ScrollView mPhotoPreviewScroll;

    public PhotoChoosePreviewFragment() {
    }

    /**
     * cameraType must be non-null, because onCreateView calls equals on it.
     */
    public static PhotoChoosePreviewFragment create(String cameraType, String path, long loopId, String loopName) {
        PhotoChoosePreviewFragment fragment = new PhotoChoosePreviewFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM_CAMERATYPE, cameraType);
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
            mCameraType = getArguments().getString(ARG_PARAM_CAMERATYPE);
        }

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_photo_choose_preview, container, false);
        mPostPhotoLayout = (RelativeLayout) v.findViewById(R.id.postPhotoLayout);
        mPhotoTagsContainer = (RelativeLayout) v.findViewById(R.id.photo_tags_container);
        mPhotoPreviewScroll = (ScrollView) v.findViewById(R.id.photoPreviewScroll);
        // The scroll view is disabled, so the preview area is not interactive.
        mPhotoPreviewScroll.setEnabled(false);
        mPhotoContainer = (RelativeLayout) v.findViewById(R.id.photoContainer);
        mPhotoPreview = (ImageView) v.findViewById(R.id.photoPreview);
        updateSquareDimensions();
        // onReady fires before the caption widget is set up below, so mAddCaption is still null
        // during this callback.
        if (listener != null) {
            listener.onReady();
        }

        TextView mTextAddCaption = (TextView) v.findViewById(R.id.text_add_caption);
        mFacebook = (ImageView) v.findViewById(R.id.facebook);
        // The caption label and the Facebook icon are made visible only for this type. For other
        // types mAddCaption stays null, and the caption methods do nothing or return "".
        if (mCameraType.equals("CAMERA_LOOP")) {
            mTextAddCaption.setVisibility(View.VISIBLE);
            mFacebook.setVisibility(View.VISIBLE);
            mAddCaption = (AddCaption) v.findViewById(R.id.addCaption);
            mAddCaption.setup(mPostPhotoLayout, 0, mTextAddCaption, null);
            mAddCaption.setCallback(new AddCaption.CaptionCallback() {
                @Override
                public void onDone(String text) {
                    listener.onClose("close_add_caption");
                    if (text.length() > 0) {
                        mAddCaption.hide();
                    }
                }
            });
        }
        return v;
    }

    @Override
    public void onAttach(Context context) {
        // A host that does not implement ILifecyclerListener leaves listener null, which skips the
        // onReady call.
        super.onAttach(context);
        try {
            listener = (ILifecyclerListener) getActivity();
        } catch (ClassCastException e) {
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Sets the scroll view, the image view and its container all to screenWidth by screenWidth.
     * CENTER_INSIDE shows the whole photo within that square without cropping.
     */
    private void updateSquareDimensions() {
        int total_surface = screenWidth;
        RelativeLayout.LayoutParams photoPreviewScroll_params = (RelativeLayout.LayoutParams) mPhotoPreviewScroll.getLayoutParams();
        photoPreviewScroll_params.width = screenWidth;
        photoPreviewScroll_params.height = total_surface;
        mPhotoPreviewScroll.setLayoutParams(photoPreviewScroll_params);

        RelativeLayout.LayoutParams photoPreview_params = (RelativeLayout.LayoutParams) mPhotoPreview.getLayoutParams();
        photoPreview_params.width = screenWidth;
        photoPreview_params.height = total_surface;
        photoPreview_params.setMargins(0, 0, 0, 0);
        mPhotoPreview.setLayoutParams(photoPreview_params);
        mPhotoPreview.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        RelativeLayout.LayoutParams photoContainer_params = (RelativeLayout.LayoutParams) mPhotoContainer.getLayoutParams();
        photoContainer_params.width = screenWidth;
        photoContainer_params.height = total_surface;
        photoContainer_params.setMargins(0, 0, 0, 0);
        mPhotoContainer.setLayoutParams(photoContainer_params);
    }

    /**
     * Has no effect until onCreateView has found the image view, which is why the host waits for
     * onReady.
     */
    public void setPhoto(Bitmap bm) {
        System.out.println("mPhotoPreview" + mPhotoPreview);
        if (mPhotoPreview != null) {
            mPhotoPreview.setImageBitmap(bm);
        }
    }
    /**
     * Hands the host's button to the caption widget as its done button, then shows the widget.
     */
    public void showAddCaption(Button btn){
        if (mAddCaption!=null){
            mAddCaption.setButtonDone(btn);
            mAddCaption.show();
        }
    }

    public String getCaption(){
        return mAddCaption!=null?mAddCaption.getText():"";
    }

    /**
     * Swaps between the plain and the highlighted icon, keeping mShareToFacebook in step with the
     * icon shown.
     */
    public void toggleFacebook() {
        if (mShareToFacebook) {
            mFacebook.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_facebookcamerashare, null));
            mShareToFacebook = false;
        } else {
            mFacebook.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_facebookcamerashare_h, null));
            mShareToFacebook = true;
        }
    }

    /**
     * Hides the caption only when it is showing; otherwise it does nothing.
     */
    public void closeAddCaption() {
        if (mAddCaption != null && mAddCaption.isVisible()) {
            mAddCaption.hide();
        }
    }
}
