/*
 * Receives the TrackInfo read from an episode's file.
 */
package com.vellerio.minchawiqisarsouar;

/**
 * Hears the metadata read from an episode's file.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
