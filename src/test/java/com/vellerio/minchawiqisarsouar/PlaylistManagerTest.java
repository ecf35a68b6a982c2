/*
 * Exercises the two playlist manager intent services, Audio132218_PlaylistManager and
 * Podcast20906_PlaylistManager, and Playlist.PlaylistExpander against a local TestServer. Tests
 * call onHandleIntent directly with EXPAND, LOAD, SAVE or CANCEL intents built by helpers, so each
 * request runs to completion on the test thread. received() then idles the main looper and returns
 * the action suffixes of the broadcasts since its last call. Each manager's stored status is read
 * back through its static helpers, and per-test server handlers replace the normal responses.
 */
package com.vellerio.minchawiqisarsouar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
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

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Each manager's actions and broadcasts share its own prefix, followed by "action." or
     * "broadcast.".
     */
    private static final String AUDIO = "com.vellerio.minchawiqisarsouar.Audio132218.PlaylistManager.";
    private static final String PODCAST = "com.vellerio.minchawiqisarsouar.Podcast20906.PlaylistManager.";
    /**
     * Both managers use this one prefix for their extras.
     */
    private static final String EXTRA = "com.vellerio.minchawiqisarsouar.PlaylistManager.extra.";

    private final List<Intent> broadcasts = new ArrayList<>();
    private TestServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // All five broadcasts are registered for both prefixes, so a test sees whichever manager
        // answers.
        for (String prefix : new String[] {AUDIO, PODCAST}) {
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(prefix + "broadcast." + name);
            }
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Idling first delivers broadcasts queued on the main looper. The part after the last dot
     * keeps only the name, e.g. "PLAYLIST_SAVED". Clearing the list makes each call report only
     * what arrived since the previous call.
     */
    private List<String> received() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts) {
            String action = intent.getAction();
            names.add(action.substring(action.lastIndexOf('.') + 1));
        }
        broadcasts.clear();
        return names;
    }

    /**
     * Looks up the array "<screen>_track_files" and passes the next three ids as the titles,
     * descriptions and track-type arrays, so those arrays must have ids that directly follow it.
     */
    private static Intent expand(String prefix, String screen, String filename) {
        Intent intent = new Intent(prefix + "action.EXPAND");
        int files = RuntimeEnvironment.getApplication().getResources().getIdentifier(screen + "_track_files", "array", "com.vellerio.minchawiqisarsouar");
        intent.putExtra(EXTRA + "FILES_RES_ID", files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", files + 1);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", files + 2);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", files + 3);
        intent.putExtra(EXTRA + "FILENAME", filename);
        // With this flag set, a successful expand is followed by PLAYLIST_SAVED after
        // PLAYLIST_EXPANDED.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    /**
     * maxAge bounds how old a saved file may be; the tests use 60000 ms to accept a fresh save and
     * 1 ms to reject it as stale.
     */
    private static Intent load(String prefix, String filename, long maxAge) {
        Intent intent = new Intent(prefix + "action.LOAD");
        intent.putExtra(EXTRA + "FILENAME", filename);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    private static Audio132218_PlaylistManager audioManager() {
        // The service is created but never started; tests call onHandleIntent on it directly.
        return Robolectric.buildIntentService(Audio132218_PlaylistManager.class).create().get();
    }

    private static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (AudioItem item : playlist.items) {
            titles.add(item.title);
        }
        return titles;
    }

    @Test
    public void expandsTheAudioListWithItsPlaylistFileAndSavesIt() {
        AudioService player = Robolectric.setupService(AudioService.class);
        // The manager is seeded with an empty playlist under this id before expanding. The
        // AudioService set up above is expected to receive the five expanded items.
        Audio132218_PlaylistManager.setLoadedPlaylist(new Playlist("Audio132218/playlist_0", null));
        audioManager().onHandleIntent(expand(AUDIO, "Audio132218", "audio.json"));

        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), received());
        assertEquals(5, player.getPlaylist().size());
        Playlist playlist = Audio132218_PlaylistManager.getLoadedPlaylist();
        // Expansion mixes file and stream entries; items 3 and 4 check that each keeps its source
        // type.
        assertEquals(Arrays.asList("Sample tone", "Remote track", "Live radio", "Second remote track", "Live radio relay"), titles(playlist));
        assertEquals(AudioItem.Source.FILE, playlist.itemAt(3).source);
        assertEquals(AudioItem.Source.STREAM, playlist.itemAt(4).source);
        assertEquals(PlaylistStatus.SAVED, Audio132218_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
        assertTrue(Playlist.isExpandable(context, R.array.Audio132218_track_types, R.array.Audio132218_track_files));
    }

    @Test
    public void expandsThePodcastFeedInOrderAndLoadsItBack() {
        AudioService player = Robolectric.setupService(AudioService.class);
        Podcast20906_PlaylistManager.setCurrentPlaylist(new Playlist("Podcast20906/playlist_0", null));
        Podcast20906_PlaylistManager manager = Robolectric.buildIntentService(Podcast20906_PlaylistManager.class).create().get();
        // The podcast manager stores its result as the current playlist; expanding writes it to
        // podcast.json for the load below.
        manager.onHandleIntent(expand(PODCAST, "Podcast20906", "podcast.json"));

        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), received());
        assertEquals(3, player.getPlaylist().size());
        Playlist expanded = Podcast20906_PlaylistManager.getCurrentPlaylist();
        // Feed entries come out newest first, so the first episode ends up at index 2.
        assertEquals(Arrays.asList("Episode 3", "Episode 2", "Episode 1"), titles(expanded));
        AudioItem first = expanded.itemAt(2);
        assertEquals("http://localhost:8089/podcast/episode1.wav", first.url);
        assertEquals("The first episode.", first.description);
        assertEquals("Wed, 25 Nov 2026 10:00:00 +0000", first.pubDate);
        assertEquals(3723, first.durationSeconds);
        assertEquals("Sample Author", expanded.author);
        assertEquals("Sample Podcast", expanded.album);
        // Album comes from the feed and is copied onto the items; an entry without a description
        // keeps null.
        assertEquals("Sample Podcast", expanded.itemAt(0).album);
        assertEquals(null, expanded.itemAt(0).description);
        assertEquals("Sample Copyright", expanded.copyright);

        // Clearing the current playlist ensures the load below fills it from podcast.json; a 60000
        // ms max age treats the new save as fresh, giving FRESH.
        Podcast20906_PlaylistManager.setCurrentPlaylist(null);
        manager.onHandleIntent(load(PODCAST, "podcast.json", 60000));
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), received());
        assertEquals(titles(expanded), titles(Podcast20906_PlaylistManager.getCurrentPlaylist()));
        assertEquals(PlaylistStatus.FRESH, Podcast20906_PlaylistManager.getStatus(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void aPlaylistFileThatCannotBeFetchedIsLeftOutAndAnEmptyResultFails() {
        // The feed answers 500, so it is left out. With nothing else to expand, only ERROR is
        // broadcast, never EXPANDED or SAVED, and the status is ERROR_EXPANDING.
        server.handle("/podcast/feed.xml", exchange -> TestServer.reply(exchange, 500, "text/html", new byte[0]));
        Podcast20906_PlaylistManager.setCurrentPlaylist(new Playlist("Podcast20906/playlist_0", null));
        Robolectric.buildIntentService(Podcast20906_PlaylistManager.class).create().get()
                .onHandleIntent(expand(PODCAST, "Podcast20906", "podcast.json"));

        assertEquals(Arrays.asList("ERROR"), received());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Podcast20906_PlaylistManager.getStatus(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void loadsASavedPlaylistWhileItIsFresh() throws Exception {
        // The shared sample carries index 1 and ALL_TRACKS, which the load must restore from
        // saved.json.
        Playlist playlist = PlaylistStoreTest.sample();
        Audio132218_PlaylistManager.setLoadedPlaylist(playlist);
        Audio132218_PlaylistManager manager = audioManager();
        Intent save = new Intent(AUDIO + "action.SAVE");
        save.putExtra(EXTRA + "FILENAME", "saved.json");
        manager.onHandleIntent(save);
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), received());

        Audio132218_PlaylistManager.setLoadedPlaylist(null);
        manager.onHandleIntent(load(AUDIO, "saved.json", 60000));
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), received());
        Playlist loaded = Audio132218_PlaylistManager.getLoadedPlaylist();
        assertEquals(titles(playlist), titles(loaded));
        assertEquals(1, loaded.currentIndex);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);

        // Sleeping past the 1 ms max age makes the saved file stale, so the load reports
        // NOT_LOADED and the status becomes STALE instead of loading.
        Thread.sleep(5);
        manager.onHandleIntent(load(AUDIO, "saved.json", 1));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), received());
        assertEquals(PlaylistStatus.STALE, Audio132218_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));

        // A file that does not exist also gives NOT_LOADED rather than ERROR, but records
        // NOT_FOUND.
        manager.onHandleIntent(load(AUDIO, "missing.json", 0));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), received());
        assertEquals(PlaylistStatus.NOT_FOUND, Audio132218_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));

        manager.onHandleIntent(load(AUDIO, "", 0));
        assertEquals(Arrays.asList("ERROR"), received());
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio132218_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void cancelStopsALoadAndAnExpandUnderWay() {
        final Audio132218_PlaylistManager manager = audioManager();
        // While the expand is fetching the m3u, the handler sends CANCEL through onStartCommand
        // and still replies normally. The expand is expected to end in ERROR with
        // CANCELLED_EXPANDING instead of saving.
        server.handle("/audio/playlist.m3u", exchange -> {
            manager.onStartCommand(new Intent(AUDIO + "action.CANCEL"), 0, 2);
            TestServer.reply(exchange, 200, "audio/x-mpegurl", "http://localhost:8089/audio/track2.wav\n".getBytes());
        });
        Audio132218_PlaylistManager.setLoadedPlaylist(new Playlist("Audio132218/playlist_0", null));
        manager.onHandleIntent(expand(AUDIO, "Audio132218", "audio.json"));
        assertEquals(Arrays.asList("ERROR"), received());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio132218_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));

        // The next load is also expected to end cancelled, recording CANCELLED_LOADING.
        manager.onHandleIntent(load(AUDIO, "saved.json", 0));
        assertEquals(Arrays.asList("ERROR"), received());
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio132218_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void aPlsFileGivesItsEntriesAndACancelStopsBetweenRows() {
        // The expander is used directly, outside any service; cancel is signalled on it during the
        // pls fetch.
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("radio", "Radio");
        server.handle("/radio.pls", exchange -> {
            expander.signalCancel();
            // The pls body has two entries: the first has a title and length -1, the second has no
            // title and a length of 1.
            TestServer.reply(exchange, 200, "audio/x-scpls",
                    "[playlist]\nFile1=http://localhost:8089/live\nTitle1=Relay\nLength1=-1\nFile2=http://localhost:8089/audio/track1.wav\nLength2=1\nNumberOfEntries=2\n".getBytes());
        });
        String[] files = {"http://localhost:8089/radio.pls", "http://localhost:8089/audio/track2.wav"};
        // Files, titles, descriptions and types are parallel arrays; the types here are a pls file
        // and a plain file.
        Playlist playlist = expander.addTracks(files, new String[] {"Radio", "Two"}, new String[] {"", ""}, new String[] {"pls", "file"}).build();

        assertTrue(expander.isCancelled());
        // Both pls entries are kept, but the second input file is not added after the cancel. The
        // untitled entry takes its URL as its title, length -1 becomes a stream, and length 1
        // becomes 1 second.
        assertEquals(Arrays.asList("Relay", "http://localhost:8089/audio/track1.wav"), titles(playlist));
        assertEquals(AudioItem.Source.STREAM, playlist.itemAt(0).source);
        assertEquals(1, playlist.itemAt(1).durationSeconds);
    }

    @Test
    public void theStoredStatusAnswersTheHelpers() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // With nothing stored, the status reads UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, Audio132218_PlaylistManager.readStatus(app));
        // Status is kept as a string under "STATUS" in preferences named after each manager's
        // prefix. EXPANDING counts for all three helpers, while SAVING counts for
        // saving-or-expanding only.
        app.getSharedPreferences("com.vellerio.minchawiqisarsouar.Audio132218.PlaylistManager", 0).edit().putString("STATUS", "EXPANDING").commit();
        assertTrue(Audio132218_PlaylistManager.isExpanding(app));
        assertTrue(Audio132218_PlaylistManager.isLoadingOrExpanding(app));
        assertTrue(Audio132218_PlaylistManager.isSavingOrExpanding(app));
        app.getSharedPreferences("com.vellerio.minchawiqisarsouar.Podcast20906.PlaylistManager", 0).edit().putString("STATUS", "SAVING").commit();
        assertFalse(Podcast20906_PlaylistManager.isLoadingOrExpanding(app));
        assertTrue(Podcast20906_PlaylistManager.isSavingOrExpanding(app));
    }
}
