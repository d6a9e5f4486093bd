/*
 * Wraps the YouTube player fragment: onCreate starts asynchronous initialization, and
 * onInitializationSuccess later hands over the player that every other method needs. A video id
 * given before the player exists is kept and used once it arrives, either playing at once or only
 * cued if prepareVideoId was used. Fullscreen changes reported by the player are recorded for
 * isInFullScreen.
 */
package com.calbetec.calbetec.fragments;

import android.os.Bundle;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayer.OnFullscreenListener;
import com.google.android.youtube.player.YouTubePlayer.OnInitializedListener;
import com.google.android.youtube.player.YouTubePlayer.Provider;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

public class VideoFragment extends YouTubePlayerSupportFragment implements
		OnFullscreenListener, OnInitializedListener {

	private boolean prepare = false;
	private String videoId;
	private YouTubePlayer player;
	private boolean isFullScreen = false;

	public static VideoFragment newInstance() {
		return new VideoFragment();
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// The result arrives later in onInitializationSuccess or onInitializationFailure.
			initialize("YOUR_YOUTUBE_API_KEY", this);
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
	}

	@Override
	public void onDestroy() {

		if (player != null) {
			player.release();
			// A released player takes no more calls: later setVideoId or pause find none.
			player = null;
		}
		// With the id cleared, a later setVideoId or prepareVideoId with the earlier id passes the
		// change check.
		videoId = "";
		super.onDestroy();
	}

	public void setVideoId(String videoId) {
		// A repeated id is ignored; an empty id is stored but not cued.
		if (videoId != null && !videoId.equals(this.videoId)) {
			this.videoId = videoId;
			if (player != null && !videoId.equals("")) {
				player.cueVideo(videoId);
			}
		}
	}

	public void prepareVideoId(String videoId) {
		if (videoId != null && !videoId.equals(this.videoId)) {
			// Marks that the video should be cued without starting when the player becomes ready.
			prepare = true;
			this.videoId = videoId;
			if (player != null && !videoId.equals("")) {
				player.cueVideo(videoId);
			}
		}
	}

	public void exitFullScreen() {
		try {
			if (player != null)
				player.setFullscreen(false);
		} catch (Exception e) {
		}
	}

	public void pause() {
		if (player != null) {
			player.pause();
		}
	}

	@Override
	public void onInitializationSuccess(Provider provider, YouTubePlayer player,
			boolean wasRestored) {
		this.player = player;
		try {
			// Makes the player switch to fullscreen whenever the device is in landscape.
			player.addFullscreenControlFlag(YouTubePlayer.FULLSCREEN_FLAG_ALWAYS_FULLSCREEN_IN_LANDSCAPE);
			player.setOnFullscreenListener(this);

			// A restored player keeps its own video, so the stored id is only applied on a fresh
			// start.
			if (!wasRestored && videoId != null) {
				if (!prepare) {
					if (!videoId.equals(""))
						player.loadVideo(videoId);
				} else {
					if (!videoId.equals(""))
						player.cueVideo(videoId);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onInitializationFailure(Provider provider,
			YouTubeInitializationResult error) {
		player = null;
	}

	@Override
	public void onFullscreen(boolean fullscreen) {
		isFullScreen = fullscreen;

		if (player != null) {
		}
	}

	public boolean isInFullScreen() {
		return isFullScreen;

	}

}
