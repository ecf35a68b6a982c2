/*
 * Fetches a stream server's status page in the background and turns its comma-separated line into
 * a ShoutcastInfo. A second request to the stream URL adds the stream's name from a header. On the
 * main thread, the client gets an AudioItem for the song on the air plus that info, or reportError
 * on any failure. The URL is kept in a field because onPostExecute needs it to report that
 * failure.
 */
package com.vellerio.minchawiqisarsouar;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream server's status page (7.html at the server's root: current listeners,
 * stream status, peak, maximum and unique listeners, bitrate, and the song on the air) and the
 * stream's name from its icy-name header.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String> {

    public interface TrackInfoTaskClient {
        void processItem(AudioItem infoItem, ShoutcastInfo info);

        void reportError(String url);
    }

    private final TrackInfoTaskClient client;
    private String url;

    public ShoutcastInfoTask(TrackInfoTaskClient client) {
        this.client = client;
    }

    @Override
    protected Object doInBackground(String... urls) {
        url = urls[0];
        try {
            URL stream = new URL(url);
            HttpURLConnection status = (HttpURLConnection) new URL(stream, "/7.html").openConnection();
            String page;
            try (InputStream in = status.getInputStream()) {
                page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } finally {
                status.disconnect();
            }
            // Tags are stripped before splitting, and the limit of 7 keeps any commas in the song
            // title inside the last field: "<body>12,1,40,100,9,128,A, B</body>" gives fields[6] =
            // "A, B".
            String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
            if (fields.length < 7) {
                return null;
            }
            ShoutcastInfo info = new ShoutcastInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            HttpURLConnection header = (HttpURLConnection) stream.openConnection();
            try {
                String name = header.getHeaderField("icy-name");
                info.streamName = name != null ? name : "";
            } finally {
                header.disconnect();
            }
            return new Object[] {new AudioItem(fields[6].trim(), url, "", AudioItem.Source.STREAM), info};
        } catch (IOException | NumberFormatException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result != null) {
            Object[] found = (Object[]) result;
            client.processItem((AudioItem) found[0], (ShoutcastInfo) found[1]);
        } else {
            client.reportError(url);
        }
    }
}
