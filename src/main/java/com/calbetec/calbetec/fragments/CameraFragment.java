/*
 * Hosts the camera preview with a shutter and an album button inside CameraActivity2, and must be
 * hosted there because every activity call casts to it. The preview's camera is opened and shown
 * in onResume, released in onPause and freed in onDestroyView. A shot's JPEG bytes, the camera
 * orientation and the preview height go to an EditSavePhotoFragment, which replaces this fragment
 * on the back stack.
 */
package com.calbetec.calbetec.fragments;

import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calbetec.calbetec.R;
import com.calbetec.calbetec.classes.ImageParameters;
import com.calbetec.calbetec.controllers.CameraActivity2;
import com.calbetec.calbetec.utils.CameraPreview;

/**
 * The camera step of CameraActivity2: the live preview and the shutter. The taken picture goes to
 * an EditSavePhotoFragment, which Up pops back from.
 */
public class CameraFragment extends Fragment {

	public static final String TAG = CameraFragment.class.getSimpleName();

	private CameraPreview mPreview;

	public static CameraFragment newInstance() {
		return new CameraFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_camera, container, false);
		mPreview = (CameraPreview) v.findViewById(R.id.cameraPreview);

		v.findViewById(R.id.takePhoto).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				takePicture();
			}
		});
		v.findViewById(R.id.album).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				((CameraActivity2) getActivity()).openChoosePhotoActivty();
			}
		});
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The camera is opened here first, so a preview surface created afterwards can start on
		// it.
		mPreview.onResume();
		mPreview.show();
		// The camera step shows the close item; the edit step shows the back arrow and Done.
		((CameraActivity2) getActivity()).hideOrShowBackArrow(false);
		((CameraActivity2) getActivity()).hideOrShowCloseButtonMenuItem(true);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Releases the camera for other apps while paused; the next onResume opens it again.
		mPreview.onPause();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mPreview.destroy();
	}

	private void takePicture() {
		// The last argument is the JPEG callback; the shutter and raw callbacks are not used.
		mPreview.takePicture(null, null, null, new Camera.PictureCallback() {
			@Override
			public void onPictureTaken(byte[] data, Camera camera) {
				ImageParameters parameters = new ImageParameters();
				// Only the preview height is filled in here.
				parameters.mPreviewHeight = mPreview.getHeight();

				// With addToBackStack, going back recreates this fragment's view, and its onResume
				// reopens the camera freed by onDestroyView.
				getFragmentManager().beginTransaction()
						.replace(R.id.container, EditSavePhotoFragment.newInstance(data, mPreview.getCameraOrientation(), parameters), EditSavePhotoFragment.TAG)
						.addToBackStack(null)
						.commit();
			}
		});
	}
}
