/*
 * Background service that loads a cache metadata file on a worker thread and registers the filled
 * map with AudioCacheService under the file's name. It then broadcasts LOADED, FILE_NOT_FOUND or
 * ERROR locally, passing back the filename and the request's MERGE_AND_DELETE flag.
 */
package com.vellerio.minchawiqisarsouar;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads an audio cache metadata file into the map registered under its name, registering a new
 * one when there is none.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST = "com.vellerio.minchawiqisarsouar.AudioCacheLoader.broadcast.";
    private static final String EXTRA = "com.vellerio.minchawiqisarsouar.extra.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        String result;
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                // A map already registered under the name is filled in place, keeping its own
                // records over the file's. A new map is registered only if the read succeeds.
                map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
            }
            map.read(this, filename);
            AudioCacheService.registerCacheMap(filename, map);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent done = new Intent(BROADCAST + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra(EXTRA + "FILENAME", filename);
        done.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
