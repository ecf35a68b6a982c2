/*
 * Drives the podcast list screen under Robolectric, against the feed TestServer serves and a bound
 * AudioService. setUp runs AsyncTasks inline and gives every media source a 65000 ms duration. It
 * then starts the server and binds the player before the activity opens. After building the
 * activity, open() lets StartedServices deliver whatever service intents it started. The loaded
 * playlist is static state in Podcast20906_PlaylistManager, which several tests read or change
 * directly.
 */
package com.vellerio.minchawiqisarsouar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Podcast20906Test {
    /**
     * Served by TestServer as the third row, Episode 1; the episode tests reuse it as the key for
     * cache paths and media shadows.
     */
    static final String EPISODE_1 = "http://localhost:8089/podcast/episode1.wav";

    private final StartedServices services = new StartedServices();
    private TestServer server;
    private AudioService player;
    private Podcast20906 activity;

    @Before
    public void setUp() throws Exception {
        // AsyncTasks run at once on the calling thread, so a feed load has finished before any
        // test asserts on the rows.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every source reports 65 s and no preparation delay; the playback test idles 66 s to get
        // past the end of an episode.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
        server = TestServer.start();
        // Must come before open(): the binder is registered for this action, so the activity's
        // bindService receives this very instance.
        player = services.startBound(AudioService.class, "com.vellerio.minchawiqisarsouar.audio.action.START");
        activity = open();
    }

    private Podcast20906 open() {
        Podcast20906 opened = Robolectric.buildActivity(Podcast20906.class).setup().get();
        services.deliver();
        return opened;
    }

    @After
    public void tearDown() {
        // Frees port 8089 so the next test's server can bind it.
        server.stop();
    }

    private List<String> rows() {
        // The RecyclerView's first child holds one child per track row, read here in display
        // order.
        ViewGroup rows = (ViewGroup) ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(0);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            titles.add(((TextView) rows.getChildAt(i).findViewById(R.id.track_row_title)).getText().toString());
        }
        return titles;
    }

    /**
     * The item id is the row position and the group picks the action: in these tests group 6 opens
     * the info dialog and group 15 plays.
     */
    private void trackMenu(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        services.deliver();
    }

    private String info(int id) {
        // Reads from whichever dialog was shown last, so the dialog must be opened first.
        return ((TextView) ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(id)).getText().toString();
    }

    @Test
    public void bothTopScreensHaveALauncherEntryAndThePodcastOpensFromIt() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(activity.getPackageName());
        List<String> launchable = new ArrayList<>();
        for (android.content.pm.ResolveInfo info : activity.getPackageManager().queryIntentActivities(main, 0)) {
            launchable.add(info.activityInfo.name);
        }
        // Both entries, in this order; index 1 is then used to launch the podcast screen.
        assertEquals(java.util.Arrays.asList(Audio132218.class.getName(), Podcast20906.class.getName()), launchable);

        activity = Robolectric.buildActivity(Podcast20906.class, main.setClassName(activity, launchable.get(1))).setup().get();
        services.deliver();
        assertEquals(3, rows().size());
    }

    @Test
    public void listsTheFeedsEpisodesAndLoadsThemSavedWithinADay() {
        // Position 0 is Episode 3 and position 2 is Episode 1, which the other tests rely on.
        assertEquals(java.util.Arrays.asList("Episode 3", "Episode 2", "Episode 1"), rows());
        assertTrue(activity.getFileStreamPath("Podcast20906_playlist.json").exists());
        assertEquals(3, Podcast20906_PlaylistManager.getCurrentPlaylist().size());

        // Reopening must read the saved file: the status is FRESH and the server sees no new
        // request.
        int fetched = server.requests.size();
        activity = open();
        assertEquals(PlaylistStatus.FRESH, Podcast20906_PlaylistManager.getStatus(activity));
        assertEquals(fetched, server.requests.size());
        assertEquals(3, rows().size());
    }

    @Test
    public void tappingAnEpisodeOpensItsScreen() {
        ((ViewGroup) ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(2).performClick();
        // Clicking the third row, Episode 1, must start the episode screen with TRACK_INDEX 2.
        Intent episode = shadowOf(activity).getNextStartedActivity();
        assertEquals(Podcast20906_Episode.class.getName(), episode.getComponent().getClassName());
        assertEquals(2, episode.getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void showsAnEpisodesInfoWithAndWithoutMetadata() {
        // The key must match the source the retriever is given: the episode URL with an empty
        // header map.
        DataSource source = DataSource.toDataSource(EPISODE_1, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sample Author");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Talk");
        trackMenu(6, 2);
        assertEquals("Episode 1", info(R.id.info_title));
        assertEquals("Artist: Sample Author", info(R.id.info_artist));
        assertEquals("Genre: Talk", info(R.id.info_genre));
        assertEquals("Location: " + EPISODE_1, info(R.id.info_location));
        assertEquals(View.GONE, ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.info_album).getVisibility());

        // Drops managed dialog 2, so the next info request builds a new dialog instead of reusing
        // the one already shown.
        activity.removeDialog(2);
        // Once Episode 3 is a STREAM item, its info is shown without metadata and the artist line
        // is hidden.
        Podcast20906_PlaylistManager.getCurrentPlaylist().itemAt(0).source = AudioItem.Source.STREAM;
        trackMenu(6, 0);
        assertEquals("Episode 3", info(R.id.info_title));
        assertEquals(View.GONE, ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.info_artist).getVisibility());

        // A retriever failure for Episode 2 must end in the toast below.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://localhost:8089/podcast/episode2.wav", new HashMap<String, String>()),
                new IllegalArgumentException("unreadable"));
        trackMenu(6, 1);
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playsAnEpisodeFromItsTrackMenuAndTheListFollows() {
        trackMenu(15, 1);
        assertTrue(player.isPlaying());
        assertEquals("http://localhost:8089/podcast/episode2.wav", player.getCurrentItem().url);
        assertEquals(2, player.getPlayerType());
        assertEquals(View.VISIBLE, mark(1));

        // A permanent focus loss stops playback, stores the track title in interruptedTrack and
        // hides the row's mark.
        player.onAudioFocusChange(android.media.AudioManager.AUDIOFOCUS_LOSS);
        assertEquals("Episode 2", activity.interruptedTrack);
        assertFalse(player.isPlaying());
        assertEquals(View.INVISIBLE, mark(1));

        // An episode ends and the player goes on to the next: the mark moves with it.
        trackMenu(15, 0);
        // 66 s is one second past the 65 s duration set in setUp, so Episode 3 completes and the
        // player advances to index 1.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(66, java.util.concurrent.TimeUnit.SECONDS);
        services.deliver();
        assertEquals(1, player.currentPlaylistIndex);
        assertEquals(View.INVISIBLE, mark(0));
        assertEquals(View.VISIBLE, mark(1));
    }

    private int mark(int row) {
        return ((ViewGroup) ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(row)
                .findViewById(R.id.track_row_playing).getVisibility();
    }
}
