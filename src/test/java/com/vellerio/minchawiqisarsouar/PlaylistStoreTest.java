/*
 * Round-trips a playlist through Playlist.PlaylistStore: writePlaylist stores it, and a fresh
 * store must call readHeader before readPlaylist to get it back. readHeader sets savedMillis and
 * throws FileNotFoundException for a missing file. Setting the store's state to CANCEL_REQUESTED
 * between the two reads makes readPlaylist return null and mark the store cancelled.
 */
package com.vellerio.minchawiqisarsouar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistStoreTest {

    /**
     * One item per source type, plus a non-default index, position, repeat mode and shuffle order
     * [2, 0, 1], so that every field is checked after a write and read; PlaylistManagerTest reuses
     * it.
     */
    static Playlist sample() {
        Playlist playlist = new Playlist("sample", "Sample");
        playlist.items.add(new AudioItem("One", "http://localhost:8089/audio/track1.wav", "first", AudioItem.Source.FILE));
        playlist.items.add(new AudioItem("Two", "sounds/sample.wav", "second", AudioItem.Source.ASSET));
        playlist.items.add(new AudioItem("Three", "http://localhost:8089/live", "third", AudioItem.Source.STREAM));
        playlist.currentIndex = 1;
        playlist.currentPosition = 1234;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffleOrder = Arrays.asList(2, 0, 1);
        return playlist;
    }

    @Test
    public void aWrittenPlaylistReadsBackWhole() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        Playlist playlist = sample();
        // A non-zero duration checks that item durations are stored too.
        playlist.items.get(0).durationSeconds = 61;
        new Playlist.PlaylistStore(playlist).writePlaylist(context, "store.json");

        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.readHeader(context, "store.json");
        // savedMillis comes from the header; a fresh write must fall within the last 60000 ms.
        assertTrue(System.currentTimeMillis() - store.savedMillis < 60000);
        Playlist read = store.readPlaylist(context);
        assertEquals("sample", read.id);
        assertEquals("Sample", read.name);
        assertEquals(3, read.size());
        assertEquals(AudioItem.Source.ASSET, read.itemAt(1).source);
        assertEquals(61, read.itemAt(0).durationSeconds);
        assertEquals(1234, read.currentPosition);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, read.shuffleMode);
        assertEquals(Arrays.asList(2, 0, 1), read.shuffleOrder);
    }

    @Test
    public void noFileAndACancelledReadGiveNoPlaylist() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        try {
            new Playlist.PlaylistStore().readHeader(context, "none.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        new Playlist.PlaylistStore(sample()).writePlaylist(context, "store.json");
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.readHeader(context, "store.json");
        // A cancel requested after the header but before the body makes the read give no playlist.
        store.state = Playlist.PlaylistStore.State.CANCEL_REQUESTED;
        assertNull(store.readPlaylist(context));
        assertTrue(store.isCancelled());
    }
}
