/*
 * Stand-in for the YouTube Android Player API's YouTubeInitializationResult, which no registry
 * serves: the reason a player could not start. The stand-in player always starts, so it has no
 * values.
 */
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
}
