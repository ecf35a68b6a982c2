/*
 * Immutable value handed to MediaPlayback listeners; both fields are fixed when it is constructed.
 */
package com.vellerio.minchawiqisarsouar;

/**
 * One change of the player's state, with the position it happened at (ms, -1 when none).
 */
public class PlaybackEvent {
    public final AudioService.PlaybackState state;
    public final int position;

    public PlaybackEvent(AudioService.PlaybackState state, int position) {
        this.state = state;
        this.position = position;
    }
}
