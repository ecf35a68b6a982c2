/*
 * Robolectric tests that drive AudioCacheService directly with intents and method calls,
 * downloading from a local TestServer. Every cache broadcast is recorded twice: whole in
 * broadcasts, and in events as its action's last word, or as its STATUS extra for STATUS_CHANGE.
 * This lets a test assert the exact sequence of states and results. setUp clears both lists after
 * selecting the cache, so each test sees only its own events.
 */
package com.vellerio.minchawiqisarsouar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String EXTRA = "com.vellerio.minchawiqisarsouar.extra.";
    private static final String TRACK = "http://localhost:8089/audio/track1.wav";

    private final List<String> events = new ArrayList<>();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final StartedServices services = new StartedServices();
    private TestServer server;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = TestServer.start();
        IntentFilter filter = new IntentFilter();
        // STATUS_CHANGE carries item states such as QUEUED or READY; the other actions are named
        // results.
        for (String name : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction("com.vellerio.minchawiqisarsouar.AudioCache.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
                String action = intent.getAction();
                String name = action.substring(action.lastIndexOf('.') + 1);
                events.add(name.equals("STATUS_CHANGE") ? intent.getStringExtra(EXTRA + "STATUS") : name);
            }
        }, filter);
        // The registered maps are static: each test starts from none.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        cache = services.start(AudioCacheService.class);
        // Broadcasts from selecting the cache come before the clear below, so no test sees them.
        cache.selectCache("audio_cache.dat");
        services.deliver();
        events.clear();
        broadcasts.clear();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Intent download(String uri) {
        Intent intent = new Intent("com.vellerio.minchawiqisarsouar.AudioCache.action.DOWNLOAD");
        intent.putExtra(EXTRA + "FROM_URI", uri);
        return intent;
    }

    private String message() {
        // Returns the first ERROR broadcast's message, or null when none was sent.
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith(".ERROR")) {
                return intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
            }
        }
        return null;
    }

    @Test
    public void downloadsAFileThenPlaysItAndKnowsItIsCached() {
        final List<Integer> progress = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each PROGRESS broadcast records the progress the download notification shows at
                // that moment.
                Notification shown = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                        .getNotification(R.id.audio_download_notification);
                progress.add(shown.extras.getInt(Notification.EXTRA_PROGRESS));
            }
        }, progressFilter());
        Intent play = new Intent("play").setClassName(RuntimeEnvironment.getApplication(), AudioService.class.getName());
        Intent request = download(TRACK);
        request.putExtra(EXTRA + "AUTOPLAY", true);
        // AUTOPLAY with a PendingIntent asks the cache to fire that intent once the file is saved;
        // services.others later shows that it arrived.
        request.putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getService(RuntimeEnvironment.getApplication(), 1, play, PendingIntent.FLAG_IMMUTABLE));
        cache.onStartCommand(request, 0, 1);
        // peek rather than get leaves the downloader's start queued for deliver to run.
        Intent downloader = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        assertEquals("audio/*", downloader.getStringExtra(EXTRA + "ACCEPT_HEADER"));
        services.deliver();

        // DOWNLOADING and DOWNLOADED each come twice, as a status and as the action of the same
        // name; SAVED follows when the cache is stored.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADING", "DOWNLOADED", "DOWNLOADED", "SAVED"), events);
        File file = new File(cache.getCachePath(TRACK));
        // 16044 bytes is what the server sends for track1.wav, and the last progress value equals
        // it, so progress counts bytes.
        assertEquals(16044, file.length());
        assertTrue(cache.hasCacheEntry(TRACK));
        assertTrue(cache.isDownloaded(TRACK));
        assertEquals(Integer.valueOf(16044), progress.get(progress.size() - 1));
        assertEquals("play", services.others.get(0).getAction());

        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioService player = services.start(AudioService.class);
        Playlist playlist = new Playlist("p", "P");
        playlist.items.add(new AudioItem("Track", TRACK, "", AudioItem.Source.FILE));
        player.setPlaylist(playlist);
        player.onStartCommand(new Intent(player.getPlayAction()).putExtra(EXTRA + "TRACK_INDEX", 0), 0, 1);
        StartedServices.idle();
        // Given the track's remote URL, the player plays the cached file instead.
        assertTrue(player.isLocal());

        events.clear();
        // A second request for a cached file returns true at once, reports READY and then
        // ALREADY_IN_CACHE, and leaves the foreground.
        assertTrue(cache.downloadFile(TRACK, false));
        assertEquals(Arrays.asList("READY", "ALREADY_IN_CACHE"), eventsAfterIdle());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    private static IntentFilter progressFilter() {
        IntentFilter filter = new IntentFilter("com.vellerio.minchawiqisarsouar.FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    private List<String> eventsAfterIdle() {
        StartedServices.idle();
        return events;
    }

    @Test
    public void cancelStopsARunningDownloadAndLeavesNoFile() {
        // A downloader built outside the service lets the test call onStartCommand on the same
        // instance while it is mid-download.
        final FileDownloader running = Robolectric.buildIntentService(FileDownloader.class).create().get();
        server.handle("/audio/track1.wav", exchange -> {
            // Headers go out first; the cancel then reaches the downloader mid-download, before
            // any body bytes are written.
            exchange.sendResponseHeaders(200, 0);
            cache.cancelDownload(TRACK);
            // The cancel command the cache just started is handed straight to the running
            // downloader instance.
            running.onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 2);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[40000]);
            }
        });
        cache.downloadFile(TRACK, false);
        services.deliver();

        assertEquals(CacheItem.CacheItemState.CANCELLED, cache.getItemState(TRACK));
        assertFalse(new File(cache.getCachePath(TRACK)).exists());
    }

    @Test
    public void aServerErrorOrAnHtmlAnswerFailsTheDownload() {
        String missing = "http://localhost:8089/audio/missing.wav";
        cache.downloadFile(missing, false);
        // No handler serves missing.wav, so the server answers 404.
        services.deliver();
        assertEquals(CacheItem.CacheItemState.ERROR, cache.getItemState(missing));
        assertEquals("The server answered 404", message());

        broadcasts.clear();
        // A 200 with an HTML content type still fails, and no file is left behind.
        server.handle("/audio/page.wav", exchange -> TestServer.reply(exchange, 200, "text/html; charset=utf-8", "<html></html>".getBytes()));
        String page = "http://localhost:8089/audio/page.wav";
        cache.downloadFile(page, false);
        services.deliver();
        assertEquals(CacheItem.CacheItemState.ERROR, cache.getItemState(page));
        assertEquals("The server sent text/html, not audio", message());
        assertFalse(new File(cache.getCachePath(page)).exists());
    }

    @Test
    public void deletesADownloadedFile() {
        cache.downloadFile(TRACK, false);
        services.deliver();
        File file = new File(cache.getCachePath(TRACK));
        assertTrue(file.exists());
        events.clear();

        Intent delete = new Intent("com.vellerio.minchawiqisarsouar.AudioCache.action.DELETE");
        delete.putExtra(EXTRA + "FROM_URI", TRACK);
        cache.onStartCommand(delete, 0, 1);
        // Deleting announces READY then DELETED; the entry is gone and its state falls back to
        // READY.
        assertEquals(Arrays.asList("READY", "DELETED"), eventsAfterIdle());
        assertFalse(file.exists());
        assertFalse(cache.hasCacheEntry(TRACK));
        assertEquals(CacheItem.CacheItemState.READY, cache.getItemState(TRACK));
    }

    @Test
    public void theCacheSurvivesARestartAndMergesAScreensFile() throws InterruptedException {
        cache.downloadFile(TRACK, false);
        services.deliver();
        Thread.sleep(5);
        // The stored progress and state are what the restarted service must read back.
        cache.setItemProgressAndState(TRACK, 4321, CacheItem.CacheItemState.PAUSED);
        Intent save = new Intent("com.vellerio.minchawiqisarsouar.AudioCache.action.SAVE_CACHE");
        save.putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        // With ONLY_IF_CHANGED set, SAVED is still expected, because progress and state were just
        // changed.
        cache.onStartCommand(save, 0, 1);
        services.deliver();
        assertTrue(events.contains("SAVED"));

        // A screen's own cache file, written earlier, is merged into the shared one.
        AudioCacheMap screen = new AudioCacheMap(8, null);
        screen.setPath("http://localhost:8089/audio/track2.wav", "/somewhere/track2.wav");
        screen.setState("http://localhost:8089/audio/track2.wav", CacheItem.CacheItemState.STOPPED);
        AudioCacheService.registerCacheMap("screen.dat", screen);
        AudioCacheService.registerCacheMap("screen.dat", null);
        try {
            // Written to the app's file area under the name that mergeCacheFile reads.
            screen.write(RuntimeEnvironment.getApplication(), "screen.dat");
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }

        String path = cache.getCachePath(TRACK);
        cache.onDestroy();
        // Unregistering drops the in-memory map, so the restarted service must read the file
        // again.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService restarted = services.start(AudioCacheService.class);
        // An entry gathered before the first selection is kept in the selected cache.
        restarted.setItemProgressAndState("http://localhost:8089/podcast/episode1.wav", 99, CacheItem.CacheItemState.PAUSED);
        restarted.selectCache("audio_cache.dat");
        services.deliver();
        // Merging adds track2's path and state, and screen.dat is deleted afterwards.
        restarted.mergeCacheFile("screen.dat");
        services.deliver();

        assertTrue(restarted.hasCacheEntry(TRACK));
        assertEquals(path, restarted.getCachePath(TRACK));
        // 4321 and PAUSED come from the saved file; 99 comes from the entry set before selection.
        assertEquals(4321, restarted.getProgress(TRACK));
        assertEquals(99, restarted.getProgress("http://localhost:8089/podcast/episode1.wav"));
        assertEquals(CacheItem.CacheItemState.PAUSED, restarted.getItemState(TRACK));
        assertEquals(CacheItem.CacheItemState.STOPPED, restarted.getItemState("http://localhost:8089/audio/track2.wav"));
        assertEquals("/somewhere/track2.wav", restarted.getCachePath("http://localhost:8089/audio/track2.wav"));
        assertFalse(RuntimeEnvironment.getApplication().getFileStreamPath("screen.dat").exists());
    }
}
