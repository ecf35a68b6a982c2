/*
 * Background service that writes the cache map registered with AudioCacheService under a filename
 * back to that metadata file. It handles one request at a time on a worker thread and broadcasts
 * SAVED or ERROR locally with the filename. It runs in the foreground with the cache notification,
 * which AudioCacheUpdater reuses.
 */
package com.vellerio.minchawiqisarsouar;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import java.io.IOException;

/**
 * Writes the audio cache map registered under a filename to that metadata file.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST = "com.vellerio.minchawiqisarsouar.AudioCacheSaver.broadcast.";
    private static final String EXTRA = "com.vellerio.minchawiqisarsouar.extra.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Started as a foreground service, it shows the cache's notification while it works. */
    static void startForeground(android.app.Service service) {
        // Uses the "audio_cache" notification channel and the notification id
        // R.id.audio_cache_notification, both shared by the saver and the updater.
        service.startForeground(R.id.audio_cache_notification,
                new Notification.Builder(service, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        // Stays ERROR unless a map is registered under the name and writing it succeeds; with no
        // map, the file is left untouched.
        String result = "ERROR";
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map != null) {
            try {
                map.write(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent done = new Intent(BROADCAST + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra(EXTRA + "FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
