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

/**
 * Load, expand and save requests run one at a time on the IntentService worker thread. Cancel is
 * handled in onStartCommand instead, so it takes effect without waiting behind queued work. Each
 * status is also stored in shared preferences so other components can query it through the static
 * helpers.
 */
public class Podcast20906_PlaylistManager extends IntentService
{
    private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * onStartCommand sets this on the main thread and the worker thread reads it, hence volatile.
     * Nothing here resets it.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status;
    private LocalBroadcastManager broadcastManager;
    /**
     * All instances share this. The expand and save actions read it, and successful load or expand
     * broadcasts replace it.
     */
    private static Playlist currentPlaylist;
    private static final String ACTION_LOAD;
    private static final String ACTION_EXPAND;
    private static final String ACTION_SAVE;
    private static final String ACTION_CANCEL;
    private static final String BROADCAST_PLAYLIST_LOADED;
    private static final String BROADCAST_PLAYLIST_NOT_LOADED;
    private static final String BROADCAST_PLAYLIST_EXPANDED;
    private static final String BROADCAST_PLAYLIST_SAVED;
    private static final String BROADCAST_ERROR;
    private static final String EXTRA_FILES_RES_ID;
    private static final String EXTRA_TITLES_RES_ID;
    private static final String EXTRA_DESCRIPTIONS_RES_ID;
    private static final String EXTRA_STATUS;
    private static final String EXTRA_FILENAME;
    private static final String EXTRA_PLAYLIST_ID;
    private static final String EXTRA_TRACK_TYPES_RES_ID;
    private static final String EXTRA_SAVE_AFTER_EXPANDING;
    private static final String EXTRA_MAX_AGE_MILLISECS;
    private static final String STATUS_PREFS_NAME;
    private static final String STATUS_STATUS_KEY;
    
    static
    {
        ACTION_LOAD = "com.vellerio.minchawiqisarsouar.Podcast20906.PlaylistManager.action.LOAD";
        ACTION_EXPAND = "com.vellerio.minchawiqisarsouar.Podcast20906.PlaylistManager.action.EXPAND";
        ACTION_SAVE = "com.vellerio.minchawiqisarsouar.Podcast20906.PlaylistManager.action.SAVE";
        ACTION_CANCEL = "com.vellerio.minchawiqisarsouar.Podcast20906.PlaylistManager.action.CANCEL";
        BROADCAST_PLAYLIST_LOADED = "com.vellerio.minchawiqisarsouar.Podcast20906.PlaylistManager.broadcast.PLAYLIST_LOADED";
        BROADCAST_PLAYLIST_NOT_LOADED = "com.vellerio.minchawiqisarsouar.Podcast20906.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
        BROADCAST_PLAYLIST_EXPANDED = "com.vellerio.minchawiqisarsouar.Podcast20906.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
        BROADCAST_PLAYLIST_SAVED = "com.vellerio.minchawiqisarsouar.Podcast20906.PlaylistManager.broadcast.PLAYLIST_SAVED";
        BROADCAST_ERROR = "com.vellerio.minchawiqisarsouar.Podcast20906.PlaylistManager.broadcast.ERROR";
        EXTRA_FILES_RES_ID = "com.vellerio.minchawiqisarsouar.PlaylistManager.extra.FILES_RES_ID";
        EXTRA_TITLES_RES_ID = "com.vellerio.minchawiqisarsouar.PlaylistManager.extra.TITLES_RES_ID";
        EXTRA_DESCRIPTIONS_RES_ID = "com.vellerio.minchawiqisarsouar.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        EXTRA_STATUS = "com.vellerio.minchawiqisarsouar.PlaylistManager.extra.STATUS";
        EXTRA_FILENAME = "com.vellerio.minchawiqisarsouar.PlaylistManager.extra.FILENAME";
        EXTRA_PLAYLIST_ID = "com.vellerio.minchawiqisarsouar.PlaylistManager.extra.PLAYLIST_ID";
        EXTRA_TRACK_TYPES_RES_ID = "com.vellerio.minchawiqisarsouar.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        EXTRA_SAVE_AFTER_EXPANDING = "com.vellerio.minchawiqisarsouar.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
        EXTRA_MAX_AGE_MILLISECS = "com.vellerio.minchawiqisarsouar.PlaylistManager.extra.MAX_AGE_MILLISECS";
        STATUS_PREFS_NAME = "com.vellerio.minchawiqisarsouar.Podcast20906.PlaylistManager";
        STATUS_STATUS_KEY = "STATUS";
    }
    
