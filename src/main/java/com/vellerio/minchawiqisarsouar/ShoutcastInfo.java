/*
 * Holds one stream server's status as plain fields that ShoutcastInfoTask fills in; one shared
 * instance, with every number 0 and an empty name, stands for no information.
 */
package com.vellerio.minchawiqisarsouar;

/**
 * What a live stream's server says of itself: whether it is on the air, its listeners, its
 * bitrate and the stream's name.
 */
public class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String streamName = "";

    /** The one instance that stands for no information. */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    public String getStreamName() {
        return streamName;
    }
}
