package com.vellerio.minchawiqisarsouar;

import android.content.Context;
import android.content.res.Resources;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks, with the track it is on, the play order and the modes the player
 * follows.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** MANUAL is the user's next; AUTOMATIC follows a finished track and honours the repeat mode. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    public enum ExpandMode { AUTOMATIC }

    public String id;
    public String name;
    /** The asset folder of the list's asset tracks. */
    public String folder = "";
    public String author;
    public String album;
    public String genre;
    public String copyright;
    /** The screen the list belongs to, and its simple name. */
    public String className;
    public String classNameSuffix;
    public List<AudioItem> items = new ArrayList<AudioItem>();
    public int currentIndex = -1;
    /** Position in the current track, ms. */
    public int currentPosition;
    public List<Integer> shuffleOrder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /** Marks the point where a screen hands its lists over to the service. */
    public static void touch() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem itemAt(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String urlAt(int index) {
        AudioItem item = itemAt(index);
        return item != null ? item.url : null;
    }

    public boolean isPlayable(int index) {
        AudioItem item = itemAt(index);
        return item != null && item.isPlayable();
    }

    public int indexOfItem(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            if (url != null && url.equals(items.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    public int currentIndex() {
        return currentIndex;
    }

    public AudioItem currentItem() {
        return itemAt(currentIndex);
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    /** A new random play order. */
    public void reshuffle() {
        shuffleOrder = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            shuffleOrder.add(i);
        }
        Collections.shuffle(shuffleOrder);
    }

    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
                reshuffle();
            }
            return shuffleOrder;
        }
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves to the track after the current one in play order and returns its index. After a
     * finished track, ONE_TRACK stays, and the end of the list wraps only under ALL_TRACKS: -1
     * then means nothing plays next. The user's next always wraps.
     */
    public int next(AdvanceMode mode) {
        if (items.isEmpty()) {
            return -1;
        }
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        List<Integer> order = playOrder();
        int position = order.indexOf(currentIndex) + 1;
        if (position >= order.size()) {
            if (mode == AdvanceMode.AUTOMATIC && repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return currentIndex;
    }

    /** Moves to the track before the current one in play order, wrapping to the last. */
    public int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        List<Integer> order = playOrder();
        int position = order.indexOf(currentIndex) - 1;
        if (position < 0) {
            position = order.size() - 1;
        }
        currentIndex = order.get(position);
        return currentIndex;
    }

    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** The very same instance. */
    public boolean isEqualTo(Playlist other) {
        return this == other;
    }

    /**
     * Builds a Playlist from rows of files, titles, descriptions and track types.
     */
    public static class PlaylistExpander {
        public String playlistUrl;
        public String name;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String className;
        public int currentIndex;
        public int currentPosition;
        public String author;
        public String album;
        public String genre;
        public String copyright;
        final List<AudioItem> items = new ArrayList<AudioItem>();

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.playlistUrl = id;
            this.name = name;
        }

        /** One item for each row of the four resource arrays. */
        public PlaylistExpander expandArrays(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesId);
            String[] titles = resources.getStringArray(titlesId);
            String[] descriptions = resources.getStringArray(descriptionsId);
            String[] types = resources.getStringArray(typesId);
            for (int i = 0; i < files.length; i++) {
                items.add(row(files, titles, descriptions, types, i));
            }
            return this;
        }

        static AudioItem row(String[] files, String[] titles, String[] descriptions, String[] types, int i) {
            return new AudioItem(i < titles.length ? titles[i] : "", files[i],
                    i < descriptions.length ? descriptions[i] : "",
                    AudioItem.Source.fromType(i < types.length ? types[i] : null));
        }

        public Playlist build() {
            Playlist playlist = new Playlist(playlistUrl, name);
            playlist.items.addAll(items);
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.className = className;
            if (className != null) {
                playlist.classNameSuffix = className.substring(className.lastIndexOf('.') + 1);
            }
            playlist.author = author;
            playlist.album = album;
            playlist.genre = genre;
            playlist.copyright = copyright;
            playlist.currentIndex = playlist.isValidIndex(currentIndex) ? currentIndex : (items.isEmpty() ? -1 : 0);
            playlist.currentPosition = currentPosition;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.reshuffle();
            }
            return playlist;
        }
    }
}
