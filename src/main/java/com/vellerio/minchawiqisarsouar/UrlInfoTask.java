/*
 * Reads a remote track's tags in the background and reports the outcome through report: an
 * AudioItem on success, otherwise the error's text. The single Object result carries either type,
 * and report tells them apart by class.
 */
package com.vellerio.minchawiqisarsouar;

import android.media.MediaMetadataRetriever;
import java.util.HashMap;

/**
 * Reads a remote track's own tags and reports them as an AudioItem: the title, and the artist,
 * album, year and genre as its description.
 */
public class UrlInfoTask extends TrackInfoTask<String> {

    public interface TrackInfoTaskClient {
        void processItem(AudioItem infoItem, String html);

        void reportError(String message);
    }

    final TrackInfoTaskClient client;

    public UrlInfoTask(TrackInfoTaskClient client) {
        this.client = client;
    }

    @Override
    protected Object doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return describe(retriever, urls[0], AudioItem.Source.FILE);
        } catch (RuntimeException e) {
            // Some exceptions have no message; toString then gives at least the exception's class
            // name, so reportError never receives null from here.
            return e.getMessage() != null ? e.getMessage() : e.toString();
        } finally {
            try {
                retriever.release();
            } catch (java.io.IOException | RuntimeException ignored) {
            }
        }
    }

    static AudioItem describe(MediaMetadataRetriever retriever, String url, AudioItem.Source source) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        AudioItem item = new AudioItem(title != null ? title : "", url, "", source);
        item.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        item.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        item.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        StringBuilder description = new StringBuilder();
        // Only present, non-empty tags are joined, one per line: artist "A", album null, year
        // "2001" and genre "" give "A\n2001". Genre appears only in this text, never as a field of
        // the item.
        for (String tag : new String[] {item.artist, item.album, item.year, genre}) {
            if (tag != null && tag.length() > 0) {
                description.append(description.length() > 0 ? "\n" : "").append(tag);
            }
        }
        item.description = description.toString();
        return item;
    }

    @Override
    protected void onPostExecute(Object result) {
        report(client, result);
    }

    /** Hands the client the item read, or the error's message. */
    static void report(TrackInfoTaskClient client, Object result) {
        if (result instanceof AudioItem) {
            // A tag read has no HTML page, so the second argument is always null.
            client.processItem((AudioItem) result, null);
        } else {
            client.reportError((String) result);
        }
    }
}
