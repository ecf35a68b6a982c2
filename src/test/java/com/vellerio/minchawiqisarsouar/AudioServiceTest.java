/*
 * Drives AudioService under Robolectric by passing action intents to onStartCommand and running
 * the main looper, then checks the local broadcasts it sends and its state getters. setUp makes
 * every shadow media player report a 5000 ms duration and finish preparing without delay. It also
 * registers a receiver for the five broadcast actions, and the states() and last() helpers read
 * what that receiver collects. Each test gives the service a playlist before sending PLAY, because
 * the track index in a PLAY intent is resolved against that playlist.
 */
package com.vellerio.minchawiqisarsouar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix for every extra key, both the ones the tests send and the ones they read back from
     * broadcasts.
     */
    private static final String EXTRA = "com.vellerio.minchawiqisarsouar.extra.";
    /**
     * Length in milliseconds that every shadow player reports; the repeat-mode test idles DURATION
     * + 100 ms so that playback runs past the end of a track.
     */
    private static final int DURATION = 5000;

    /**
     * Every matching broadcast in delivery order; only the prepare-failure test clears it, so
     * other tests see the whole run.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private AudioService service;

    @Before
    public void setUp() {
        // MediaInfo takes a duration and a preparation delay; a delay of 0 lets prepare complete
        // as soon as the looper idles.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        IntentFilter filter = new IntentFilter();
        // These suffixes are the broadcast actions the tests inspect; a broadcast with any other
        // action is never recorded.
        for (String name : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("com.vellerio.minchawiqisarsouar.broadcast." + name);
        }
        // An intent matches a filter only if the filter lists all of the intent's categories, so
        // adding the default category also admits broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // The service is created after the receiver is registered, so any broadcast sent while it
        // is created is also captured.
        service = Robolectric.setupService(AudioService.class);
    }

    /**
     * Builds size items titled "Track i" whose URLs embed id and i, so each track of each playlist
     * has a distinct URL, and starts at index 0.
     */
    static Playlist playlist(String id, int size) {
        Playlist playlist = new Playlist(id, "Test");
        for (int i = 0; i < size; i++) {
            playlist.items.add(new AudioItem("Track " + i, "http://localhost:8080/" + id + i + ".mp3", "", AudioItem.Source.FILE));
        }
        playlist.currentIndex = 0;
        return playlist;
    }

    /**
     * A negative trackIndex leaves out the TRACK_INDEX extra, which PAUSE, STOP, NEXT and PREVIOUS
     * do not take. The looper is idled afterwards so that posted work and broadcasts finish before
     * the caller asserts.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent("com.vellerio.minchawiqisarsouar.audio.action." + action);
        if (trackIndex >= 0) {
            intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
        }
        service.onStartCommand(intent, 0, 1);
        idle();
    }

    /**
     * Runs only the tasks that are due now; delayed tasks such as position updates need idleFor.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Gives the STATE extra of each STATE_CHANGED broadcast in order, e.g. Preparing then Playing
     * for one PLAY.
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("STATE_CHANGED")) {
                states.add(intent.getStringExtra(EXTRA + "STATE"));
            }
        }
        return states;
    }

    /**
     * Returns the most recent broadcast whose action ends in "." + action, or null if none has
     * been sent yet.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("." + action)) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void playsTheTrackAtTheIndex() {
        Playlist playlist = playlist("p", 3);
        service.setPlaylist(playlist);
        send("PLAY", 1);

        // Preparing comes before Playing because prepare completes during the idle in send.
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        AudioItem item = last("STATE_CHANGED").getParcelableExtra(EXTRA + "CURRENT_ITEM");
        assertEquals(playlist.urlAt(1), item.url);
        assertEquals("Track 1", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
        assertEquals(1, last("TRACK_CHANGED").getIntExtra(EXTRA + "TRACK_INDEX", -1));
        assertEquals(DURATION, service.getDuration());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);

        // Advancing the clock 2000 ms while playing should produce a POSITION_CHANGED broadcast
        // that reports 2000 ms for the same file.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        Intent position = last("POSITION_CHANGED");
        assertEquals(playlist.urlAt(1), position.getStringExtra(EXTRA + "FILE"));
        assertEquals(2000, position.getIntExtra(EXTRA + "SEEK_POSITION", -1));
    }

    @Test
    public void playsAnAssetFromTheAppsAssets() {
        Playlist playlist = new Playlist("assets", "Assets");
        playlist.folder = "sounds";
        // Both items are app assets; the first should play locally and the second should produce
        // an error naming its title.
        playlist.items.add(new AudioItem("Sample", "sample.wav", "", AudioItem.Source.ASSET));
        playlist.items.add(new AudioItem("Missing", "missing.wav", "", AudioItem.Source.ASSET));
        service.setPlaylist(playlist);
        send("PLAY", 0);
        assertTrue(service.isPlaying());
        assertTrue(service.isLocal());

        send("PLAY", 1);
        assertEquals("Unable to play Missing", last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void pausesResumesStopsAndSeeks() {
        service.setPlaylist(playlist("p", 2));
        send("PLAY", 0);
        // The position set before pausing must survive both the pause and the resume.
        service.seekTo(1500);
        send("PAUSE", -1);
        assertTrue(service.isPaused());
        assertEquals(1500, service.getPosition());

        send("PLAY", 0);
        // Resuming a paused track goes straight back to Playing, without a second Preparing.
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), states());
        assertEquals(1500, service.getPosition());

        send("STOP", -1);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        // After STOP the position reads -1 and no track is held.
        assertEquals(-1, service.getPosition());
        assertFalse(service.hasTrack());
    }

    @Test
    public void nextAndPreviousFollowThePlayOrder() {
        Playlist playlist = playlist("p", 3);
        service.setPlaylist(playlist);
        // Without shuffle, NEXT from the last index 2 wraps to 0 and PREVIOUS from 0 wraps back to
        // 2.
        send("PLAY", 2);
        send("NEXT", -1);
        assertEquals(0, service.currentPlaylistIndex);
        send("PREVIOUS", -1);
        assertEquals(2, service.currentPlaylistIndex);

        // With order [2, 0, 1] and index 2 current, NEXT takes the entry after 2 in the order,
        // which is 0, then 1, and PREVIOUS steps back to 0. The order is followed, not the plain
        // index.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        send("NEXT", -1);
        assertEquals(0, service.currentPlaylistIndex);
        send("NEXT", -1);
        assertEquals(1, service.currentPlaylistIndex);
        send("PREVIOUS", -1);
        assertEquals(0, service.currentPlaylistIndex);
        assertEquals(playlist.urlAt(0), service.getCurrentItem().url);
    }

    @Test
    public void afterTheLastTrackTheRepeatModeDecides() {
        // Each row gives a repeat mode, the state expected once the last of two tracks (index 1)
        // has finished, and the index expected then. OFF stops on 1, ONE_TRACK replays 1 and
        // ALL_TRACKS wraps to 0.
        Object[][] cases = {
            {Playlist.RepeatMode.OFF, AudioService.PlaybackState.Stopped, 1},
            {Playlist.RepeatMode.ONE_TRACK, AudioService.PlaybackState.Playing, 1},
            {Playlist.RepeatMode.ALL_TRACKS, AudioService.PlaybackState.Playing, 0},
        };
        for (Object[] c : cases) {
            // The same service is reused for each row, so every pass installs a new playlist and
            // ends with STOP.
            service.setPlaylist(playlist("p", 2));
            service.setRepeatMode((Playlist.RepeatMode) c[0]);
            send("PLAY", 1);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION + 100));
            // The repeat mode is the assertion message, so a failure names the row.
            assertEquals(c[0].toString(), c[1], service.getState());
            assertEquals(c[0].toString(), c[2], service.currentPlaylistIndex);
            send("STOP", -1);
        }
    }

    @Test
    public void aTrackThatCannotBePlayedGivesAnError() {
        Playlist playlist = playlist("p", 1);
        // Makes setting this URL as the data source throw, so PLAY should end in an error
        // broadcast and Stopped without reaching Playing.
        ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.urlAt(0)), new IOException("no such file"));
        service.setPlaylist(playlist);
        send("PLAY", 0);

        assertEquals("Unable to play Track 0", last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertEquals("Stopped", states().get(states().size() - 1));
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());

        // A track whose preparing fails.
        final List<MediaPlayer> created = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created.add(player));
        // A negative preparation delay means prepare never completes by itself, leaving the track
        // in Preparing until the error listener is fired.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, -1));
        // Clearing the list leaves only the broadcasts from the second attempt for the asserts
        // below.
        broadcasts.clear();
        playlist.items.add(new AudioItem("Track 1", "http://localhost:8089/p1.mp3", "", AudioItem.Source.FILE));
        send("PLAY", 1);
        assertEquals(Arrays.asList("Preparing"), states());
        // Simulates an unknown media error while preparing; the idle delivers the broadcasts that
        // result from it.
        shadowOf(created.get(created.size() - 1)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        idle();
        assertEquals("Unable to play Track 1", last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertEquals(Arrays.asList("Preparing", "Stopped"), states());
    }

    @Test
    public void aPlayForAnotherPlaylistLoadsItThenStartsTheTrack() {
        service.setPlaylist(playlist("audio", 2));
        // The load intent names a Loader service by class; it travels as a PendingIntent in
        // PLAYLIST_LOAD_INTENT.
        Intent load = new Intent("load").setClassName(RuntimeEnvironment.getApplication(), "com.vellerio.minchawiqisarsouar.Loader");
        android.app.PendingIntent loadPending = android.app.PendingIntent.getService(RuntimeEnvironment.getApplication(), 1, load, 0);
        Intent play = new Intent("com.vellerio.minchawiqisarsouar.audio.action.PLAY");
        play.putExtra(EXTRA + "TRACK_INDEX", 1);
        play.putExtra(EXTRA + "PLAYLIST_ID", "podcast");
        play.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", loadPending);
        // The PLAYLIST_ID differs from the current playlist "audio", so the service is expected to
        // keep index 1 as pending and start the load intent instead of playing.
        service.onStartCommand(play, 0, 1);
        assertEquals(1, service.pendingTrackIndex);
        assertEquals("load", shadowOf(service).getNextStartedService().getAction());

        Playlist podcast = playlist("podcast", 2);
        final List<PlaybackEvent> events = new ArrayList<>();
        final List<String> interrupted = new ArrayList<>();
        // The listener is attached to the item that the pending index will play; it collects
        // playback events and the titles reported on focus changes.
        service.setPlaybackListener(podcast.itemAt(1), new MediaPlayback.Listener() {
            @Override
            public void onPlaybackEvent(PlaybackEvent event) {
                events.add(event);
            }

            @Override
            public void onAudioFocusChange(String track, int focusChange) {
                interrupted.add(track);
            }
        });
        // Once the loaded playlist is handed over, the service should switch to it and play the
        // pending index 1.
        AudioService.onPlaylistLoaded(podcast);
        idle();

        assertEquals(podcast, service.getPlaylist());
        assertEquals(podcast.urlAt(1), service.getCurrentItem().url);
        assertEquals(AudioService.PlaybackState.Playing, events.get(events.size() - 1).state);

        // Losing audio focus should pause playback and report the current title to the listener.
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(service.isPaused());
        assertEquals(Arrays.asList("Track 1"), interrupted);
        assertNotNull(last("STATE_CHANGED"));
    }
}
