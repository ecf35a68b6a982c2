/*
 * Interface through which a player reports playback events and audio-focus changes to one listener
 * per track.
 */
package com.vellerio.minchawiqisarsouar;

/**
 * A player that tells one listener about the track the listener started.
 */
public interface MediaPlayback {

    /** Registers listener for the playback events and audio-focus changes of track. */
    void setPlaybackListener(AudioItem track, Listener listener);

    interface Listener {
        /**
         * Receives each state change together with the position where it happened.
         */
        void onPlaybackEvent(PlaybackEvent event);

        /** focusChange is an AudioManager.AUDIOFOCUS_* code; track the current track's title. */
        void onAudioFocusChange(String track, int focusChange);
    }
}
