/*
 * Hosts a camera screen that starts with a CameraFragment and returns a photo path to its caller
 * as a RESULT_OK intent with the "FILE_PICTURE_KEY" extra. A photo can arrive in three ways. The
 * Done button reads it from an attached EditSavePhotoFragment and stores its bitmap in the shared
 * LRU cache under "photo_taken". A CameraActivity started with request code 0 returns a path
 * directly. PickPhotoActivity, started with request code 1, returns a path that is passed on to
 * CameraActivity with action 3110. Each of these sets the result before calling finish() so the
 * caller receives it.
 */
package com.calbetec.calbetec.controllers;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.calbetec.calbetec.R;
import com.calbetec.calbetec.fragments.CameraFragment;
import com.calbetec.calbetec.fragments.EditSavePhotoFragment;
import com.calbetec.calbetec.utils.LruBitmapCache;
import com.calbetec.calbetec.views.NotifiableActionBarActivity;

public  class CameraActivity2 extends NotifiableActionBarActivity {
	
	private Button mButtonDone;
	private LruBitmapCache mImageCache ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera_activty2);
		// The cache comes from ApplicationManager. onDone puts the edited bitmap here under a
		// fixed key instead of in the result intent.
		mImageCache = ApplicationManager.getInstance().getLruImageCache();
		
		initToolbar(true, "",ContextCompat.getColor(this, android.R.color.transparent));		
		hideOrShowBackArrow(false);	
		mButtonDone=(Button)findViewById(R.id.buttonDone);
		// Adds the fragment only on a fresh start. After recreation the fragment manager restores
		// the existing CameraFragment, and replacing it again would discard that instance.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().replace(R.id.container, CameraFragment.newInstance(), CameraFragment.TAG).commit();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_camera_activty2, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean result = true;
		switch (id) {
			case R.id.action_close:
				finish();
				break;
			// Home pops the fragment back stack. If the pop throws, the activity closes instead.
			case android.R.id.home:
				 try {
					 getSupportFragmentManager().popBackStack();					 
				 } catch(Exception e) {
					 finish();
				 }
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed child activities are ignored, so the current screen and any result
		// already set stay unchanged.
		if(resultCode!= RESULT_OK)
			return;
		switch (requestCode) {
			// Request 0 is the CameraActivity started by showCamera. Its returned path becomes
			// this activity's result and the screen closes.
			case 0:
				Bundle bundle = data.getExtras();
				String path = bundle.getString("FILE_PICTURE_KEY");
				System.out.println("Constants.TAKE_PICTURE pathpathpath"+path);
				setPhotoPathToActivity(path);
				finish();
				break;
			// Request 1 is PickPhotoActivity. A non-empty picked path is forwarded to
			// CameraActivity, whose reply then arrives as request 0. Missing data or extras, an
			// empty path, or a finishing activity leave things as they are.
			case 1:
				if(data != null && !isFinishing()) {
					bundle = data.getExtras();
					if (bundle == null) {
						return;
					}
					
					path = bundle.getString("FILE_PICTURE_KEY");
					System.out.println("pathpathpath"+path);
					if (path == null || path.equals("")) {
						return;
					}
					showCamera(3110, path);
				}
				break;	
			default:
				break;
		}
	}
	
	/**
	 * Acts only when an EditSavePhotoFragment is attached under its tag. While only the camera
	 * fragment is shown, a Done tap leaves the screen open.
	 */
	public void onDone(View v){
		System.out.println("onDoneonDoneonDone");
		EditSavePhotoFragment f = (EditSavePhotoFragment)getSupportFragmentManager().findFragmentByTag(EditSavePhotoFragment.TAG);
		System.out.println("ffffffffffffff"+f);

		if(f!=null){
			System.out.println("f.getPhotoBitmap()"+f.getPhotoBitmap());
			mImageCache.putBitmap("photo_taken",f.getPhotoBitmap());

			String path=f.getPhotoPath();
			System.out.println("pathpathpathpath"+path);
			setPhotoPathToActivity(path);
			finish();
		}
	}
	
	/**
	 * Toggles the close menu item and the Done button in opposite directions, so passing true
	 * shows close and hides Done. Nothing changes while the toolbar or its menu is not available
	 * yet.
	 */
	public void hideOrShowCloseButtonMenuItem(boolean status){
		System.out.println("getToolbar(): "+getToolbar());
		if (getToolbar()!=null){
			Menu m =getToolbar().getMenu();
			System.out.println("getToolbar().getMenu(): "+m);

			if (m!=null){
				MenuItem menuItem = m.findItem(R.id.action_close);
				System.out.println("menuItemmenuItemmenuItem: "+menuItem);
				System.out.println("statusstatusstatusstatus: "+status);

				if (menuItem!=null){
					menuItem.setVisible(status);

				}
				
				if (status){
					mButtonDone.setVisibility(View.GONE);
				}else{
					mButtonDone.setVisibility(View.VISIBLE);
				}
				
			}
		}
	} 
	
	/**
	 * Request code 1 routes the picker's reply to the second case of onActivityResult.
	 */
	public void openChoosePhotoActivty() {
		Intent i = new Intent(this, PickPhotoActivity.class);
		startActivityForResult(i, 1);
		overridePendingTransition(R.anim.slide_up_dialog, R.anim.slide_out_down);
	}

	/**
	 * Only sets the result. Callers call finish() themselves afterwards so the extra reaches the
	 * calling activity.
	 */
	private void setPhotoPathToActivity(String filePath) {
		Intent i = new Intent();
		i.putExtra("FILE_PICTURE_KEY", filePath);
		setResult(RESULT_OK, i);
	}
	
	/**
	 * The path extra is left out for an empty string, so the camera opens without a preset image.
	 * path must not be null here, and onActivityResult checks for that before calling.
	 */
	private void showCamera(int action, String path) {
		Intent i = new Intent(this, CameraActivity.class);
		i.putExtra("CAMERA_VIEW_TYPE", "CAMERA_PROFILE");
		i.putExtra("CHOOSE_PHOTO_ACTION", action);
		if(!path.equals(""))
			i.putExtra("IMAGE_FILE_PATH", path);
		startActivityForResult(i, 0);
	}
}
