/*
 * The read side of the audio cache that screens use: a track's state and progress by uri, plus a
 * callback for state changes.
 */
package com.vellerio.minchawiqisarsouar;

/**
 * What a screen asks the audio cache about a track, and how it hears of state changes.
 */
public interface AudioCacheInterface {

    CacheItem.CacheItemState getItemState(String uri);

    int getProgress(String uri);

    interface StatusListener {
        void onStatusChange(String uri, CacheItem.CacheItemState state);
    }
}
