/*
 * Lists the podcast's episodes and lets the user open, inspect or play one. onCreate asks the
 * playlist manager service to LOAD the saved list. The broadcast receiver then shows the loaded
 * list, or on PLAYLIST_NOT_LOADED sends EXPAND with the podcast's resource arrays and saves the
 * result. The receiver and the AudioService binding live from onStart to onStop. The track-info
 * dialog data is kept in fields that onPrepareDialog reads, and the info task started from the
 * menu is cancelled in onDestroy.
 */
package com.vellerio.minchawiqisarsouar;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * The podcast's episode list. Its playlist comes through Podcast20906_PlaylistManager, as the
 * audio screen's does: the saved list while it is fresh, else the feed expanded again. A tap
 * opens the episode's screen; the track menu shows an episode's info or plays it.
 */
public class Podcast20906 extends AndromoActivity implements PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    /**
     * Prefix of the manager's actions and broadcasts, such as MANAGER + "action.LOAD" or MANAGER +
     * "broadcast.PLAYLIST_LOADED".
     */
    private static final String MANAGER = "com.vellerio.minchawiqisarsouar.Podcast20906.PlaylistManager.";
    private static final String EXTRA = "com.vellerio.minchawiqisarsouar.PlaylistManager.extra.";
    /**
     * The saved playlist file, used by LOAD, EXPAND and the autoplay load intent, so all three
     * read and write the same list.
     */
    private static final String FILENAME = "Podcast20906_playlist.json";

    /**
     * Values shown by dialog 2; onPrepareDialog reads them and hides any line whose value is null
     * or empty.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoLocation;
    /**
     * Dialog 2 is filled only while this is true; its OK button clears it.
     */
    boolean infoDialogRequested;
    /** The track that last lost audio focus. */
    String interruptedTrack;
    TrackInfoTask trackInfoTask;
    AudioItem trackInfoItem;
    /**
     * Restored into dialog 2's ScrollView each time it is prepared.
     */
    int trackInfoScrollY;

    private final Handler handler = new Handler();
    private Playlist playlist;
    private AudioService audioService;
    private boolean audioBound;
    private RecyclerView recyclerView;
    private View trackInfoView;
    private LocalBroadcastManager broadcastManager;

    /**
     * Receives both the manager's playlist broadcasts and the player's STATE_CHANGED and
     * TRACK_CHANGED, as registered in onStart.
     */
    private final BroadcastReceiver managerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // LOADED and EXPANDED both leave the result as the manager's current playlist, so both
            // show getCurrentPlaylist().
            if ((MANAGER + "broadcast.PLAYLIST_LOADED").equals(action) || (MANAGER + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                showPlaylist(Podcast20906_PlaylistManager.getCurrentPlaylist());
            } else if ((MANAGER + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // No saved list, or one too old, so the playlist is built again from resources.
                expandPlaylist();
            } else if (recyclerView.getAdapter() != null) {
                // The player's state and track changes: the playing mark follows them.
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    };

    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder only holds a weak reference, so the service may already be gone;
            // audioBound is then false and play from the menu does nothing.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioBound = audioService != null;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioBound = false;
            audioService = null;
        }
    };

    /**
     * The PendingIntent that plays an episode once its download is done: a PLAY of its index in
     * this podcast's playlist, which the player loads first when it holds another list.
     */
    static PendingIntent buildAutoplayIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        // PLAYER_TYPE 2 is the same value this screen uses when binding and when playing from the
        // menu.
        Intent play = new Intent("com.vellerio.minchawiqisarsouar.audio.action.PLAY", null, context, AudioService.class);
        play.putExtra("com.vellerio.minchawiqisarsouar.extra.TRACK_INDEX", trackIndex);
        play.putExtra("com.vellerio.minchawiqisarsouar.extra.PLAYER_TYPE", 2);
        // The playlist id is added only when a playlist is given; the manager prefix and load
        // intent are always added.
        if (playlist != null) {
            play.putExtra("com.vellerio.minchawiqisarsouar.extra.PLAYLIST_ID", playlist.id);
        }
        play.putExtra("com.vellerio.minchawiqisarsouar.extra.PLAYLIST_MANAGER_PREFIX", Podcast20906_PlaylistManager.getPrefix());
        // An empty title is treated like no title and left out.
        if (title != null && !title.isEmpty()) {
            play.putExtra("com.vellerio.minchawiqisarsouar.extra.TITLE", title);
        }
        Intent load = Podcast20906_PlaylistManager.createLoadIntent(context, FILENAME);
        // A fresh request code keeps this PendingIntent from replacing another one built from an
        // equal load intent.
        play.putExtra("com.vellerio.minchawiqisarsouar.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodeGenerator.next(), load, 0));
        // The caller's requestCode decides whether this PendingIntent replaces an earlier play
        // intent.
        return PendingIntent.getService(context, requestCode, play, 0);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.podcast_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast20906_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Up navigation is offered only when the material theme is in use.
        return new ThemeChecker().usesTheme(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast20906_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        AdLoader.loadInto(this, (android.widget.LinearLayout) findViewById(R.id.contentAdLayout));

        // Skipped while the manager is already busy, so the screen being created again does not
        // start a second load.
        if (!Podcast20906_PlaylistManager.isLoadingOrExpanding(this)) {
            Intent load = new Intent(MANAGER + "action.LOAD", null, this, Podcast20906_PlaylistManager.class);
            load.putExtra(EXTRA + "FILENAME", FILENAME);
            // 86400000 ms is 24 hours; a saved list older than that is not used, and
            // PLAYLIST_NOT_LOADED leads to expandPlaylist.
            load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
            startService(load);
        }
    }

    /**
     * Sets the expander-built playlist as the manager's current one before EXPAND is sent. The
     * manager then fills it from the resource arrays of files, titles, descriptions and types, and
     * reports PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistUrl = "Podcast20906/playlist_0";
        expander.className = getClass().getName();
        Podcast20906_PlaylistManager.setCurrentPlaylist(expander.build());

        Intent expand = new Intent(MANAGER + "action.EXPAND", null, this, Podcast20906_PlaylistManager.class);
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast20906_track_files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast20906_track_titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast20906_track_descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast20906_track_types);
        expand.putExtra(EXTRA + "FILENAME", FILENAME);
        // Saving to FILENAME lets the next LOAD within the day skip expanding.
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(expand);
    }

    /** Lists the episodes, and keeps the list where the episode screen gets it. */
    private void showPlaylist(Playlist loaded) {
        // A null result keeps whatever list is already shown.
        if (loaded == null) {
            return;
        }
        playlist = loaded;
        Podcast20906_PlaylistManager.setCurrentPlaylist(playlist);
        // The adapter is created on the first list only; later lists go through setPlaylist, which
        // redraws every row.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        // Each name becomes MANAGER + "broadcast." + name, the form the receiver compares against.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"}) {
            filter.addAction(MANAGER + "broadcast." + name);
        }
        filter.addAction("com.vellerio.minchawiqisarsouar.broadcast.STATE_CHANGED");
        filter.addAction("com.vellerio.minchawiqisarsouar.broadcast.TRACK_CHANGED");
        // Broadcasts sent with CATEGORY_DEFAULT, as SetRingtoneService's are, must find this
        // category in the filter to match it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(managerReceiver, filter);

        Intent start = new Intent("com.vellerio.minchawiqisarsouar.audio.action.START", null, getApplicationContext(), AudioService.class);
        start.putExtra("com.vellerio.minchawiqisarsouar.extra.PLAYER_TYPE", 2);
        // BIND_AUTO_CREATE creates the AudioService if it is not running; the START action and
        // player type travel with the bind intent.
        bindService(start, audioConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Paired with the registration in onStart, so no broadcast reaches a stopped screen.
        broadcastManager.unregisterReceiver(managerReceiver);
        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
        }
    }

    @Override
    public void onDestroy() {
        // A running info read is cancelled so its onPostExecute does not show a dialog on a
        // destroyed screen.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        super.onDestroy();
    }

    @Override
    public void onTrackClick(int position) {
        Intent episode = new Intent(this, Podcast20906_Episode.class);
        // Only the index is passed; showPlaylist has already made this list the manager's current
        // one.
        episode.putExtra("TRACK_INDEX", position);
        startActivity(episode);
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        AudioItem item = playlist != null ? playlist.itemAt(position) : null;
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // The item id is the row position, so onContextItemSelected can find the track again;
            // the group tells info (6) from play (15).
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            menu.add(15, position, 0, R.string.audio_context_menu_play);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // For example, choosing play on row 4's menu gives item id 4, so track 4 is played with
        // TRACK_INDEX 4.
        AudioItem item = playlist != null ? playlist.itemAt(menuItem.getItemId()) : null;
        if (item == null) {
            // Not one of this screen's items, or the list has changed, so the default handling
            // applies.
            return super.onContextItemSelected(menuItem);
        }
        if (menuItem.getGroupId() == 6) {
            showTrackInfo(item);
        } else if (menuItem.getGroupId() == 15 && audioService != null) {
            // The player is first given this list, player type and a callback for the episode, so
            // the following PLAY index refers to this playlist.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setPlaybackListener(item, new Podcast20906TrackCallback(this, item));
            Intent play = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
            play.putExtra("com.vellerio.minchawiqisarsouar.extra.TRACK_INDEX", menuItem.getItemId());
            play.putExtra("com.vellerio.minchawiqisarsouar.extra.PLAYER_TYPE", 2);
            startService(play);
        }
        return true;
    }

    /** A playback event of an episode this screen started: its row follows it. */
    void onTrackEvent(AudioItem item, PlaybackEvent event) {
        if (recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    /** Dialog 3 while the episode's file is read, then dialog 2 with what it says. */
    private void showTrackInfo(final AudioItem item) {
        // Dialog 3 is shown before the work starts and stays up until the info or error path runs.
        trackInfoItem = item;
        showDialog(3);
        if (item.isLive()) {
            // A live item has no file to read, so its info is posted to the main thread instead of
            // started as a task.
            handler.post(new Podcast20906InfoRunnable(this, item));
            return;
        }
        final TrackInfoCallback callback = new Podcast20906InfoCallback(this, item);
        trackInfoTask = new TrackInfoTask<String>() {
            @Override
            protected Object doInBackground(String... urls) {
                try {
                    // A RuntimeException while reading becomes null, which onPostExecute treats as
                    // an error.
                    return TrackInfo.read(urls[0]);
                } catch (RuntimeException e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Object info) {
                if (info != null) {
                    callback.onTrackInfo((TrackInfo) info);
                } else {
                    // Only the error path clears the task here; on success the callback receives
                    // the info.
                    trackInfoTask = null;
                    new Podcast20906ErrorRunnable(Podcast20906.this).run();
                }
            }
        };
        trackInfoTask.execute(new String[] {item.url});
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            // The view is kept in a field because onPrepareDialog and setInfo fill it each time
            // the dialog is shown.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.podcast_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> infoDialogRequested = false)
                    .create();
        }
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            return progress;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // trackInfoView is null until dialog 2 has been created, so preparing before that fills
        // nothing.
        if (id == 2 && infoDialogRequested && trackInfoView != null) {
            setInfo(R.id.info_title, infoTitle, 0);
            setInfo(R.id.info_artist, infoArtist, R.string.info_artist);
            setInfo(R.id.info_album, infoAlbum, R.string.info_album);
            setInfo(R.id.info_genre, infoGenre, R.string.info_genre);
            setInfo(R.id.info_comment, infoComment, R.string.info_comment);
            setInfo(R.id.info_location, infoLocation, R.string.info_location);
            ((ScrollView) trackInfoView.findViewById(R.id.scrollview)).scrollTo(0, trackInfoScrollY);
        }
    }

    /** Shows value under its label, or hides the line when there is no value. */
    private void setInfo(int viewId, String value, int labelId) {
        TextView view = (TextView) trackInfoView.findViewById(viewId);
        boolean shown = value != null && value.length() > 0;
        view.setVisibility(shown ? View.VISIBLE : View.GONE);
        if (shown) {
            // A label id of 0 shows the bare value, as for the title. Otherwise the value is
            // formatted into the label string, so each line reads as its label with the value in
            // it.
            view.setText(labelId != 0 ? getString(labelId, value) : value);
        }
    }
}
