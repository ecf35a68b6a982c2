/*
 * Runs playlist loading, expanding and saving as queued jobs on the IntentService worker thread,
 * one intent at a time, while a cancel intent is caught on the main thread in onStartCommand
 * before it is queued. Each job moves a status through setStatus, which keeps it in a volatile
 * field and also commits it to private SharedPreferences, so static helpers such as
 * isLoadingOrExpanding can read it without a service instance. Results go out as local broadcasts
 * carrying the filename, the playlist id or the failing status. The latest loaded or expanded
 * playlist sits in a static field, so an expand or save works on whatever the previous load or
 * expand left there.
 */
package com.vellerio.minchawiqisarsouar;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

// PlaylistManager is used to load, expand and save playlists.
public class Audio132218_PlaylistManager extends IntentService {
  final private static String PREFIX = "com.vellerio.minchawiqisarsouar.Audio132218.PlaylistManager";
  final private static String ACTION_LOAD = PREFIX + ".action.LOAD";
  final private static String ACTION_EXPAND = PREFIX + ".action.EXPAND";
  final private static String ACTION_SAVE = PREFIX + ".action.SAVE";
  final private static String ACTION_CANCEL = PREFIX + ".action.CANCEL";

  /**
   * Written on the worker thread and read in onDestroy on the main thread, hence volatile; other
   * components read the persisted copy through readStatus instead.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Keys for intent extras. A MAX_AGE_MILLISECS of 0 or less turns the age check off in
   * loadPlaylist, while an intent without that extra gets the one-day default of 86,400,000 ms in
   * onHandleIntent.
   */
  static class Extra {
    final static String FILENAME = "com.vellerio.minchawiqisarsouar.PlaylistManager.extra.FILENAME"; // An Intent extra.
    // Used only with ACTION_LOAD: the max age of a saved playlist that is accepted.
    final static String MAX_AGE_MILLISECS = "com.vellerio.minchawiqisarsouar.PlaylistManager.extra.MAX_AGE_MILLISECS"; // An Intent Extra;

    // Used only with ACTION_EXPAND.
    final static String FILES_RES_ID = "com.vellerio.minchawiqisarsouar.PlaylistManager.extra.FILES_RES_ID"; // An Intent extra.
    final static String TITLES_RES_ID = "com.vellerio.minchawiqisarsouar.PlaylistManager.extra.TITLES_RES_ID"; // An Intent extra.
    final static String DESCRIPTIONS_RES_ID = "com.vellerio.minchawiqisarsouar.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; // An Intent extra.
    final static String TRACK_TYPES_RES_ID = "com.vellerio.minchawiqisarsouar.PlaylistManager.extra.TRACK_TYPES_RES_ID"; // An Intent extra.
    /**
     * Honoured only when FILENAME is not the empty string; the expanded playlist is then saved
     * under that FILENAME.
     */
    final static String SAVE_AFTER_EXPANDING = "com.vellerio.minchawiqisarsouar.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; // An Intent extra.

    // Used in broadcasts.
    final static String STATUS = "com.vellerio.minchawiqisarsouar.PlaylistManager.extra.STATUS"; // An Intent extra.
    final static String PLAYLIST_ID = "com.vellerio.minchawiqisarsouar.PlaylistManager.extra.PLAYLIST_ID"; // An Intent extra.
  }

  /**
   * Actions of the local broadcasts; each is sent with CATEGORY_DEFAULT, and ERROR carries the
   * STATUS extra naming which step failed or was cancelled.
   */
  static class BroadcastAction {
    final static String PLAYLIST_LOADED = PREFIX + ".broadcast.PLAYLIST_LOADED";
    final static String PLAYLIST_NOT_LOADED = PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    final static String PLAYLIST_EXPANDED = PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    final static String PLAYLIST_SAVED = PREFIX + ".broadcast.PLAYLIST_SAVED";
    final static String ERROR = PREFIX + ".broadcast.ERROR";
  }

  // The last loaded or expanded playlist.
  private static Playlist loadedPlaylist;
  // I use these local instance of PlaylistStore and PlaylistExpander to keep access to cancel
  private volatile Playlist.PlaylistStore store;
  /**
   * Like store, replaced at the start of a job on the worker thread and read from the main thread
   * in onStartCommand and onDestroy to pass on a cancel request.
   */
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set on the main thread by a cancel intent and checked by the worker; the local of the same
   * name in onHandleIntent shadows it, so that method reads this one as this.cancelled.
   */
  private volatile boolean cancelled;

  /**
   * Set in onCreate, which runs before any intent reaches onHandleIntent, so every broadcast
   * helper can use it.
   */
  private android.support.v4.content.LocalBroadcastManager broadcastManager;

  public Audio132218_PlaylistManager() {
    // The name is given to the IntentService worker thread.
    super("Audio132218_PlaylistManager");
  }

