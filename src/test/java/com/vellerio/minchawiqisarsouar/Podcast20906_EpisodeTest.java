/*
 * Drives the episode screen, opened with a TRACK_INDEX into the playlist that the podcast list
 * loads in setUp. It covers the text fields, streaming controls, a failing stream, download mode,
 * and the download, delete and cancel menus. setUp mounts external storage and registers the cache
 * map before the cache service starts. It binds both player and cache before any activity opens.
 * Each click and menu helper ends with deliver, so the services have acted before the next
 * assertion.
 */
package com.vellerio.minchawiqisarsouar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Podcast20906_EpisodeTest {
    private final StartedServices services = new StartedServices();
    private TestServer server;
    private AudioService player;
    private AudioCacheService cache;
    private Podcast20906_Episode activity;

    @Before
    public void setUp() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        server = TestServer.start();
        player = services.startBound(AudioService.class, "com.vellerio.minchawiqisarsouar.audio.action.START");
        cache = services.startBound(AudioCacheService.class, "com.vellerio.minchawiqisarsouar.AudioCache.action.START");
        // Opening the list once loads the playlist that the episode screen reads by index.
        Robolectric.buildActivity(Podcast20906.class).setup();
        services.deliver();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void open(int trackIndex) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Podcast20906_Episode.class).putExtra("TRACK_INDEX", trackIndex);
        activity = Robolectric.buildActivity(Podcast20906_Episode.class, intent).setup().get();
        services.deliver();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        services.deliver();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        services.deliver();
    }

    private void contextMenu(int id) {
        activity.onContextItemSelected(new RoboMenuItem(id));
        services.deliver();
    }

    private boolean visible(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void showsTheEpisode() {
        // Index 2 is Episode 1, shown as the third of three.
        open(2);
        assertEquals("Episode 1", text(R.id.title_text));
        assertEquals("3 of 3", text(R.id.track_text));
        assertFalse(text(R.id.date_text).isEmpty());
        // The date must appear, but not as this RFC 822 string.
        assertNotEquals("Wed, 25 Nov 2026 10:00:00 +0000", text(R.id.date_text));
        assertEquals("The first episode.", text(R.id.description_text));
        // Nothing has played yet, so the status is blank.
        assertEquals("", text(R.id.status_text));
        // Over an hour, so hours are shown: 1:02:03 is 3723 s.
        assertEquals("1:02:03", text(R.id.time_total));
    }

    @Test
    public void streamsAndControlsPlayback() {
        open(0);
        click(R.id.play);
        assertTrue(player.isPlaying());
        assertTrue(player.isStreaming());
        assertEquals(0, player.currentPlaylistIndex);
        assertEquals("Playing", text(R.id.status_text));
        assertTrue(visible(R.id.pause));

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Acts as a user drag to 20000 ms; idling lets the seek reach the player.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 20000, true);
        StartedServices.idle();
        assertEquals(20000, player.getPosition());
        click(R.id.pause);
        assertTrue(player.isPaused());
        assertEquals("Paused", text(R.id.status_text));
        // Rewind goes back to 0 while paused, and the current time then reads 0:00.
        menu(R.id.rewind);
        assertEquals(0, player.getPosition());
        assertEquals("0:00", text(R.id.time_current));
        click(R.id.play);
        assertEquals("Playing", text(R.id.status_text));

        // Index 1 is opened while index 0 plays, so the go-to-current item must show and must lead
        // back to Episode 3.
        open(1);
        Menu options = shadowOf(activity).getOptionsMenu();
        // Re-runs the prepare step so that the items' visibility reflects the current player
        // state.
        activity.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.goto_current_track).isVisible());
        menu(R.id.goto_current_track);
        assertEquals("Episode 3", text(R.id.title_text));
        // Stop ends in the Stopped state with a blank status.
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, player.getState());
        assertEquals("", text(R.id.status_text));
    }

    @Test
    public void aStreamThatCannotBePlayedSaysError() {
        // Setting this source throws, so play fails: the player stays Stopped and the screen says
        // Error.
        ShadowMediaPlayer.addException(DataSource.toDataSource(Podcast20906Test.EPISODE_1),
                new java.io.IOException("unreadable"));
        open(2);
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Stopped, player.getState());
        assertEquals("Error", text(R.id.status_text));
    }

    @Test
    public void downloadsFirstInThatModeThenPlaysTheFile() {
        // commit() writes at once, before the screen reads the mode.
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        open(2);
        // The first press in DOWNLOAD mode only fetches the file to the cache path.
        click(R.id.play);
        assertTrue(new File(cache.getCachePath(Podcast20906Test.EPISODE_1)).exists());
        assertEquals("Downloaded", text(R.id.status_text));
        assertFalse(player.isPlaying());

        // The second press plays the cached copy as a local file.
        click(R.id.play);
        assertTrue(player.isPlaying());
        assertTrue(player.isLocal());
    }

    @Test
    public void downloadsCancelsAndDeletesFromTheMenus() {
        open(2);
        Menu options = shadowOf(activity).getOptionsMenu();
        activity.onPrepareOptionsMenu(options);
        // Download is offered and delete is not, until the file exists.
        assertTrue(options.findItem(R.id.download).isVisible());
        assertFalse(options.findItem(R.id.delete).isVisible());

        menu(R.id.download);
        assertEquals("Downloaded", text(R.id.status_text));
        activity.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.delete).isVisible());
        File file = new File(cache.getCachePath(Podcast20906Test.EPISODE_1));
        assertTrue(file.exists());
        // Deleting removes the cached file and reports it twice, in the status and in a toast.
        menu(R.id.delete);
        assertFalse(file.exists());
        assertEquals("Deleted", text(R.id.status_text));
        assertEquals("The downloaded file is deleted", ShadowToast.getTextOfLatestToast());

        // There is no deliver here, so whatever item 12 started stays queued and joins item 13's
        // cancel in one round. deliver hands the cancel over first, as a device would, so the
        // status reads Download cancelled.
        activity.onContextItemSelected(new RoboMenuItem(12));
        contextMenu(13);
        assertEquals("Download cancelled", text(R.id.status_text));

        menu(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
