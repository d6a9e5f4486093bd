/*
 * Stand-in for the YouTube Android Player API's YouTubePlayerSupportFragment, which no registry
 * serves: a support Fragment showing a plain black view. initialize() reports success on the main
 * thread's next turn (the real player binds to its service first) with a Player that plays nothing
 * but keeps the video it was given and whether it is playing, and reports fullscreen changes to
 * its listener.
 */
package com.google.android.youtube.player;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {

    private Player player;

    @Override
    public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                player = new Player();
                listener.onInitializationSuccess(YouTubePlayerSupportFragment.this, player, false);
            }
        });
    }

    /**
     * The player handed to the listener by initialize(), or null before it.
     */
    public Player getPlayer() {
        return player;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(Color.BLACK);
        return view;
    }

    public static class Player implements YouTubePlayer {
        private String videoId;
        private boolean playing;
        private boolean fullscreen;
        private OnFullscreenListener onFullscreenListener;

        @Override
        public void release() {
            playing = false;
        }

        @Override
        public void cueVideo(String videoId) {
            this.videoId = videoId;
            playing = false;
        }

        @Override
        public void loadVideo(String videoId) {
            this.videoId = videoId;
            playing = true;
        }

        @Override
        public void setFullscreen(boolean fullscreen) {
            if (this.fullscreen != fullscreen) {
                this.fullscreen = fullscreen;
                if (onFullscreenListener != null) onFullscreenListener.onFullscreen(fullscreen);
            }
        }

        @Override
        public void pause() {
            playing = false;
        }

        @Override
        public void addFullscreenControlFlag(int controlFlag) {
            // The plain view has no fullscreen controls to change.
        }

        @Override
        public void setOnFullscreenListener(OnFullscreenListener listener) {
            onFullscreenListener = listener;
        }

        /** The id last given to cueVideo or loadVideo, or null. */
        public String getVideoId() {
            return videoId;
        }

        /** True after loadVideo, false after cueVideo, pause or release. */
        public boolean isPlaying() {
            return playing;
        }
    }
}
