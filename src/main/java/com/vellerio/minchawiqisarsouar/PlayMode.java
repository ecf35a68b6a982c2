/*
 * Chooses between streaming an episode and playing it from the cache.
 */
package com.vellerio.minchawiqisarsouar;

/**
 * How an episode plays: streamed from its URL, or downloaded to the cache first and played from
 * the file.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD
}
