/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one intent at a time.
 * Each step records a PlaylistStatus in a volatile field and commits it to a private preferences
 * file, so the static getStatus and is* checks can read progress from any component. Results and
 * failures go out as local broadcasts. A static current playlist links the steps: a load or expand
 * broadcast sets it, and expand and save read it. Cancel intents act in onStartCommand on the main
 * thread by setting a flag and asking the store and expander to stop.
 */
package com.vellerio.minchawiqisarsouar;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast20906_PlaylistManager extends IntentService
{
    /**
     * Replaced for every load and save; onDestroy and onStartCommand read it from the main thread
     * to request cancellation, hence volatile.
     */
    private volatile Playlist.PlaylistStore store;
    /**
     * Set only by an expand and kept after it ends; the load branch also checks whether it was
     * cancelled.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only set, never reset, so once a cancel arrives it holds for the life of this service
     * instance.
     */
    private volatile boolean cancelled;
    /**
     * The last status set; error and not-loaded broadcasts report its name.
     */
    private volatile PlaylistStatus status;
    /**
     * Obtained in onCreate; every broadcast helper uses it, so none of them may run before
     * onCreate.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives a service instance; other components read and seed it through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * onHandleIntent dispatches on these actions; ACTION_CANCEL does its work in onStartCommand
     * instead.
     */
    private static final String ACTION_LOAD = "com.vellerio.minchawiqisarsouar.Podcast20906.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.vellerio.minchawiqisarsouar.Podcast20906.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.vellerio.minchawiqisarsouar.Podcast20906.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.vellerio.minchawiqisarsouar.Podcast20906.PlaylistManager.action.CANCEL";
    /**
     * Actions of the local result broadcasts; each one is sent with CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.vellerio.minchawiqisarsouar.Podcast20906.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.vellerio.minchawiqisarsouar.Podcast20906.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.vellerio.minchawiqisarsouar.Podcast20906.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.vellerio.minchawiqisarsouar.Podcast20906.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.vellerio.minchawiqisarsouar.Podcast20906.PlaylistManager.broadcast.ERROR";
    /**
     * The four *_RES_ID extras name string-array resources that are read during expansion.
     */
    private static final String EXTRA_FILES_RES_ID = "com.vellerio.minchawiqisarsouar.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.vellerio.minchawiqisarsouar.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.vellerio.minchawiqisarsouar.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_STATUS = "com.vellerio.minchawiqisarsouar.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.vellerio.minchawiqisarsouar.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.vellerio.minchawiqisarsouar.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.vellerio.minchawiqisarsouar.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.vellerio.minchawiqisarsouar.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.vellerio.minchawiqisarsouar.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Private preferences file that holds the status under STATUS_KEY; getPrefix returns this name
     * followed by a dot.
     */
    private static final String STATUS_PREFS_NAME = "com.vellerio.minchawiqisarsouar.Podcast20906.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    
    public Podcast20906_PlaylistManager() {
        super("Podcast20906_PlaylistManager");
        // Stays UNKNOWN until the first intent sets a status.
        this.status = PlaylistStatus.UNKNOWN;
    }
    
    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a load built here accepts a
     * playlist of any age; an intent that lacks the extra gets the one-day default.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Podcast20906_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Returns null when the file is missing, unreadable or stale, or when the read was cancelled
     * or failed. Only a cancelled read leaves the status as the caller set it.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        // A new store for each load, kept in the field so a cancel request reaches the read now in
        // progress.
        this.store = new Playlist.PlaylistStore();
        Playlist playlist = null;
        if (this.store != null) {
            PlaylistStatus status;
            try {
                // The clock is read before the header, so time spent reading does not add to the
                // computed age.
                final long currentTimeMillis = System.currentTimeMillis();
                this.store.readHeader(this, filename);
                if (!this.store.isCancelled() && !this.store.isFailed()) {
                    // Example: a playlist saved 90,000,000 ms ago with a max age of 86,400,000
                    // becomes STALE; with a max age of 0 the check is skipped.
                    final long ageMillisecs = currentTimeMillis - this.store.savedMillis;
                    // A positive maximum age rejects playlists that are too old or dated in the future
                    if (maxAgeMillisecs > 0L && (ageMillisecs < 0L || ageMillisecs > maxAgeMillisecs)) {
                        this.setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    // The full playlist is read only after the header passes the age check.
                    playlist = this.store.readPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    // AudioService receives the playlist before onHandleIntent broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                }
                else if (this.store.isFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            catch (FileNotFoundException ex) {
                status = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException ex) {
                ex.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            this.setStatus(status);
        }
        return playlist;
    }
    
    /**
     * Reads the persisted status, not the field, so it works without a service instance; a missing
     * key gives UNKNOWN, and a stored string that names no constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(STATUS_KEY)) {
                status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }
    
    public static String getPrefix() {
        return STATUS_PREFS_NAME + '.';
    }
    
    /**
     * Sets the playlist that a later expand or save works on, with no load needed.
     */
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Podcast20906_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    /**
     * A null playlist or a null or empty filename skips the write and ends as ERROR_SAVING with an
     * error broadcast; an IOException ends the same way. Only a completed write sets SAVED and
     * broadcasts the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.store = new Playlist.PlaylistStore(playlist);
            try {
                this.store.writePlaylist(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastPlaylistSaved(filename);
                return;
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }
    
    /**
     * commit writes synchronously, so static readers in this process see the new status once this
     * call returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        this.saveStatus(STATUS_KEY, status);
    }
    
    /**
     * Sends nothing for a null playlist; otherwise it makes the playlist current before
     * broadcasting, so receivers that call getCurrentPlaylist get this one.
     */
    private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
        if (playlist == null) {
            return;
        }
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        Podcast20906_PlaylistManager.currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        this.broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Like the loaded broadcast, but it carries no filename.
     */
    private void broadcastPlaylistExpanded(final Playlist playlist) {
        if (playlist == null) {
            return;
        }
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        Podcast20906_PlaylistManager.currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        this.broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Stores the enum's name, which getStatus turns back into a constant with valueOf.
     */
    private void saveStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences sharedPreferences = this.getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * The status name tells receivers which failure or cancellation happened; filename and id are
     * added only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist() {
        return Podcast20906_PlaylistManager.currentPlaylist;
    }
    
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * The is* checks compare the persisted status, so they reflect the last committed step even
     * after the service has stopped.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // An in-flight read or write is cancelled unless the status is SAVING, so a save is not
        // interrupted; an expansion that has started or is running is always signalled to stop.
        if (this.status != PlaylistStatus.SAVING && this.store != null && (this.store.isReading() || this.store.isWriting())) {
            this.store.state = Playlist.PlaylistStore.State.CANCEL_REQUESTED;
        }
        if (this.expander != null && (this.expander.isStarted() || this.expander.isRunning())) {
            this.expander.signalCancel();
        }
        super.onDestroy();
    }
	
    @Override
    protected void onHandleIntent(final Intent intent) {
        // Load, expand and save each set a starting status first and then replace it with the
        // outcome.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the default is one day (86,400,000 ms).
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked after the load and takes priority: even a playlist that
                // was read is reported as CANCELLED_LOADING and not broadcast.
                if (this.cancelled ||
					(this.store != null && this.store.isCancelled()) ||
					(this.expander != null && this.expander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    this.broadcastPlaylistLoaded(filename, playlist);
                    return;
                }
                // Reached when the load returned null without a cancel; EXTRA_STATUS tells
                // receivers which case it was, for example STALE, NOT_FOUND or ERROR_LOADING.
                final Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                this.broadcastManager.sendBroadcast(notLoadedIntent);
            }
            else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                final Playlist currentPlaylist = Podcast20906_PlaylistManager.currentPlaylist;
                // Expansion needs a playlist that was already loaded or set; without one it fails
                // at once, and the error carries no id.
                if (currentPlaylist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
                final String playlistId = currentPlaylist.id;
                // Missing extras default to 0, so the caller must supply all four resource ids;
                // getStringArray throws Resources.NotFoundException for an id that names no
                // resource.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String expandedFilename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // A null filename passes this test, and savePlaylist then rejects it with
                // ERROR_SAVING; an empty filename turns the save off.
                if (!"".equals(expandedFilename)) {
                    if (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        saveAfterExpanding = true;
                    }
                }
                Playlist expandedPlaylist = null;
                // A cancel that arrived before this intent ran skips building the expanded
                // playlist.
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, currentPlaylist.id);
                }
                else if (currentPlaylist != null) {
                    final Resources resources = this.getResources();
                    if (resources != null) {
                        this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                        if (this.expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            this.expander.author = currentPlaylist.author;
                            this.expander.album = currentPlaylist.album;
                            this.expander.genre = currentPlaylist.genre;
                            this.expander.copyright = currentPlaylist.copyright;
                            expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancelled expander takes priority over a built playlist, whose result is then
                // dropped.
                if (this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
                else if (expandedPlaylist != null) {
                    // The order is: status EXPANDED, notify AudioService, broadcast (which also
                    // makes the playlist current), then the optional save, whose status replaces
                    // EXPANDED.
                    this.setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        this.broadcastPlaylistExpanded(expandedPlaylist);
                    }
                    if (saveAfterExpanding) {
                        this.savePlaylist(expandedPlaylist, expandedFilename);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again; a null current playlist ends as ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(Podcast20906_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {}
        }
    }
	
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This runs on the main thread, so the flag and the store and expander states change even
        // while the worker is busy with an earlier intent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.store != null) {
                this.store.state = Playlist.PlaylistStore.State.CANCEL_REQUESTED;
            }
            if (this.expander != null) {
                this.expander.signalCancel();
            }
            this.stopSelf();
        }
        // The super call still queues the cancel intent, and onHandleIntent ignores it when it
        // arrives.
        return super.onStartCommand(intent, flags, startId);
    }
}
