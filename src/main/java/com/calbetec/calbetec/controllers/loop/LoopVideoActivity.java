package com.calbetec.calbetec.controllers.loop;

import android.os.Bundle;

import com.calbetec.calbetec.R;
import com.calbetec.calbetec.fragments.VideoFragment;
import com.calbetec.calbetec.views.NotifiableActionBarActivity;

/**
 * Plays the YouTube video of a link post ("videoID" extra from FeedAdapter) in a VideoFragment.
 */
public class LoopVideoActivity extends NotifiableActionBarActivity {

	private VideoFragment mVideoFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loop_video);

		// After a recreation the fragment manager restores the player fragment itself.
		if (savedInstanceState == null) {
			mVideoFragment = VideoFragment.newInstance();
			getSupportFragmentManager().beginTransaction().add(R.id.video_container, mVideoFragment, "video").commitNow();
		} else {
			mVideoFragment = (VideoFragment) getSupportFragmentManager().findFragmentByTag("video");
		}

		// The id is cued once the player has initialized.
		mVideoFragment.setVideoId(getIntent().getStringExtra("videoID"));
	}

	@Override
	protected void onPause() {
		super.onPause();
		mVideoFragment.pause();
	}

	@Override
	public void onBackPressed() {
		// Back first leaves full screen, then closes with the fade the feed opened it with.
		if (mVideoFragment.isInFullScreen()) {
			mVideoFragment.exitFullScreen();
		} else {
			finish();
			overridePendingTransition(R.anim.view_fade_in, R.anim.view_fade_out);
		}
	}
}
