/*
 * Background task that reads the tags of an asset track with MediaMetadataRetriever and hands the
 * outcome to UrlInfoTask.report on the main thread, which tells the client.
 */
package com.vellerio.minchawiqisarsouar;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a track in the app's assets, as UrlInfoTask does for a remote one.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    private final UrlInfoTask.TrackInfoTaskClient client;

    public AssetInfoTask(UrlInfoTask.TrackInfoTaskClient client) {
        this.client = client;
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is read. The result is either what UrlInfoTask.describe builds
        // or, when reading fails, a message string, and report tells the two apart.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            AssetFileDescriptor descriptor = descriptors[0];
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return UrlInfoTask.describe(retriever, "", AudioItem.Source.ASSET);
        } catch (RuntimeException e) {
            return e.getMessage() != null ? e.getMessage() : e.toString();
        } finally {
            // Runs on success and failure alike, so the retriever and the asset descriptor are
            // always released; errors while closing are dropped.
            try {
                retriever.release();
                descriptors[0].close();
            } catch (java.io.IOException | RuntimeException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        UrlInfoTask.report(client, result);
    }
}
