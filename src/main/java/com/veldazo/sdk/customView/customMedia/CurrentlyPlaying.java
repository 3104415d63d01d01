/*
 * Holds, in one static field, the single medium that is playing and passes screen lifecycle calls
 * on to it. Every method does nothing when no medium is registered.
 */
package com.veldazo.sdk.customView.customMedia;

/**
 * Keeps the one medium that is playing, so that starting another stops it, and hands the
 * screen's lifecycle on to it.
 */
public class CurrentlyPlaying {

    public static CurrentlyPlayingListener playingInstant;

    public static CurrentlyPlayingListener getPlayingInstant() {
        return playingInstant;
    }

    public static void setPlayingInstant(CurrentlyPlayingListener playingInstant) {
        CurrentlyPlaying.playingInstant = playingInstant;
    }

    public static void stopPlaying() {
        // The field is cleared before the medium is told to stop. A medium whose stopPlaying
        // checks whether it is still registered therefore finds that it is not.
        CurrentlyPlayingListener playing = playingInstant;
        playingInstant = null;
        if (playing != null) {
            playing.stopPlaying();
        }
    }

    /**
     * Behaves the same as onPause.
     */
    public static void pausePlaying() {
        if (playingInstant != null) {
            playingInstant.onPause();
        }
    }

    public static void onResume() {
        if (playingInstant != null) {
            playingInstant.onResume();
        }
    }

    public static void onPause() {
        if (playingInstant != null) {
            playingInstant.onPause();
        }
    }

    public static void onDestroy() {
        CurrentlyPlayingListener playing = playingInstant;
        playingInstant = null;
        if (playing != null) {
            playing.onDestroy();
        }
    }
}
