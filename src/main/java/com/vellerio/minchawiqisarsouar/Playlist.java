/*
 * Holds a screen's tracks with the current index and position, and moves through them in
 * sequential or shuffled order under the repeat mode. PlaylistExpander builds a Playlist from
 * resource string arrays, fetching M3U, PLS or RSS rows and parsing them into single tracks; build
 * copies the gathered items and settings into a new instance. PlaylistStore saves one Playlist as
 * JSON in the app's private files and reads it back in two calls, readHeader then readPlaylist,
 * which share the parsed JSON. Both helpers keep volatile flags or a state so another thread can
 * watch or cancel their work.
 */
package com.vellerio.minchawiqisarsouar;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A screen's list of tracks, with the track it is on, the play order and the modes the player
 * follows.
 */
public class Playlist {

    /**
     * OFF stops at the end of the list, ONE_TRACK replays the current track after it finishes, and
     * ALL_TRACKS wraps to the start; only next(AUTOMATIC) consults these.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * SHUFFLE makes next and previous walk shuffleOrder instead of index order.
     */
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
    /**
     * The value -1 means no current track; itemAt and currentItem then return null.
     */
    public int currentIndex = -1;
    /** Position in the current track, ms. */
    public int currentPosition;
    /**
     * A permutation of item indexes used in SHUFFLE mode; playOrder rebuilds it whenever its size
     * no longer matches items.
     */
    public List<Integer> shuffleOrder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /** True when any row of the resource arrays is a playlist file or feed that must be fetched. */
    public static boolean isExpandable(Context context, int typesId, int filesId) {
        String[] types = context.getResources().getStringArray(typesId);
        String[] files = context.getResources().getStringArray(filesId);
        // Stops at the shorter of the two arrays, so rows beyond either length are never tested.
        for (int i = 0; i < files.length && i < types.length; i++) {
            if (AudioItem.Source.fromType(types[i]).isExpandable()) {
                return true;
            }
        }
        return false;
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
        // Out-of-range indexes, including -1, give null instead of throwing, so callers may pass
        // currentIndex unchecked.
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
            // Compares by identity, so an equal but separate AudioItem is not found; indexOfUrl
            // matches by URL instead.
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            // A null url never matches, and when several items share a URL the first one wins.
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
        // The range is not checked; an invalid index makes currentItem return null and next start
        // from the top of the play order.
        currentIndex = index;
    }

