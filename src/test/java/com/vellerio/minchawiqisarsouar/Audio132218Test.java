/*
 * Robolectric tests that drive the Audio132218 screen against a local TestServer and real
 * AudioService and AudioCacheService instances. Every test starts from setUp's state: an expanded
 * five-track playlist, bound services and AsyncTasks running inline. Each user action is followed
 * by services.deliver() before the asserts, which check views, player, cache, toasts, dialogs and
 * started intents. Positions used here: 0 is an asset, 1 "Remote track" at /audio/track1.wav, 2
 * "Live radio", a stream, and 3 "Second remote track" at /audio/track2.wav.
 */
package com.vellerio.minchawiqisarsouar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SeekBar;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
import java.util.HashMap;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class Audio132218Test {
    private final StartedServices services = new StartedServices();
    private TestServer server;
    private AudioService player;
    private AudioCacheService cache;
    private ActivityController<Audio132218> controller;
    private Audio132218 activity;

    @Before
    public void setUp() throws Exception {
        // AsyncTasks then run at once on the calling thread, so fetches such as ShoutcastInfoTask
        // finish before the next line.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every source the shadow player opens reports 65000 ms, which is why the total time reads
        // "1:05".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
        // Clears the static cache map registration an earlier test may have left.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        // Storage starts mounted; the alarm test later unmounts it to check the notification
        // action's refusal.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = TestServer.start();
        player = services.startBound(AudioService.class, "com.vellerio.minchawiqisarsouar.audio.action.START");
        cache = services.startBound(AudioCacheService.class, "com.vellerio.minchawiqisarsouar.AudioCache.action.START");
        controller = Robolectric.buildActivity(Audio132218.class).setup();
        activity = controller.get();
        services.deliver();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private View row(int position) {
        // Rows sit inside the list's first child rather than directly in the RecyclerView, so
        // positions index that child's children.
        return ((android.view.ViewGroup) list().getChildAt(0)).getChildAt(position);
    }

    @Test
    public void opensOnItsExpandedPlaylist() {
        assertEquals(5, list().getAdapter().getItemCount());
        assertEquals("Second remote track", ((TextView) row(3).findViewById(R.id.track_row_title)).getText().toString());
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:00", text(R.id.time_total));
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        services.deliver();
    }

    private boolean visible(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void trackMenu(int group, int position) {
        // A bare RoboMenuItem carries the row position as its item id and the action as its group
        // id, the pair onContextItemSelected reads.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        services.deliver();
    }

    @Test
    public void playsATappedRowAndTheControlsFollow() {
        row(1).performClick();
        services.deliver();
        assertTrue(player.isPlaying());
        assertEquals(1, player.currentPlaylistIndex);
        assertTrue(visible(R.id.pause));
        assertEquals("Remote track", text(R.id.track_title));
        assertEquals("1:05", text(R.id.time_total));
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.track_row_playing).getVisibility());

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        assertEquals(65000, seekBar.getMax());
        // Passing fromUser=true, as a drag would, is what makes the screen seek;
        // StartedServices.idle() then lets the seek reach the player.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        StartedServices.idle();
        assertEquals(30000, player.getPosition());
        assertEquals("0:30", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(30000, player.getPosition());
        assertTrue(visible(R.id.play));
        click(R.id.play);
        assertTrue(player.isPlaying());

        // Next from index 1 lands on the stream at index 2; prev returns to 1.
        click(R.id.next);
        assertEquals("Live radio", text(R.id.track_title));
        click(R.id.prev);
        assertEquals(1, player.currentPlaylistIndex);

        shadowOf(activity).clickMenuItem(R.id.stop);
        services.deliver();
        // Stop, unlike pause, resets the shown position to 0:00.
        assertEquals(AudioService.PlaybackState.Stopped, player.getState());
        assertTrue(visible(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void aRequestedTrackStartsWhenTheListLoadsButDoesNotInterruptPlayback() {
        // The setUp activity is destroyed first; the new one's AutoPlayTrack extra of 3 starts
        // track 3 once its list loads, since nothing is playing.
        controller.pause().stop().destroy();
        activity = Robolectric.buildActivity(Audio132218.class, new Intent().putExtra("AutoPlayTrack", 3)).setup().get();
        services.deliver();
        assertTrue(player.isPlaying());
        assertEquals(3, player.currentPlaylistIndex);

        // While track 3 plays, a second activity's request for track 1 is ignored.
        activity = Robolectric.buildActivity(Audio132218.class, new Intent().putExtra("AutoPlayTrack", 1)).setup().get();
        services.deliver();
        assertEquals(3, player.currentPlaylistIndex);
    }

    @Test
    public void aTrackThatCannotBePlayedKeepsItsMessageOnScreen() {
        // The shadow player throws when it opens track1.wav, so tapping row 1 fails to prepare.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8089/audio/track1.wav"), new java.io.IOException("unreadable"));
        row(1).performClick();
        services.deliver();
        assertEquals(AudioService.PlaybackState.Stopped, player.getState());
        assertEquals("Unable to play Remote track", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatAreSetStoredAndReadBack() {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        // Repeat cycles with each tap: the first tap repeats the current track, the second all
        // tracks.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());

        // The modes must survive recreating the activity: the new instance checks the matching
        // menu items.
        controller.pause().stop().destroy();
        activity = Robolectric.buildActivity(Audio132218.class).setup().get();
        services.deliver();
        Menu menu = shadowOf(activity).getOptionsMenu();
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void refreshExpandsThePlaylistAgainAndSavesIt() {
        // Requests made during setUp are counted first, so the refresh's own request can be found
        // by index.
        int requests = server.requests.size();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // The refresh item's action view is already expanded before deliver runs, showing the load
        // in progress.
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded());
        services.deliver();

        assertEquals("/audio/playlist.m3u", server.requests.get(requests));
        assertEquals(PlaylistStatus.SAVED, Audio132218_PlaylistManager.readStatus(activity));
        assertTrue(activity.getFileStreamPath("Audio132218_playlist.json").exists());
        assertEquals(5, list().getAdapter().getItemCount());
    }

    @Test
    public void sharesWhatIsListenedTo() {
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Sample tone", share.getStringExtra(Intent.EXTRA_TEXT));

        // Group 4 is the track menu's share; it also appends the track's URL.
        trackMenu(4, 1);
        assertEquals("Listening to Remote track http://localhost:8089/audio/track1.wav",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Robolectric prepares a managed dialog only when it makes it, so the info dialog goes first. */
    private void trackInfo(int position) {
        activity.removeDialog(2);
        // Group 6 opens the info dialog for the row at position.
        trackMenu(6, position);
    }

    private String infoText(int id) {
        services.deliver();
        // The dialog is read after delivery, when the background fetch has filled it.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTrackInfoForAStreamAFileAndAnAsset() {
        // The status line gives 12 current, online 1, peak 40, max 100, 9 unique, 128 kbps and the
        // song "Morning Show", in ShoutcastInfoTask's field order.
        server.handle("/7.html", exchange -> TestServer.reply(exchange, 200, "text/html",
                "<html><body>12,1,40,100,9,128,Morning Show</body></html>".getBytes()));
        server.handle("/live", exchange -> {
            // The icy-name header on the stream URL supplies the stream's name.
            exchange.getResponseHeaders().set("icy-name", "Sample Radio");
            TestServer.reply(exchange, 200, "audio/mpeg", new byte[16]);
        });
        trackInfo(2);
        // Song name, a blank line, then the stream name.
        assertEquals("Morning Show\n\nSample Radio", infoText(R.id.title_text));
        assertEquals("On the air\n12 listening (9 unique)\nPeak: 40 listeners\nRoom for 100 listeners\n128 kbps", infoText(R.id.shoutcast_text));

        // The key must match both the URL and the empty header map UrlInfoTask passes to
        // setDataSource, or the shadow retriever finds no tags.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("http://localhost:8089/audio/track1.wav", new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged title");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("http://localhost:8089/audio/track1.wav", new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tagged artist");
        trackInfo(1);
        assertEquals("Tagged title", infoText(R.id.title_text));
        assertEquals("Tagged artist", infoText(R.id.description_text));

        // Any source opened by file descriptor, as an asset is, maps to the key "asset", under
        // which the next line stores its title.
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        trackInfo(0);
        assertEquals("Tone", infoText(R.id.title_text));
    }

    @Test
    public void anUnreachableStreamShowsBasicInfoAndIsNotFetchedAgain() {
        // No handler serves /7.html here, so the status fetch fails and only the playlist's own
        // title shows.
        trackInfo(2);
        assertEquals("Live radio", infoText(R.id.title_text));
        int fetched = server.requests.size();
        trackInfo(2);
        assertEquals("Live radio", infoText(R.id.title_text));
        // An unchanged request count shows that the second opening used what the first one
        // learned.
        assertEquals(fetched, server.requests.size());
    }

    @Test
    public void setsATrackAsTheAlarmSoundThroughBothConfirmations() {
        AppOpsManager appOps = RuntimeEnvironment.getApplication().getSystemService(AppOpsManager.class);
        // WRITE_SETTINGS is denied first, so confirming the first dialog sends the user to the
        // system settings screen for a result.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        trackMenu(3, 0);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartedServices.idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // With the permission now allowed, the settings result leads on to the storage permission
        // request with request code 3.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
        // Granting storage completes the second confirmation, and the alarm sound is written.
        activity.onRequestPermissionsResult(3, storage, new int[] {PackageManager.PERMISSION_GRANTED});
        services.deliver();

        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM) != null);

        // Inserts into the content resolver are counted so that the remote track's attempt can be
        // shown to add none.
        int sounds = shadowOf(activity.getContentResolver()).getInsertStatements().size();
        trackMenu(3, 1);
        assertEquals(sounds, shadowOf(activity.getContentResolver()).getInsertStatements().size());

        // Group 3 is the alarm action and group 2 the notification action; a stream and missing
        // storage are both refused with toasts.
        trackMenu(3, 2);
        assertEquals("A live stream cannot be the alarm sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        trackMenu(2, 0);
        assertEquals("Unable to set the notification sound: no external storage", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theTrackMenuDownloadsPlaysRewindsAndDeletes() {
        ContextMenu menu = new ContextMenuBuilder(activity);
        // Position 1, a remote file, gets download items, ending with "Delete download" in group
        // 19.
        activity.onCreateTrackContextMenu(menu, 1);
        MenuItem last = menu.getItem(menu.size() - 1);
        assertEquals("Delete download", last.getTitle().toString());
        assertEquals(19, last.getGroupId());
        // The asset and the stream must offer none of the download groups 11, 12, 13 or 19.
        for (int notDownloadable : new int[] {0, 2}) {
            menu = new ContextMenuBuilder(activity);
            activity.onCreateTrackContextMenu(menu, notDownloadable);
            for (int i = 0; i < menu.size(); i++) {
                int group = menu.getItem(i).getGroupId();
                assertTrue(menu.getItem(i).getTitle().toString(), group != 11 && group != 12 && group != 13 && group != 19);
            }
        }

        // Group 11 downloads and plays: the file exists and the player reads it locally.
        trackMenu(11, 1);
        File file = new File(cache.getCachePath("http://localhost:8089/audio/track1.wav"));
        assertTrue(file.exists());
        assertTrue(player.isPlaying());
        assertTrue(player.isLocal());

        player.seekTo(20000);
        // Group 18 rewinds to 0 from the 20000 ms just set.
        trackMenu(18, 1);
        assertEquals(0, player.getPosition());

        // Home and back on mobile data: the file on disk keeps the track downloaded.
        controller.pause().stop().restart().start().resume();
        services.deliver();
        assertTrue(cache.getCacheItem("http://localhost:8089/audio/track1.wav").downloaded);

        trackMenu(19, 1);
        assertFalse(file.exists());

        // Group 12 starts a download of track 3 without deliver, so it is still pending when group
        // 13 cancels it.
        RoboMenuItem download = new RoboMenuItem(3);
        download.setGroupId(12);
        activity.onContextItemSelected(download);
        trackMenu(13, 3);
        assertEquals(CacheItem.CacheItemState.CANCELLED, cache.getItemState("http://localhost:8089/audio/track2.wav"));
    }
}
