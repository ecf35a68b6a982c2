/*
 * Foreground background service that marks one track downloaded directly in a metadata file. It
 * reads the file into a fresh map, sets the track's path, downloaded flag and DOWNLOADED state,
 * and writes the file back. Requests with any other action are ignored without a broadcast. The
 * result goes out as a local SAVED or ERROR broadcast carrying the request's extras.
 */
package com.vellerio.minchawiqisarsouar;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a download finished in an audio cache metadata file on disk, for a cache that is not the
 * one the cache service has selected.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String BROADCAST = "com.vellerio.minchawiqisarsouar.AudioCacheUpdater.broadcast.";
    private static final String EXTRA = "com.vellerio.minchawiqisarsouar.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.vellerio.minchawiqisarsouar.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        String result = "SAVED";
        // A fresh map, not the registered one, so no status listener hears the change and the
        // registered map stays as it is.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        try {
            // Only a missing file is tolerated; an unreadable one skips the update and reports
            // ERROR.
            try {
                map.read(this, filename);
            } catch (FileNotFoundException e) {
                // A cache file not written yet starts empty.
            }
            map.setPath(key, path);
            map.setDownloaded(key, true);
            map.setState(key, CacheItem.CacheItemState.DOWNLOADED);
            map.write(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent done = new Intent(BROADCAST + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, so receivers get back the filename, key and path they
        // sent.
        done.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