    /** A new random play order. */
    public void reshuffle() {
        // Every index appears exactly once, so the list is a permutation of 0 to size-1.
        shuffleOrder = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            shuffleOrder.add(i);
        }
        Collections.shuffle(shuffleOrder);
    }

    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // A stale order left after items were added or removed is replaced, which discards the
            // old shuffle.
            if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
                reshuffle();
            }
            return shuffleOrder;
        }
        // Sequential order is rebuilt on every call as 0 to size-1.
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
        // Repeating one track keeps the current index only for an automatic advance; a manual next
        // moves on as usual.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        List<Integer> order = playOrder();
        // indexOf gives -1 when currentIndex is not in the order, so the walk then starts at
        // position 0. Example: with order [2,0,1] and current 0, position becomes 2 and the next
        // index is 1.
        int position = order.indexOf(currentIndex) + 1;
        if (position >= order.size()) {
            // Past the end, an automatic advance under OFF, or under ONE_TRACK without a valid
            // current track, returns -1 and leaves currentIndex as it was.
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
        // Example: with order [2,0,1] and current 2, position -1 wraps to 2, giving index 1. An
        // unknown current index gives -2, which also wraps to the last entry.
        int position = order.indexOf(currentIndex) - 1;
        if (position < 0) {
            position = order.size() - 1;
        }
        currentIndex = order.get(position);
        return currentIndex;
    }

    public boolean isSamePlaylist(Playlist other) {
        // Matches by id, so two separate instances built from the same source count as the same
        // list; a null id never matches.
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
        /**
         * Becomes the built playlist's id.
         */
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
        /**
         * Collected in order across expandArrays and addTracks; both append, so calling both gives
         * one combined list.
         */
        final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Set once addTracks runs, which makes build return null when nothing was gathered.
         */
        private boolean fetching;
        /**
         * Written by the expanding thread and read or set from others, hence volatile; cancelled
         * is only ever set, never reset.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;

        /**
         * Leaves playlistUrl and name null and does not use the context.
         */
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
            // The files array alone sets the row count; shorter title, description or type arrays
            // are covered by row.
            for (int i = 0; i < files.length; i++) {
                items.add(row(files, titles, descriptions, types, i));
            }
            return this;
        }

        /**
         * Missing titles and descriptions become empty strings, and a missing type is passed to
         * Source.fromType as null.
         */
        static AudioItem row(String[] files, String[] titles, String[] descriptions, String[] types, int i) {
            return new AudioItem(i < titles.length ? titles[i] : "", files[i],
                    i < descriptions.length ? descriptions[i] : "",
                    AudioItem.Source.fromType(i < types.length ? types[i] : null));
        }

        /**
         * One item for each plain row; a playlist file or feed row is fetched and replaced by the
         * entries it lists, and left out when it cannot be fetched. A cancel stops between rows.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // fetching is set before any row, so build can recognise a fetching expand that found
            // nothing.
            fetching = true;
            started = true;
            running = true;
            try {
                // The cancel flag is read only between rows, so a fetch already under way runs to
                // completion first.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem row = row(files, titles, descriptions, types, i);
                    if (!row.source.isExpandable()) {
                        items.add(row);
                        continue;
                    }
                    try {
                        // Expandable rows are parsed by source: RSS as a feed, PLS as a PLS file,
                        // and any other expandable type as M3U.
                        String body = fetch(row.url);
                        if (row.source == AudioItem.Source.RSS) {
                            addFeed(body);
                        } else if (row.source == AudioItem.Source.PLS) {
                            addPls(body);
                        } else {
                            addM3u(body);
                        }
                    } catch (IOException | XmlPullParserException e) {
                        e.printStackTrace();
                    }
                }
            } finally {
                // running is cleared even when a row throws an unchecked exception, so it never
                // stays true after the loop ends.
                running = false;
            }
            return this;
        }

        public void signalCancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isStarted() {
            return started;
        }

        public boolean isRunning() {
            return running;
        }

        private static String fetch(String url) throws IOException {
            // Reads the whole response into memory and decodes it as UTF-8; any status other than
            // 200 becomes an IOException, which addTracks turns into a skipped row.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        body.write(buffer, 0, n);
                    }
                }
                return body.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        }

        /** A length of -1 marks a live stream, as both playlist formats have it. */
        private void addEntry(String url, String title, int seconds) {
            // Example: length -1 gives a STREAM item with duration 0, while length 245 gives a
            // FILE item of 245 seconds. A missing title falls back to the URL.
            AudioItem item = new AudioItem(title != null ? title : url, url, "", seconds < 0 ? AudioItem.Source.STREAM : AudioItem.Source.FILE);
            item.durationSeconds = Math.max(seconds, 0);
            items.add(item);
        }

        private void addM3u(String body) {
            String title = null;
            int seconds = 0;
            // Each #EXTINF line sets the title and length for the next non-comment line only; both
            // reset once that line is used.
            for (String line : body.split("\\r?\\n")) {
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    // Example: "#EXTINF:123,Intro" gives seconds 123 and title "Intro"; without a
                    // comma the rest is read as the length and the title stays null. A non-numeric
                    // length gives 0.
                    seconds = parseInt(line.substring(8, comma < 0 ? line.length() : comma).trim());
                    title = comma < 0 ? null : line.substring(comma + 1).trim();
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    addEntry(line, title, seconds);
                    title = null;
                    seconds = 0;
                }
            }
        }

        private void addPls(String body) {
            List<String[]> entries = new ArrayList<String[]>();
            for (String line : body.split("\\r?\\n")) {
                int equals = line.indexOf('=');
                // Keys are lower-cased so "File1" and "file1" match; a line without "=" gets an
                // empty key and is skipped.
                String key = equals < 0 ? "" : line.substring(0, equals).trim().toLowerCase();
                // Strips the trailing digits. Example: "title12" gives field "title" and number
                // 12.
                String field = key.replaceAll("[0-9]+$", "");
                if (!field.equals("file") && !field.equals("title") && !field.equals("length")) {
                    continue;
                }
                // entries grows to the highest number seen, so numbering may have gaps or come out
                // of order; a key without digits gives number 0 and is ignored.
                int number = parseInt(key.substring(field.length()));
                while (entries.size() < number) {
                    entries.add(new String[3]);
                }
                if (number > 0) {
                    // Column 0 holds the file, 1 the title and 2 the length; a later line with the
                    // same key overwrites the earlier value.
                    entries.get(number - 1)[field.equals("file") ? 0 : field.equals("title") ? 1 : 2] = line.substring(equals + 1).trim();
                }
            }
            for (String[] entry : entries) {
                // Numbers without a File line, including gaps, add nothing.
                if (entry[0] != null) {
                    addEntry(entry[0], entry[1], entry[2] != null ? parseInt(entry[2]) : 0);
                }
            }
        }

        private void addFeed(String body) throws IOException, XmlPullParserException {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new java.io.StringReader(body));
            AudioItem item = null;
            StringBuilder text = new StringBuilder();
            // Walks the XML once; text collects between tags and is read at each end tag.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                String tag = parser.getName();
                if (event == XmlPullParser.START_TAG) {
                    // Cleared at each start and end tag, so an end tag sees only the text since
                    // the nearest tag.
                    text.setLength(0);
                    if ("item".equals(tag)) {
                        // A new item starts with an empty URL and is kept only if an enclosure
                        // supplies one.
                        item = new AudioItem("", "", null, AudioItem.Source.FILE);
                    } else if ("enclosure".equals(tag) && item != null) {
                        // Only the enclosure's url attribute is read; when it is absent the url
                        // becomes null and the item is dropped.
                        item.url = parser.getAttributeValue(null, "url");
                    }
                } else if (event == XmlPullParser.TEXT) {
                    text.append(parser.getText());
                } else if (event == XmlPullParser.END_TAG) {
                    String value = text.toString().trim();
                    if (item == null) {
                        // rss > channel > title: an <image>'s title is not the podcast's.
                        if ("title".equals(tag) && parser.getDepth() == 3) {
                            album = value;
                        } else if ("author".equals(tag) || "itunes:author".equals(tag)) {
                            author = value;
                        } else if ("copyright".equals(tag)) {
                            copyright = value;
                        }
                    } else if ("item".equals(tag)) {
                        if (item.url != null && item.url.length() > 0) {
                            // Items take the channel author and title as they stand when the item
                            // closes, so channel tags placed after an item do not reach it.
                            item.artist = author;
                            item.album = album;
                            items.add(item);
                        }
                        item = null;
                    } else if ("title".equals(tag)) {
                        item.title = value;
                    } else if ("description".equals(tag)) {
                        item.description = value;
                    } else if ("pubDate".equals(tag)) {
                        item.pubDate = value;
                    } else if ("itunes:duration".equals(tag) || "duration".equals(tag)) {
                        int seconds = 0;
                        // Example: "1:02:03" gives ((1*60)+2)*60+3 = 3723 seconds, and "95" gives
                        // 95. A non-numeric part counts as 0.
                        for (String part : value.split(":")) {
                            seconds = seconds * 60 + parseInt(part);
                        }
                        item.durationSeconds = seconds;
                    }
                    text.setLength(0);
                }
            }
        }

        private static int parseInt(String value) {
            try {
                // Non-numeric or empty text gives 0 instead of an exception.
                return Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        /** The playlist; null when a fetching expand found no tracks. */
        public Playlist build() {
            // Only an addTracks run can lead to null; expandArrays alone builds even an empty
            // playlist.
            if (fetching && items.isEmpty()) {
                return null;
            }
            Playlist playlist = new Playlist(playlistUrl, name);
            playlist.items.addAll(items);
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.className = className;
            if (className != null) {
                // Example: "com.example.Main" gives "Main"; a name without a dot is kept whole.
                playlist.classNameSuffix = className.substring(className.lastIndexOf('.') + 1);
            }
            playlist.author = author;
            playlist.album = album;
            playlist.genre = genre;
            playlist.copyright = copyright;
            // An out-of-range index falls back to 0, or to -1 for an empty list. Example:
            // currentIndex 5 with 3 items gives 0.
            playlist.currentIndex = playlist.isValidIndex(currentIndex) ? currentIndex : (items.isEmpty() ? -1 : 0);
            playlist.currentPosition = currentPosition;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // Every build gets a fresh shuffle order.
                playlist.reshuffle();
            }
            return playlist;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's private files: the saved time, then the
     * playlist with its items, current index and position and modes.
     */
    public static class PlaylistStore {

        /**
         * CANCEL_REQUESTED is sticky: once it is set, setState ignores every later change.
         */
        public enum State { IDLE, READING, WRITING, DONE, FAILED, CANCEL_REQUESTED }

        /**
         * Volatile so another thread can set CANCEL_REQUESTED while a read or write runs.
         */
        public volatile State state = State.IDLE;
        /** When the file was saved, from its header. */
        public long savedMillis;
        /**
         * Only writePlaylist uses it; the no-argument constructor is for reading.
         */
        private final Playlist playlist;
        /**
         * Filled by readHeader and consumed by readPlaylist, so readHeader must succeed first.
         */
        private JSONObject saved;

        public PlaylistStore() {
            this(null);
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        private void setState(State newState) {
            // Keeps a cancel visible to the working loop and to callers after the work ends.
            if (state != State.CANCEL_REQUESTED) {
                state = newState;
            }
        }

        public boolean isReading() {
            return state == State.READING;
        }

        public boolean isWriting() {
            return state == State.WRITING;
        }

        public boolean isFailed() {
            return state == State.FAILED;
        }

        public boolean isCancelled() {
            return state == State.CANCEL_REQUESTED;
        }

        /** Reads the file and its saved time; FileNotFoundException when there is none. */
        public void readHeader(Context context, String filename) throws IOException {
            setState(State.READING);
            StringBuilder text = new StringBuilder();
            // The file is read as UTF-8 line by line, and the newlines added back keep the JSON
            // intact.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    text.append(line).append('\n');
                }
                // Malformed JSON and a missing savedMillis both end as FAILED with an IOException.
                saved = new JSONObject(text.toString());
                savedMillis = saved.getLong("savedMillis");
            } catch (JSONException e) {
                setState(State.FAILED);
                throw new IOException("Unreadable playlist " + filename, e);
            }
        }

        /** Rebuilds the playlist the header's file holds; null when cancelled. */
        public Playlist readPlaylist(Context context) throws IOException {
            try {
                // Optional text fields come back null when they are absent; index, position and
                // both modes are required, and a missing one fails the read.
                JSONObject json = saved.getJSONObject("playlist");
                Playlist result = new Playlist(json.optString("id", null), json.optString("name", null));
                result.folder = json.optString("folder", "");
                result.author = json.optString("author", null);
                result.album = json.optString("album", null);
                result.genre = json.optString("genre", null);
                result.copyright = json.optString("copyright", null);
                result.className = json.optString("className", null);
                result.classNameSuffix = json.optString("classNameSuffix", null);
                result.currentIndex = json.getInt("currentIndex");
                result.currentPosition = json.getInt("currentPosition");
                // An unknown mode name makes valueOf throw IllegalArgumentException, which is
                // caught below as an unreadable file.
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                // A saved shuffle order is restored as it is, without a check against the item
                // count; playOrder replaces it when the sizes differ.
                JSONArray order = json.optJSONArray("shuffleOrder");
                if (order != null) {
                    result.shuffleOrder = new ArrayList<Integer>();
                    for (int i = 0; i < order.length(); i++) {
                        result.shuffleOrder.add(order.getInt(i));
                    }
                }
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    // Checked before each item; a cancel returns null and leaves the state at
                    // CANCEL_REQUESTED.
                    if (isCancelled()) {
                        return null;
                    }
                    JSONObject row = items.getJSONObject(i);
                    AudioItem item = new AudioItem(row.optString("title", null), row.optString("url", null),
                            row.optString("description", null), AudioItem.Source.valueOf(row.getString("source")));
                    item.artist = row.optString("artist", null);
                    item.album = row.optString("album", null);
                    item.year = row.optString("year", null);
                    item.pubDate = row.optString("pubDate", null);
                    // optInt gives 0 when the duration is absent.
                    item.durationSeconds = row.optInt("durationSeconds");
                    result.items.add(item);
                }
                setState(State.DONE);
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                setState(State.FAILED);
                throw new IOException("Unreadable playlist", e);
            }
        }

        /** Writes the playlist given to the constructor to filename, stamped with the time now. */
        public void writePlaylist(Context context, String filename) throws IOException {
            setState(State.WRITING);
            try {
                JSONObject json = new JSONObject();
                // With org.json, putting a null value removes the key, and readPlaylist then reads
                // it back as null through optString.
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("folder", playlist.folder);
                json.put("author", playlist.author);
                json.put("album", playlist.album);
                json.put("genre", playlist.genre);
                json.put("copyright", playlist.copyright);
                json.put("className", playlist.className);
                json.put("classNameSuffix", playlist.classNameSuffix);
                json.put("currentIndex", playlist.currentIndex);
                json.put("currentPosition", playlist.currentPosition);
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                if (playlist.shuffleOrder != null) {
                    json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                }
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // A cancel throws before anything is written, so the existing file is left
                    // unchanged.
                    if (isCancelled()) {
                        throw new InterruptedIOException("Saving " + filename + " was cancelled");
                    }
                    JSONObject row = new JSONObject();
                    row.put("title", item.title);
                    row.put("url", item.url);
                    row.put("description", item.description);
                    row.put("artist", item.artist);
                    row.put("album", item.album);
                    row.put("year", item.year);
                    row.put("pubDate", item.pubDate);
                    row.put("durationSeconds", item.durationSeconds);
                    row.put("source", item.source.name());
                    items.put(row);
                }
                json.put("items", items);
                JSONObject file = new JSONObject();
                // This is the time readHeader later returns in savedMillis.
                savedMillis = System.currentTimeMillis();
                file.put("savedMillis", savedMillis);
                file.put("playlist", json);
                // MODE_PRIVATE replaces any earlier file with the same name.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(file.toString().getBytes(StandardCharsets.UTF_8));
                }
                setState(State.DONE);
            } catch (JSONException e) {
                setState(State.FAILED);
                throw new IOException("Cannot write playlist " + filename, e);
            }
        }
    }
}