  /**
   * MAX_AGE_MILLISECS is set to 0 so loadPlaylist skips the age check, unlike an intent without
   * the extra, which gets the one-day default.
   */
  static Intent buildLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio132218_PlaylistManager.class);
    intent.putExtra(Extra.FILENAME, filename);
    // No time limit.
    intent.putExtra(Extra.MAX_AGE_MILLISECS, (long)0);
    return intent;
  }

  /**
   * Reads the header first and reads the track list only when the saved copy is new enough;
   * returns null for stale, missing, failed or cancelled loads, leaving the reason in status,
   * except that a cancelled read leaves LOADING for the caller to replace.
   */
  private Playlist loadPlaylist(String name, long maxAgeMillisecs) {
    Playlist playlist = null;

    store = new Playlist.PlaylistStore();
    if (store != null) {
      // FileNotFoundException is a subclass of IOException, so its catch must come first to report
      // NOT_FOUND rather than ERROR_LOADING.
      try {
        long nowMillisecs = System.currentTimeMillis();
        // Load a saved Playlist.
        store.readHeader(this, name);
        if (!store.isCancelled() && !store.isFailed()) {
          // Example: with maxAgeMillisecs 86,400,000 and a header saved 90,000,000 ms ago, the age
          // exceeds the limit and the result is STALE; a negative age, meaning a save time later
          // than now, is also stale.
          long ageMillisecs = (nowMillisecs - store.savedMillis);
          if (maxAgeMillisecs > 0 &&
              (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = store.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // Hand the loaded playlist to the audio service.
            AudioService.onPlaylistLoaded(playlist);
          }
        } else if (store.isFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  /**
   * Returns the status last committed by setStatus in any service instance, or UNKNOWN when none
   * is stored; the stored string comes from an enum name(), so valueOf maps it back.
   */
  static PlaylistStatus readStatus(ContextWrapper cw) {
    final String STATUS = "STATUS";
    final PlaylistStatus NOT_SAVED = PlaylistStatus.UNKNOWN;
    final String PREFS_FILE = PREFIX;

    PlaylistStatus status = NOT_SAVED;
    SharedPreferences settings = cw.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    if (settings != null && settings.contains(STATUS)) {
      status = PlaylistStatus.valueOf(settings.getString(STATUS, NOT_SAVED.name()));
    }
    return status;
  }

  static public String getPrefix() {
    return PREFIX + ".";
  }

  /**
   * Replaces the playlist that the next expand or save will use, without changing the persisted
   * status.
   */
  static void setLoadedPlaylist(Playlist playlist) {
    loadedPlaylist = playlist;
  }

  /**
   * Needs a playlist and a non-empty filename, otherwise it reports ERROR_SAVING at once. A write
   * error from the store also ends in ERROR_SAVING with an error broadcast; success ends in SAVED
   * with PLAYLIST_SAVED.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      // Notify the user.
      broadcastError(filename, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      store = new Playlist.PlaylistStore(playlist);
      if(store != null) {
        try {
          store.writePlaylist(this, filename);
          setStatus(PlaylistStatus.SAVED);
          // Notify the user.
          broadcastSaved(filename);
        } catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          // Notify the user.
          broadcastError(filename, null);
        }
      }
    }
  }

  /**
   * Every status change goes through here so the field and the persisted copy read by readStatus
   * stay equal.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    saveStatus("STATUS", status);
  }

  private void broadcastSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(BroadcastAction.PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(Extra.FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  private void saveStatus(String key, PlaylistStatus status) {
    SharedPreferences settings = getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        // commit writes synchronously, so a static isSavingOrExpanding call made right after sees
        // the new value.
        editor.commit();
      }
    }
  }

  /**
   * The current status is attached so receivers can tell which step failed; filename and id are
   * added only when not null, otherwise the extra is left out.
   */
  private void broadcastError(String filename, String id) {
    Intent intent = new Intent();
    intent.setAction(BroadcastAction.ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(Extra.STATUS, status.name());
    if(filename != null) {
      intent.putExtra(Extra.FILENAME, filename);
    }
    if(id != null) {
      intent.putExtra(Extra.PLAYLIST_ID, id);
    }
    broadcastManager.sendBroadcast(intent);
  }

  static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
  }

  /**
   * These checks read the persisted status, so any component holding a ContextWrapper can use them
   * without a service instance.
   */
  static boolean isExpanding(ContextWrapper cw) {
    return (readStatus(cw) == PlaylistStatus.EXPANDING);
  }

  static boolean isLoadingOrExpanding(ContextWrapper cw) {
    PlaylistStatus status = readStatus(cw);
    return (status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper cw) {
    PlaylistStatus status = readStatus(cw);
    return (status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy(){
    // A store writing during SAVING is left alone so the save can finish; any other read or write
    // in progress is told to stop, as is a started or running expander.
    if(status != PlaylistStatus.SAVING &&
       store != null &&
       (store.isReading() || store.isWriting())) {
      store.state = Playlist.PlaylistStore.State.CANCEL_REQUESTED;
    }
    if (expander != null &&
       (expander.isStarted() || expander.isRunning())) {
      expander.signalCancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // Local flag for this intent; this.cancelled is the shared flag set by onStartCommand.
    boolean cancelled = false;

    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);

        final String filename = intent.getStringExtra(Extra.FILENAME);
        // Default is one day.
        final long maxAgeMillisecs = intent.getLongExtra(Extra.MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

        // A missing or empty filename fails at once without touching the store.
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          // Notify the user.
          broadcastError(filename, null);
        } else {
          Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

          // Cancellation can show up in three places: the flag from onStartCommand, the store's
          // own state, or the expander held in the field.
          cancelled = this.cancelled ||
                      (store != null && store.isCancelled()) ||
                      (expander != null && expander.isCancelled());

          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            // Notify the user.
            broadcastError(filename, null);
          } else {
            // The receiver gets the status to tell STALE, NOT_FOUND and ERROR_LOADING apart.
            if (playlist == null) {
              Intent intentPlaylistNotLoaded = new Intent();
              intentPlaylistNotLoaded.setAction(BroadcastAction.PLAYLIST_NOT_LOADED);
              intentPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
              intentPlaylistNotLoaded.putExtra(Extra.STATUS, status.name());
              intentPlaylistNotLoaded.putExtra(Extra.FILENAME, filename);
              broadcastManager.sendBroadcast(intentPlaylistNotLoaded);
            } else {
              if (playlist != null) {
                Intent pLoadedIntent = new Intent();
                pLoadedIntent.setAction(BroadcastAction.PLAYLIST_LOADED);
                pLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Stored before broadcasting so a receiver calling getLoadedPlaylist gets this
                // playlist.
                loadedPlaylist = playlist;
                pLoadedIntent.putExtra(Extra.FILENAME, filename);
                pLoadedIntent.putExtra(Extra.PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(pLoadedIntent);
              }
            }
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        // Reads the static field once so the whole job uses one playlist even if setLoadedPlaylist
        // is called meanwhile.
        Playlist loadedCopy = loadedPlaylist;
        if(loadedCopy != null) {
          Playlist expandedPlaylist = null;
          final String loadedId = loadedCopy.id;
          // All four resource ids must be supplied, since the default 0 is not a valid resource
          // id; the four arrays are passed together to addTracks.
          final int filesResId = intent.getIntExtra(Extra.FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(Extra.TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(Extra.DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(Extra.TRACK_TYPES_RES_ID, 0);
          final String expandedFilename = intent.getStringExtra(Extra.FILENAME);
          // True only when SAVE_AFTER_EXPANDING is set and FILENAME is not the empty string; a
          // missing FILENAME still passes and then reaches savePlaylist, which reports
          // ERROR_SAVING.
          final boolean saveAfterExpanding =
            !"".equals(expandedFilename) &&
            intent.getBooleanExtra(Extra.SAVE_AFTER_EXPANDING, false);

          if(this.cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            // Notify the user.
            broadcastError(null, loadedCopy.id);
          } else if (loadedCopy != null) {
            final Resources resources = getResources();
            if (resources != null) {
              expander = new Playlist.PlaylistExpander(loadedCopy.id, loadedCopy.name);
              if (expander != null) {
                final String[] files = resources.getStringArray(filesResId);
                final String[] titles = resources.getStringArray(titlesResId);
                final String[] descriptions = resources.getStringArray(descriptionsResId);
                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                // Index, position, repeat and shuffle modes are copied so the expanded playlist
                // keeps the playback state of the loaded one.
                expander.currentIndex = loadedCopy.currentIndex;
                expander.repeatMode = loadedCopy.repeatMode;
                expander.currentPosition = loadedCopy.currentPosition;
                expander.shuffleMode = loadedCopy.shuffleMode;
                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }

          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            // Notify the user.
            broadcastError(null, loadedId);
          } else {
            if (expandedPlaylist != null) {
              setStatus(PlaylistStatus.EXPANDED);
              AudioService.onPlaylistExpanded(expandedPlaylist);

              Intent pExpandedIntent = new Intent();
              pExpandedIntent.setAction(BroadcastAction.PLAYLIST_EXPANDED);
              pExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The expanded playlist replaces the loaded one, so a later ACTION_SAVE writes the
              // expanded version.
              loadedPlaylist = expandedPlaylist;
              pExpandedIntent.putExtra(Extra.PLAYLIST_ID, expandedPlaylist.id);
              broadcastManager.sendBroadcast(pExpandedIntent);
              if(saveAfterExpanding) {
                savePlaylist(expandedPlaylist, expandedFilename);
              }
            } else {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              // Notify the user.
              broadcastError(null, loadedId);
            }
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          // Notify the user.
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        // savePlaylist sets SAVING again and then replaces it with SAVED or ERROR_SAVING; a null
        // loadedPlaylist gives ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);

        savePlaylist(loadedPlaylist, intent.getStringExtra(Extra.FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand.
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread when startService delivers the intent, before it is queued, so a
    // cancel reaches the job that is running instead of waiting behind it; the queued cancel
    // intent then does nothing in onHandleIntent.
    if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if(store != null) {
        store.state = Playlist.PlaylistStore.State.CANCEL_REQUESTED;
      }
      if (expander != null) {
        expander.signalCancel();
      }
      // stopSelf asks the system to stop the service, whose onDestroy also signals the store and
      // expander.
      stopSelf();
    }
    // Still passed to IntentService so the intent is queued like any other.
    return super.onStartCommand(intent, flags, startId);
  }
}
