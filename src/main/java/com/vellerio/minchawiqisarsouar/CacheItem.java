/*
 * Mutable per-track cache record whose state enum maps each stage to a string resource for
 * display.
 */
package com.vellerio.minchawiqisarsouar;

import android.content.Context;

/**
 * The cache's record of one track: where its file is, whether it is downloaded, what is happening
 * to it, and the playback position to resume from (ms).
 */
public class CacheItem {

    /**
     * Covers the download stages (QUEUED to DOWNLOADED), the playback stages (PLAYING to STOPPED),
     * and CANCELLED and ERROR.
     */
    public enum CacheItemState {
        NONE(R.string.status_none),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        /**
         * READY shows the same text as NONE, so a screen cannot tell the two apart.
         */
        READY(R.string.status_none),
        PLAYING(R.string.status_playing),
        STREAMING(R.string.status_streaming),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error);

        private final int description;

        CacheItemState(int description) {
            this.description = description;
        }

        /** The status line a screen shows for this state. */
        public String describe(Context context) {
            return context.getString(description);
        }
    }

    public String uri;
    public String path;
    public boolean downloaded;
    /**
     * A new record starts in NONE and not downloaded, with progress 0.
     */
    public CacheItemState state = CacheItemState.NONE;
    /**
     * Set by the code that uses the record; nothing here keeps it within a range.
     */
    public int progress;

    public CacheItem(String uri) {
        this.uri = uri;
    }

    public static CacheItem empty() {
        return new CacheItem("");
    }
}