    public Podcast20906_PlaylistManager() {
        super("Podcast20906_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }
    
    /**
     * A max age of 0 switches off the staleness check in loadPlaylist. Intents without the extra
     * get 24 hours (86,400,000 ms) instead.
     */
    static Intent createLoadIntent(final Context context, final String s) {
        final Intent intent = new Intent(Podcast20906_PlaylistManager.ACTION_LOAD, null, context, Podcast20906_PlaylistManager.class);
        intent.putExtra(Podcast20906_PlaylistManager.EXTRA_FILENAME, s);
        intent.putExtra(Podcast20906_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Returns null when the file is missing, unreadable or stale, or when the read was cancelled
     * or failed. Only a cancelled read leaves the status as the caller set it.
     */
    private Playlist loadPlaylist(final String s, final long n) {
        this.loader = new Playlist.PlaylistStore();
        final Playlist.PlaylistStore store = this.loader;
        Playlist playlist = null;
        if (store != null) {
            PlaylistStatus status;
            try {
                // Taken before reading, so time spent in read does not count toward the playlist's
                // age.
                final long currentTimeMillis = System.currentTimeMillis();
                this.loader.readHeader(this, s);
                if (!this.loader.isCancelled() && !this.loader.isFailed()) {
                    // Example: now 1,000,000 and timestamp 940,000 give an age of 60,000 ms, which
                    // passes any max age of at least 60,000.
                    final long n2 = currentTimeMillis - this.loader.savedMillis;
                    // A positive maximum age rejects playlists that are too old or dated in the future
                    if (n > 0L && (n2 < 0L || n2 > n)) {
                        this.setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = this.loader.readPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
                else if (this.loader.isFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            catch (FileNotFoundException ex) {
                status = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException ex2) {
                ex2.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            this.setStatus(status);
        }
        return playlist;
    }
    
    /**
     * Returns the last status written by any instance, or UNKNOWN when nothing has been stored
     * yet.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        final PlaylistStatus unknown = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(Podcast20906_PlaylistManager.STATUS_PREFS_NAME, 0);
        PlaylistStatus valueOf = unknown;
        if (sharedPreferences != null) {
            valueOf = unknown;
            if (sharedPreferences.contains(Podcast20906_PlaylistManager.STATUS_STATUS_KEY)) {
                // A stored name that matches no PlaylistStatus constant makes valueOf throw
                // IllegalArgumentException.
                valueOf = PlaylistStatus.valueOf(sharedPreferences.getString(Podcast20906_PlaylistManager.STATUS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return valueOf;
    }
    
    /**
     * Yields the preferences name with a trailing dot appended.
     */
    public static String getPrefix() {
        return Podcast20906_PlaylistManager.STATUS_PREFS_NAME + '.';
    }
    
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Podcast20906_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    /**
     * A null playlist, a null or empty filename, or an IOException from write all end in
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String s) {
        if (playlist != null && s != null && !"".equals(s)) {
            this.setStatus(PlaylistStatus.SAVING);
            if ((this.loader = new Playlist.PlaylistStore(playlist)) == null) {
                return;
            }
            try {
                this.loader.writePlaylist(this, s);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastPlaylistSaved(s);
                return;
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(s, (String)null);
    }
    
    /**
     * Keeps the field and the stored copy in step. saveStatus uses commit, which writes
     * synchronously, so a getStatus call right after sees the new value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        this.saveStatus(Podcast20906_PlaylistManager.STATUS_STATUS_KEY, status);
    }
    
    /**
     * A null playlist builds no intent and leaves currentPlaylist unchanged.
     */
    private void broadcastPlaylistLoaded(final String s, final Playlist playlist) {
        if (playlist == null) {
            return;
        }
        final Intent intent = new Intent();
        intent.setAction(Podcast20906_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        intent.addCategory("android.intent.category.DEFAULT");
        Podcast20906_PlaylistManager.currentPlaylist = playlist;
        intent.putExtra(Podcast20906_PlaylistManager.EXTRA_FILENAME, s);
        intent.putExtra(Podcast20906_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
        this.broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * The expanded playlist becomes currentPlaylist, so a later save action stores the expanded
     * version.
     */
    private void broadcastPlaylistExpanded(final Playlist playlist) {
        if (playlist == null) {
            return;
        }
        final Intent intent = new Intent();
        intent.setAction(Podcast20906_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory("android.intent.category.DEFAULT");
        Podcast20906_PlaylistManager.currentPlaylist = playlist;
        intent.putExtra(Podcast20906_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
        this.broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistSaved(final String s) {
        final Intent intent = new Intent();
        intent.setAction(Podcast20906_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(Podcast20906_PlaylistManager.EXTRA_FILENAME, s);
        this.broadcastManager.sendBroadcast(intent);
    }
    
    private void saveStatus(final String s, final PlaylistStatus playlistStatus) {
        final SharedPreferences sharedPreferences = this.getSharedPreferences(Podcast20906_PlaylistManager.STATUS_PREFS_NAME, 0);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(s, playlistStatus.name());
                edit.commit();
            }
        }
    }
    
    /**
     * The current status name always goes with the error. Filename and playlist id are added only
     * when non-null.
     */
    private void broadcastError(final String s, final String s2) {
        final Intent intent = new Intent();
        intent.setAction(Podcast20906_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(Podcast20906_PlaylistManager.EXTRA_STATUS, this.status.name());
        if (s != null) {
            intent.putExtra(Podcast20906_PlaylistManager.EXTRA_FILENAME, s);
        }
        if (s2 != null) {
            intent.putExtra(Podcast20906_PlaylistManager.EXTRA_PLAYLIST_ID, s2);
        }
        this.broadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist() {
        return Podcast20906_PlaylistManager.currentPlaylist;
    }
    
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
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
        // Must be set before any intent is handled, because the broadcast helpers use it without a
        // null check.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // Skipped while status is SAVING, so a save that set that status is not marked cancelled
        // here.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isReading() || this.loader.isWriting())) {
            this.loader.state = Playlist.PlaylistStore.State.CANCEL_REQUESTED;
        }
        if (this.expander != null && (this.expander.isStarted() || this.expander.isRunning())) {
            this.expander.signalCancel();
        }
        super.onDestroy();
    }
	
    @Override
    protected void onHandleIntent(final Intent intent) {
        final boolean saveDefault = false;
        if (intent != null) {
            final String action = intent.getAction();
            if (Podcast20906_PlaylistManager.ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String stringExtra = intent.getStringExtra(Podcast20906_PlaylistManager.EXTRA_FILENAME);
                // Defaults to 24 hours (86,400,000 ms) when the extra is absent. createLoadIntent
                // always passes 0.
                final long longExtra = intent.getLongExtra(Podcast20906_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (stringExtra == null || "".equals(stringExtra)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(stringExtra, (String)null);
                    return;
                }
                final Playlist playlist = this.loadPlaylist(stringExtra, longExtra);
                // This check runs after loading, so a playlist read just before a cancel is
                // dropped and CANCELLED_LOADING replaces the FRESH status.
                if (this.cancelled ||
					(this.loader != null && this.loader.isCancelled()) ||
					(this.expander != null && this.expander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(stringExtra, (String)null);
                    return;
                }
                if (playlist != null) {
                    this.broadcastPlaylistLoaded(stringExtra, playlist);
                    return;
                }
                // Carries whatever status loadPlaylist left, such as STALE, NOT_FOUND or
                // ERROR_LOADING.
                final Intent intent2 = new Intent();
                intent2.setAction(Podcast20906_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                intent2.addCategory("android.intent.category.DEFAULT");
                intent2.putExtra(Podcast20906_PlaylistManager.EXTRA_STATUS, this.status.name());
                intent2.putExtra(Podcast20906_PlaylistManager.EXTRA_FILENAME, stringExtra);
                this.broadcastManager.sendBroadcast(intent2);
            }
            else if (Podcast20906_PlaylistManager.ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the static playlist from an earlier load; without one it
                // fails at once.
                final Playlist currentPlaylist = Podcast20906_PlaylistManager.currentPlaylist;
                if (currentPlaylist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError((String)null, (String)null);
                    return;
                }
                final String playlistId = currentPlaylist.id;
                // All four array ids must be supplied. A missing extra defaults to 0, which
                // getStringArray cannot resolve.
                final int intExtra = intent.getIntExtra(Podcast20906_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                final int intExtra2 = intent.getIntExtra(Podcast20906_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                final int intExtra3 = intent.getIntExtra(Podcast20906_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int intExtra4 = intent.getIntExtra(Podcast20906_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                final String stringExtra2 = intent.getStringExtra(Podcast20906_PlaylistManager.EXTRA_FILENAME);
                boolean booleanExtra = saveDefault;
                // A null filename passes this test, so a save can still be requested; savePlaylist
                // then rejects it with ERROR_SAVING.
                if (!"".equals(stringExtra2)) {
                    booleanExtra = saveDefault;
                    if (intent.getBooleanExtra(Podcast20906_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        booleanExtra = true;
                    }
                }
                Playlist playlist2 = null;
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError((String)null, currentPlaylist.id);
                }
                else if (currentPlaylist != null) {
                    final Resources resources = this.getResources();
                    playlist2 = null;
                    if (resources != null) {
                        this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                        playlist2 = null;
                        if (this.expander != null) {
                            final String[] files = resources.getStringArray(intExtra);
                            final String[] titles = resources.getStringArray(intExtra2);
                            final String[] descriptions = resources.getStringArray(intExtra3);
                            final String[] trackTypes = resources.getStringArray(intExtra4);
                            final Playlist.PlaylistExpander playlistExpander = this.expander;
                            playlistExpander.author = currentPlaylist.author;
                            playlistExpander.album = currentPlaylist.album;
                            playlistExpander.genre = currentPlaylist.genre;
                            playlistExpander.copyright = currentPlaylist.copyright;
                            playlist2 = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel during expansion wins over any playlist that was built.
                if (this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError((String)null, playlistId);
                }
                else if (playlist2 != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist2);
                    if (playlist2 != null) {
                        this.broadcastPlaylistExpanded(playlist2);
                    }
                    // Saving follows the expanded broadcast and moves the status on to SAVED or
                    // ERROR_SAVING.
                    if (booleanExtra) {
                        this.savePlaylist(playlist2, stringExtra2);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError((String)null, playlistId);
                }
            }
            else if (Podcast20906_PlaylistManager.ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(Podcast20906_PlaylistManager.currentPlaylist, intent.getStringExtra(Podcast20906_PlaylistManager.EXTRA_FILENAME));
            }
            else if (Podcast20906_PlaylistManager.ACTION_CANCEL.equals(action)) {}
        }
    }
	
    @Override
    public int onStartCommand(final Intent intent, final int n, final int n2) {
        // This runs on the main thread, so the flag and the loader and expander states change even
        // while the worker is busy with an earlier intent.
        if (intent != null && Podcast20906_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistStore.State.CANCEL_REQUESTED;
            }
            if (this.expander != null) {
                this.expander.signalCancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, n, n2);
    }
}
