/*
 * Shows one audio playlist as a scrolling list, with a control bar (play, pause, previous, next,
 * seek bar, shuffle and repeat indicators) and a context menu for each track, and drives playback,
 * caching and sound-setting through separate services. onStart binds the playback service and the
 * cache service and registers three local broadcast receivers, and onStop undoes all of it, so
 * service references and receivers are live only between those two calls. The playlist field is
 * either built in onCreate from resource arrays, or picked up later from the playlist manager's
 * static loaded-playlist handoff when a LOADED or EXPANDED broadcast arrives. The activity and the
 * playback service each hold a playlist, and most playback actions first give the activity's list
 * to the service and then send it an intent. Shuffle and repeat modes are kept in shared
 * preferences and pushed to both playlists whenever they change.
 */
package com.vellerio.minchawiqisarsouar;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * onCreate registers the activity as the click listener of the control bar buttons, and
 * refreshPlaylistAdapter passes it three times to PlaylistAdapter. Row taps therefore arrive in
 * onTrackClick and row context menus in onCreateTrackContextMenu, and the chosen menu entries come
 * back through onContextItemSelected.
 */
public class Audio132218 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener, ToolbarCallbacks.OnSwatchReadyListener, ToolbarCallbacks.OnAdLoadListener {
    private static boolean debugEnabled = true;

    /**
     * Holds the last text given to setTrackTitle, even when the title view is not found yet.
     * Several handlers compare it with the no_track string to decide whether to overwrite or clear
     * the title. It is saved under "StatusText" and put back on screen in onCreate.
     */
    private String statusText;

    /*
     *  Service fields.
     */
    private AudioService audioService;
    /**
     * Set true when the cache connection reports connected, and false on disconnect or after
     * onStop unbinds. onStart binds the cache service again only while this is false.
     */
    private boolean cacheBound;
    /**
     * Stays null until the cache connection comes up. Several context menu actions fall back to
     * sending an intent to AudioCacheService when it is null.
     */
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * A new task is created on every cache connection, and onStop cancels and drops it so a
     * background pass does not keep running after the activity stops.
     */
    private CachePreloadTask cacheTask;
    /**
     * Inflated in onCreateDialog for dialog 2. onPrepareDialog fills its sections, and
     * onSaveInstanceState reads its scroll position while the dialog is shown.
     */
    private View trackInfoView;
    /**
     * Together with the trackInfo strings below, this holds what the info dialog shows. All of
     * them go into the saved instance state so the dialog can be refilled after the activity is
     * recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while an info fetch for this item is pending. It is saved under "GettingTrackInfo",
     * and on restore it makes onCreate load the playlist without an age limit.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch task. It is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL whose last info fetch failed. isNewHtml compares against it so a stream that just failed
     * is not fetched again. It is saved under "LastBad7Html" and restored in onCreate.
     */
    volatile String lastBadHtml;

    /**
     * -1 marks the value as unset, and onCreate then fills it from AppDefaults. It is passed to
     * AppDefaults.getDefaultTitle when building the default share text.
     */
    int accentColor = -1;
    private int toolbarColor;
    /**
     * Shared by every instance, and used only by isParentReachable to test for the "material"
     * theme.
     */
    private static AndromoActivity.ThemeChecker themeHelper = new AndromoActivity.ThemeChecker();
    /**
     * True when the track arrays need expanding by the playlist manager service. It picks the
     * loading path in onCreate, triggers a reload or expand in onRestart, and a save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts once both the playlist and the service are ready. Every path that
     * acts on it clears it afterwards, so it fires at most once.
     */
    private boolean autoPlayFirst;
    private boolean retaining;

    /*
     *  Layout manager and viewer.
     */
    protected RecyclerView recyclerView;
    /**
     * Used by saveListPosition and restoreListPosition to keep the scroll position across visits.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Non-null only when onCreateOptionsMenu kept the refresh item, that is, when
     * needRefreshAction is set. The refresh animation methods use it to expand or collapse the
     * action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to animate the refresh item made before the menu existed.
     * onCreateOptionsMenu replays it, and it is saved so the request survives recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Controls whether the options menu keeps the refresh item. It is set for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog should be on screen. The dialog's OK and cancel handlers clear
     * it, and onPrepareDialog fills dialog 2 only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * The activity's playlist. onServiceConnected may swap it for the service's instance when both
     * describe the same list, after which the two share one object.
     */
    private Playlist playlist;
    private AudioCacheInterface pendingAction;

    /*
     *  Permission state.
     */
    private int pendingRequestCode = -1;
    /**
     * The track position from the context menu. -1 means no request is pending. It is not saved
     * with the instance state.
     */
    private int pendingTrackId = -1;

    /*
     *  View fields.
     */
    private SeekBar seekBar;
    /**
     * Looked up lazily by setCurrentTime. The blinker's runnable toggles this view's visibility,
     * not the title view's.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Looked up lazily by setTrackTitle. playTrack and onStop set it to null so the next call
     * looks the view up again.
     */
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayMode playMode = PlayMode.STREAM;
    private Toast toast = null;
    /**
     * Recomputed by applyThemeColors. Primary tints the controls, the time texts and the
     * indicators when they are on; secondary tints the indicators when they are off.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * Set by the player connection and cleared on disconnect and in onStop. isPlayingThisPlaylist
     * does not read it; it tests audioService directly.
     */
    private boolean serviceBound = false;
    /**
     * Set when a bind is issued and cleared only in onStop. onStart therefore does not bind again
     * while a bind is either in flight or connected, and onStop unbinds even when the connection
     * has not arrived yet.
     */
    private boolean bindPending = false;
    /**
     * Each of these four flags gates both the context menu entry and its handler in
     * onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionVisible = true;
    /**
     * Visibility to apply on the next blink tick. It is flipped after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, so posted runnables run on the UI thread.
     * showTrackInfo and the info task callbacks post through it before touching dialogs.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" start extra, or -1 when there is none.
     * onServiceConnected or refreshPlaylistAdapter consumes it once and then resets it to -1.
     */
    private int autoPlayIndex = -1;

    /*
     *  Service connections.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service. The null checks that follow guard
            // against get() returning null.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Redraws the control bar now that service state can be read.
            updateSeekBar();

            // When the service is paused on this playlist, the blinker that updateSeekBar may have
            // started is stopped.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.stop();
                }
            }

            //  Make sure service has the list loaded.
            if (playlist != null && audioService != null) {
                // There are three cases. If the service has no list or an empty one, it is given
                // this one. If it already holds the same list, the activity adopts the service's
                // instance and rebinds the adapter so both share the current index and shuffle
                // order. If it holds another list, it is left untouched.
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    //  We need to set the current playing list to this one.
                    audioService.setPlaylist(playlist);
                    // Points the service at index 0 and clears its pending start, so handing over
                    // the list does not by itself begin playback.
                    audioService.pendingTrackIndex = 0;
                    audioService.setPendingStart(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    //  Take over the service's copy of the same playlist.
                    playlist = servicePlaylist;
                    // This branch is the same reset as above, after the activity has adopted the
                    // service's playlist object.
                    audioService.pendingTrackIndex = 0;
                    audioService.setPendingStart(false);
                    // recyclerView is assigned in onCreate, before onStart binds, so it is set by
                    // the time this callback runs.
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit start index wins over autoPlayFirst, and both are cleared so
                // auto-play happens once. For example, a start intent with AutoPlayTrack 3 leads
                // to playTrack(3), after which autoPlayIndex becomes -1. The block runs only when
                // a playlist exists.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // Redraws both indicators, since the mode getters may now fall back to the service's
            // values.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Same binder pattern as the player connection. cacheBound is set before any cache
            // calls are made.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // selectCache runs before mergeCacheFile, and both run before the preload task starts,
            // so the task reads the cache after both calls.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeCacheFile("Audio132218_cache.dat");

            // A fresh AsyncTask is needed on every connection because an AsyncTask instance can
            // execute only once. activity must be assigned before execute because doInBackground
            // reads it.
            cacheTask = new CachePreloadTask();
            cacheTask.activity = Audio132218.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The pending action is dropped along with the connection.
            cacheBound = false;
            pendingAction = null;
        }
    };

    /*
     *  State objects.
     */
    private BlinkHelper titleBlinker = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            // Guarded because the time view is looked up lazily and is missing until the control
            // bar has been inflated and found.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Does nothing until the playback service is connected and the seek bar has been
            // looked up.
            if (audioService != null) {
                //  Make sure UI is ready yet.
                if (seekBar != null) {
                    // The service reports -1 when there is no position. The else branch then shows
                    // 0:00, and setProgress(-1) is clamped by the seek bar to its minimum.
                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    // The runnable reposts itself every 1000 ms only while the service is playing,
                    // so the loop ends on pause or stop. updateSeekBar restarts it.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Makes one background pass over the playlist, reconciling each cache entry with the file on
     * disk and with the service's playback state. doInBackground returns a Boolean that is true
     * when any entry was changed, and onPostExecute redraws the list only in that case.
     */
    final class CachePreloadTask extends AsyncTask {
        /**
         * Must be set before execute. The task reads the activity's playlist and both service
         * references directly.
         */
        Audio132218 activity;

        @Override
        protected Object doInBackground(Object[] args) {
            // The pass needs both a playlist and the cache service. Without either one it returns
            // false and changes nothing.
            Playlist currentPlaylist = activity.playlist;
            Boolean result = false;

            if (currentPlaylist != null && activity.audioCacheService != null) {
                // A downloaded file counts as present while it is on disk, on any network. When it
                // is gone, downloaded entries lose their flag and DOWNLOADED entries fall back to NONE.
                boolean connected = NetworkChecker.isOnline();

                // With the playback service bound, the pass also keeps the PLAYING, STREAMING,
                // PAUSED and STOPPED states in line with what the service is doing. Without it,
                // the else branch only fixes the downloaded markers.
                if (activity.audioService != null) {
                    // current is the service's item only when it holds this playlist. Otherwise it
                    // is AudioItem.empty(), which the loop compares each item against.
                    boolean thisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem current = (thisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    int size = activity.playlist.size();

                    // Cancellation is checked on every item, so cancel(true) from onStop ends the
                    // loop between items.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.itemAt(i);

                        if (item != null) {
                            String url = item.url;
                            // sameItem marks the row the service is on. It is used below both to
                            // stop stale PLAYING or STREAMING states and to set the live state.
                            boolean sameItem = item.isSameAs(current);

                            // Only entries the cache reports as downloaded get their marker and
                            // queue checks. The live-state block further down runs for every item.
                            if (activity.audioCacheService.isDownloaded(url)) {
                                // The cache item is fetched once and its flag and state are read
                                // from this object for the checks below.
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                                // The downloaded flag and the DOWNLOADED state are two markers of
                                // one fact. The flag is kept only while the file exists.
                                // The state is promoted to the flag when the file is present, and
                                // reset to NONE when it is not.
                                if (cacheItem.downloaded) {
                                    //  Drop the downloaded flag if the cached file is gone.
                                    if (!activity.isCachedFilePresent(cacheItem.uri)) {
                                        // If a file was flagged as downloaded but is now gone from
                                        // disk, the flag is cleared and the entry counts as
                                        // changed.
                                        activity.audioCacheService.setItemDownloaded(url, false);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    // This is an entry in the DOWNLOADED state without the flag.
                                    // If the file is present the flag is set; if not, the state
                                    // drops to NONE. Both outcomes count as changes.
                                    if (activity.isCachedFilePresent(cacheItem.uri)) {
                                        activity.audioCacheService.setItemDownloaded(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheItemState.NONE);
                                    }

                                    result = true;
                                }

                                // The state used below is read from the same cache item object
                                // fetched above.
                                CacheItem.CacheItemState state = cacheItem.state;

                                // QUEUED entries are requested again only when the device is
                                // online, and only for playable items that are not streams. A
                                // requeue does not mark the pass as changed.
                                if (connected && state == CacheItem.CacheItemState.QUEUED) {
                                    //  Queue it again if we do have a connection.
                                    if (item.isPlayable() && !item.source.isStream()) {
                                        // The false argument is also passed by the download menu
                                        // action.
                                        activity.audioCacheService.downloadFile(item.url, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheItemState.PLAYING || state == CacheItem.CacheItemState.STREAMING) && (!thisPlaylist || !sameItem)) {
                                    // If a row still shows PLAYING or STREAMING while the service
                                    // is on another list or another item, it is set to STOPPED.
                                    // For example, if the service moved from row 2 to row 3, row
                                    // 2's leftover PLAYING state becomes STOPPED.
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheItemState.STOPPED);
                                    result = true;
                                }
                            }

                            //  Check if it is playing or streaming, and if so, figure out which.
                            if (thisPlaylist && sameItem) {
                                // For the service's current item, the cache state follows the
                                // player: STREAMING or PLAYING while playing, depending on
                                // isStreaming, and PAUSED while paused. A stopped player leaves
                                // the state as it is.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheItemState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheItemState.PLAYING);
                                    }

                                    result = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheItemState.PAUSED);

                                    result = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the playback service, only the downloaded markers are reconciled.
                    // The continue statements skip entries that are already consistent, so result
                    // stays false when nothing needed fixing.
                    int size = activity.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.itemAt(i);

                        if (item != null) {
                            String url = item.url;

                            if (activity.audioCacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                                // Example: if the flag is set and the file exists, the loop
                                // continues with no change. If the flag is set and the file is
                                // gone, the flag is cleared and the result becomes true.
                                if (cacheItem.downloaded) {
                                    if (activity.isCachedFilePresent(cacheItem.uri)) {
                                        continue;
                                    }

                                    activity.audioCacheService.setItemDownloaded(url, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheItemState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (activity.isCachedFilePresent(cacheItem.uri)) {
                                        activity.audioCacheService.setItemDownloaded(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheItemState.NONE);
                                    }
                                }

                                // Reached only after one of the two marker updates above.
                                result = true;
                            }
                        }
                    }
                }
            }

            // Every path returns a Boolean, so onPostExecute can unbox the result without meeting
            // null.
            return result;
        }

        @Override
        protected void onPostExecute(Object changed) {
            Boolean result = (Boolean)changed;

            // Runs on the UI thread. The list is redrawn only when the pass changed something, the
            // task was not cancelled, and the list view exists.
            if (!isCancelled() && result == true && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Left empty, so a cancelled pass makes no UI change.
         */
        @Override
        protected void onCancelled() {
        }
    }

    /*
     *  Service interfaces.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Registered in onStart for the playback service's state, position, now-playing text,
         * track and error broadcasts, and unregistered in onStop.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // isPlayingThisPlaylist is false until the service is bound and holds this list, so
            // until then every broadcast is dropped.
            if (!isPlayingThisPlaylist()) {
                //  Events for other playlists are ignored.
                return;
            }

            //  Handle playback state change.
            if ("com.vellerio.minchawiqisarsouar.broadcast.STATE_CHANGED".equals(action)) {
                AudioService.PlaybackState state;
                // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
                String stateName = intent.getStringExtra("com.vellerio.minchawiqisarsouar.extra.STATE");
                intent.getIntExtra("com.vellerio.minchawiqisarsouar.extra.PLAYER_TYPE", 0);

                state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // onStop sets seekBar to null, so the Stopped case looks it up again before
                    // resetting it.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        // Blinks the current-time view while nothing is playing.
                        startTitleBlink();

                        //  Clear the screen since we stopped.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // The title is cleared unless it already shows the no_track text. A
                            // null statusText skips the clear as well.
                            setTrackTitle("");
                        }
                    }
                    break;

                    // While preparing, the service's title is shown and the pause button appears,
                    // because updatePlayPauseButtons sees this playlist as the active one. The
                    // time restarts at 0:00.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                    }
                    break;

                    // updateSeekBar reads duration and position and restarts the one-second
                    // progress loop.
                    case Playing: {
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                    }
                    break;

                    // Paused shows the play button and stops the blinker, so the time view stays
                    // in whatever visibility the last tick left it.
                    case Paused: {
                        updatePlayPauseButtons(false);

                        //  Hide the blinky cursor.
                        if (titleBlinker != null) {
                            titleBlinker.stop();
                        }
                    }
                    break;

                    default:
                        break;
                }

                // Every state change redraws all rows so each row's playback indicator follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.vellerio.minchawiqisarsouar.broadcast.POSITION_CHANGED".equals(action)) {
                //  Update the traveling UI.
                if (seekBar != null) {
                    // The position arrives in the same units the seek bar uses for progress, and
                    // is shown through TimeFormatter.
                    int position = intent.getIntExtra("com.vellerio.minchawiqisarsouar.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.vellerio.minchawiqisarsouar.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String line = intent.getStringExtra("com.vellerio.minchawiqisarsouar.extra.NOW_PLAYING_TEXT");

                // An empty or missing line shows no_track. If the service is stopped and the title
                // is not no_track, the title is blanked instead. For example, text "Song" arriving
                // after a stop, while the title still reads "Song", sets the title to "".
                if (line == null || line.length() == 0) {
                    line = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    //  We need to reset this after we stop.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        line = "";
                    }
                }

                setTrackTitle(line);
            }
            else if ("com.vellerio.minchawiqisarsouar.broadcast.ERROR".equals(action)) {
                // A missing message leaves the title as it is.
                String message = intent.getStringExtra("com.vellerio.minchawiqisarsouar.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Carries the service's current track and player state over to a freshly loaded list, then
         * gives that list to the service. Callers have already assigned it to playlist, so the
         * isEqualTo test below compares the service's list with the new one.
         */
        private void syncServicePlaylist(Playlist newPlaylist) {
            if (audioService != null && newPlaylist != null) {
                // When the service holds no list, the index and state steps are skipped, but the
                // new list is still handed over below.
                Playlist targetPlaylist = audioService.getPlaylist();

                if (targetPlaylist != null) {
                    Playlist.touch();

                    // If the service's list differs and is also not the same playlist, the method
                    // returns without touching the service.
                    if (!targetPlaylist.isEqualTo(playlist)) {
                        if (!targetPlaylist.isSamePlaylist(newPlaylist)) {
                            return;
                        }

                        //  Possibly update the current track index.
                        int currentIndex = targetPlaylist.currentIndex();

                        // The index is recomputed when the service's list has no current index or
                        // its item at that index is not what the service is playing. The search
                        // tries the item first and the URL second. Example: the service plays URL
                        // U at old index 4; in the new list U is at 2, so the current index
                        // becomes 2.
                        if (currentIndex == -1 || !AudioItem.sameItem(targetPlaylist.itemAt(currentIndex), audioService.getCurrentItem())) {
                            AudioItem currentItem = audioService.getCurrentItem();

                            if (currentItem != null) {
                                currentIndex = newPlaylist.indexOfItem(currentItem);
                                if (currentIndex == -1) {
                                    currentIndex = newPlaylist.indexOfUrl(currentItem.url);
                                }
                            }
                            else {
                                currentIndex = -1;
                            }
                        }
                        // A -1 result from both searches fails isValidIndex, and the new list
                        // keeps its own current index.
                        if (newPlaylist.isValidIndex(currentIndex)) {
                            newPlaylist.setCurrentIndex(currentIndex);
                        }
                    }

                    // Copies the service's playback state into the new list. saveListPosition
                    // later stores it as "playerState".
                    newPlaylist.playerState = audioService.getState();
                }

                // This handover happens whether or not the branches above ran.
                audioService.setPlaylist(newPlaylist);
                audioService.pendingTrackIndex = 0;
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered in onStart for the playlist manager's loaded, not-loaded, saved, expanded
            // and error broadcasts.
            String action = intent.getAction();

            if ("com.vellerio.minchawiqisarsouar.Audio132218.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before playlist is replaced below, so it asks whether the service held
                // no list or the old version of this one.
                boolean updateServicePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                //  Synchronize with service.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the result over through a static field, not through the
                // intent. A null result means the broadcast changes nothing.
                Playlist updatedPlaylist = Audio132218_PlaylistManager.getLoadedPlaylist();

                if (updatedPlaylist != null) {
                    // Repeat and shuffle were read before the swap, so the loaded list takes the
                    // stored preferences, not whatever values it was saved with.
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service is synced before the adapter is refreshed, so an auto-play
                    // started in refreshPlaylistAdapter finds the service already holding the
                    // merged list.
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Sends the merged list back to the manager to be written to the playlist
                    // file.
                    savePlaylist();

                    // Hands the list over a second time when the service had none, or had the same
                    // list, before the load.
                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.pendingTrackIndex = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.stop();
                        }
                    }
                }
            }
            else if ("com.vellerio.minchawiqisarsouar.Audio132218.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file could be used, so the list is rebuilt from the resource arrays
                // through the manager.
                expandPlaylist();
            }
            else if ("com.vellerio.minchawiqisarsouar.Audio132218.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the loaded case, without the save step, since expandPlaylist
                // already asks the manager to save after expanding.
                boolean updateServicePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                //  Synchronize with service.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist updatedPlaylist = Audio132218_PlaylistManager.getLoadedPlaylist();

                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.pendingTrackIndex = 0;
                    }
                }

                // Runs whether or not a list arrived, so the refresh animation always ends when an
                // expand completes.
                stopRefreshAnimation();
            }
            else if ("com.vellerio.minchawiqisarsouar.Audio132218.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A missing status is ignored. valueOf throws on a status name that is not a
                // PlaylistStatus constant.
                String statusName = intent.getStringExtra("com.vellerio.minchawiqisarsouar.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    // Only ERROR_EXPANDING reacts, by ending the refresh animation. Other statuses
                    // are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                        }
                        break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /*
     *  UI callbacks.
     */
    @Override
    public void onTrackClick(int position) {
        // A negative position, such as RecyclerView's NO_POSITION of -1, is ignored.
        if (position < 0) {
            //  Invalid position.
            return;
        }

        // A tap plays the tapped row directly, whatever the service was doing.
        playTrack(position);

        getEventAction();
        getActivityTitleForAnalytics();
    }

    /**
     * Each menu group encodes the action and the item id carries the track position. Groups are 6
     * for info, 1 for ringtone, 2 for notification, 3 for alarm, 4 for share, and 11 to 19 for the
     * cache entries.
     * onContextItemSelected dispatches on the same numbers, so keep both in step.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // With no playlist or an out-of-range position, the menu gets no entries and no header.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.itemAt(position);

                // A null item gets the generic header and no info entry, but still gets the sound,
                // share and always-present cache entries.
                if (item != null) {
                    menu.setHeaderTitle(item.title);

                    //  Track info menu item.
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                //  Only for devices with telephony hardware.
                if (ringtoneMenuEnabled && hasTelephony()) {
                    // Ringtone needs both the flag and telephony hardware, the same telephony test
                    // that setRingtoneOrSound repeats for ringtones.
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationMenuEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmMenuEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareMenuEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }

                // The order of this array fixes the group numbers, since entry i goes into group
                // 11 + i. Pause, at index 5, lands in group 16, which is what
                // onContextItemSelected handles as pause.
                int[] cacheEntries = { R.string.audio_context_menu_download_and_play, R.string.audio_context_menu_download, R.string.audio_context_menu_cancel_download, R.string.audio_context_menu_stream, R.string.audio_context_menu_play, R.string.audio_context_menu_pause, R.string.audio_context_menu_stop, R.string.audio_context_menu_rewind, R.string.audio_context_menu_delete };
                for (int i = 0; i < cacheEntries.length; i++) {
                    // Download, download and play, cancel and delete only for a downloadable track.
                    if ((i > 2 && i < 8) || (item != null && item.isDownloadable())) {
                        // Entries 3 to 7 (stream, play, pause, stop and rewind) are added for
                        // every valid row. Entries 0, 1, 2 and 8 are added only when
                        // item.isDownloadable() is true.
                        menu.add(11 + i, position, 0, cacheEntries[i]);
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Dispatches on the id of the tapped control bar view.
        if (view != null) {
            int id = view.getId();

            // Nothing happens until the service is bound.
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service receives this playlist before the play intent, so PLAY applies
                    // to this list even if another one was loaded.
                    audioService.setPlaylist(playlist);
                    audioService.pendingTrackIndex = 0;

                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    // The track is the playlist's current index, or 0 when there is no playlist.
                    serviceIntent.putExtra("com.vellerio.minchawiqisarsouar.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
                    serviceIntent.putExtra("com.vellerio.minchawiqisarsouar.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);

                    getEventAction();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop go to the service as intents, whichever list it holds.
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // When the service holds this list, the service moves to the previous track
                // itself. Otherwise only the local current index moves and the rows are redrawn to
                // show it.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    // Same split as previous. The manual advance mode is passed to the local list.
                    playlist.next(Playlist.AdvanceMode.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE. Any mode other than SEQUENTIAL counts as
                // on, so a tap switches it off.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Each step saves the mode
                // and shows a toast.
                switch (getRepeatMode()) {
                    case OFF:
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /*
     *  Processing methods.
     */
    private String describeNowPlaying(AudioItem nowPlaying) {
        // Builds the share text "title (artist, album, year)", leaving out empty parts, then adds
        // the URL when the item allows it. With no title it uses the URL alone. Example: title
        // "Song", album "B", no artist or year, gives "Song (B)". The result is always wrapped in
        // the listening_to string.
        String text = "";

        if (nowPlaying != null) {
            String title = nowPlaying.title;

            if (title != null && title.length() > 0) {
                String artist = nowPlaying.artist;
                String album = nowPlaying.album;
                String year = nowPlaying.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // The commas depend on which parts exist. Artist and year without album give
                // "artist, year"; album and year give "album, year".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";

                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else {
                        if (hasAlbum) {
                            title += album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        }
                        else if (hasYear) {
                            title += year;
                        }
                    }

                    title += ")";
                }

                // The title is not empty at this point, so the URL is always preceded by a space.
                if (nowPlaying.isUrlVisible()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += nowPlaying.url;
                }

                text = title;
            }
            else {
                // An empty or null title falls back to the URL. When both are missing, text stays
                // empty.
                String url = nowPlaying.url;

                if (url != null && url.length() > 0) {
                    text = nowPlaying.url;
                }
            }
        }

        // Formatting happens even for empty text, so callers receive the listening_to wording with
        // nothing filled in.
        return getString(R.string.listening_to, text);
    }

    private void requestSetSound(int code, int trackId) {
        // The request is stored first because the rationale dialog and the permission result both
        // finish it later from these fields.
        pendingRequestCode = code;
        pendingTrackId = trackId;

        // Setting a sound needs storage write access. Without it, the method asks for permission
        // and returns, and onRequestPermissionsResult continues with the same code as request
        // code.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale should be shown, the confirm dialog explains first.
            // Only OK moves on to the system request; any other answer drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored code, which is still set because only the cancel
                                // paths reset it.
                                ActivityCompat.requestPermissions(Audio132218.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackId = -1;
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackId = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackId = -1;
                    }
                });

                return;
            }
            else {
                // No rationale needed, so the system prompt comes up at once with the sound code
                // as request code.
                ActivityCompat.requestPermissions(Audio132218.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, code);
                return;
            }
        }

        // The sound codes map to types as follows: 1 is ringtone, 2 is notification, 3 is alarm. Any
        // other code sets nothing but still clears the pending request.
        switch (code) {
            case 1:
                setRingtoneOrSound(trackId, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtoneOrSound(trackId, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtoneOrSound(trackId, RingtoneManager.TYPE_ALARM);
                break;
        }

        // Cleared after the immediate path too, so a later permission callback cannot replay this
        // request.
        pendingRequestCode = -1;
        pendingTrackId = -1;
    }

    /**
     * Asks the playlist manager to read the saved playlist file on its background thread. The
     * answer comes back as a broadcast handled by PlaylistManagerReceiver. Callers pass 86400000
     * ms, which is 24 hours, or 0 when track info is involved.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        //  Start intent service to load it on a background thread.
        Intent loadIntent = new Intent("com.vellerio.minchawiqisarsouar.Audio132218.PlaylistManager.action.LOAD", null, Audio132218.this, Audio132218_PlaylistManager.class);

        loadIntent.putExtra("com.vellerio.minchawiqisarsouar.PlaylistManager.extra.FILENAME", "Audio132218_playlist.json");
        loadIntent.putExtra("com.vellerio.minchawiqisarsouar.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

        startService(loadIntent);
    }

    /**
     * Called when an info fetch finishes or fails. It clears the pending task and item first, so
     * onSaveInstanceState stops reporting a fetch in progress, then builds the dialog text on the
     * UI thread.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Cleared before posting, so the fetch counts as finished even if the posted runnable has
        // not run yet.
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String title;
                    String shoutcast;

                    // Closes the progress dialog before the info dialog opens.
                    removeDialog(3);

                    String lineFeed = System.getProperty("line.separator");

                    // The info is compared by reference with ShoutcastInfo.empty() to tell "no
                    // station data" apart from real data.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        if (info.getStreamName().length() > 0) {
                            title = item.title + lineFeed + lineFeed + info.getStreamName();
                        }
                        else {
                            title = item.title;
                        }

                        // Any non-zero online value counts as online. The five lines are joined
                        // with the platform line separator.
                        String status = (info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
                        String listeners = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, info.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, info.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, info.bitrate);
                        shoutcast = status + lineFeed + listeners + lineFeed + peakListeners + lineFeed + maxListeners + lineFeed + bitrate;
                    }
                    else {
                        title = item.title;
                        shoutcast = "";
                    }

                    // Artist, album and year are reset to empty here, so onPrepareDialog hides
                    // those sections for info shown this way.
                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // showDialog(2) reuses the dialog once created, and onPrepareDialog refills it
                    // from the fields set just above.
                    showDialog(2);

                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon tinted with the secondary color. SHUFFLE keeps the current
     * drawable and tints it with the primary color. Any other value resets to the plain icon in
     * secondary and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (indicatorShuffle != null) {
            int color = -1;

            // Each named case only picks the color; the shared setColorFilter after the switch
            // applies it.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;

                case SHUFFLE:
                    color = primaryColor;
                    break;

                default:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicatorShuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both the activity's list and the service's list, redraws the
     * indicator, saves the mode as "PLAYLIST_MODE", and shows the message as a toast when it is
     * not empty. Menu callers pass null, so they get no toast.
     */
    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        //  Reshuffle the playlist.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Turning shuffle on reshuffles the activity's list first, so its order is ready to
            // copy to the service below.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.reshuffle();
            }
        }

        //  Synchronize to service (if in memory) playlist.
        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // A service without a list gets nothing. Its list, when present, takes the same mode.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean restored = false;

                if (playlist != null) {
                    if (playlist != null && playlist.shuffleOrder != null) {
                        // The activity's order is copied when it fits the service's list. Example:
                        // an order of 10 and a service list of 10 items gets a copy; a service
                        // list of 12 items reshuffles on its own. An empty service list also gets
                        // the copy.
                        if (servicePlaylist.items == null || servicePlaylist.items.size() == 0 || playlist.shuffleOrder.size() == servicePlaylist.items.size()) {
                            //  Link to the shuffle of the one in the activity.
                            servicePlaylist.shuffleOrder = new ArrayList<Integer>(playlist.shuffleOrder);
                            restored = true;
                        }
                    }
                }

                // Without a usable order from the activity, the service list is reshuffled
                // independently.
                if (!restored) {
                    servicePlaylist.reshuffle();
                }
            }
        }

        //  Set the shuffle mode indicator.
        updateShuffleIndicator(shuffleMode);

        //  Save it for next time.
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                // Stored by enum name. loadShufflePref turns it back with valueOf.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon, ALL_TRACKS the repeat icon, and both are tinted with
     * the primary color. OFF shows the repeat icon in the secondary color. Any other value takes
     * the early-return branch with the secondary tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);

        if (indicatorRepeat != null) {
            int color = -1;

            // As in the shuffle indicator, the tint chosen in each case is applied once after the
            // switch.
            switch (repeatMode) {
                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;

                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeUtils.resolveColorAttr(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;

                case OFF:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;

                default:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicatorRepeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service and on the activity's list, each only when present, then
     * redraws the indicator and saves the mode as "REPEAT_MODE".
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                // Stored by enum name and read back by loadRepeatPref through valueOf.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /*
     *  Utility methods.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // The same listener handles both buttons, so callers switch on the button id. Back or an
        // outside touch goes to the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(Audio132218.this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, clickListener)
                        .setNegativeButton(android.R.string.cancel, clickListener)
                        .setOnCancelListener(cancelListener)
                        .create()
                        .show();
    }

    /**
     * Returns "audio_event". The result is computed on each call.
     */
    private static String getEventAction() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager, and asks the
     * manager to save the result afterwards. The answer comes back as an EXPANDED or error
     * broadcast.
     */
    private void expandPlaylist() {
        Intent loadIntent = new Intent("com.vellerio.minchawiqisarsouar.Audio132218.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio132218_PlaylistManager.class);
        // Starts from an empty expander that carries only the URL, the modes and the class name.
        // The manager expands the resource arrays into it.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.playlistUrl = "Audio132218/playlist_0";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();

        // The seed list is placed in the static handoff before the EXPAND intent is sent.
        Audio132218_PlaylistManager.setLoadedPlaylist(expander.build());

        loadIntent.putExtra("com.vellerio.minchawiqisarsouar.PlaylistManager.extra.FILES_RES_ID", R.array.Audio132218_track_files);
        loadIntent.putExtra("com.vellerio.minchawiqisarsouar.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio132218_track_titles);
        loadIntent.putExtra("com.vellerio.minchawiqisarsouar.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio132218_track_descriptions);
        loadIntent.putExtra("com.vellerio.minchawiqisarsouar.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio132218_track_types);
        loadIntent.putExtra("com.vellerio.minchawiqisarsouar.PlaylistManager.extra.FILENAME", "Audio132218_playlist.json");
        // With this flag set, the expanded list is written to the same file that loadPlaylist
        // reads.
        loadIntent.putExtra("com.vellerio.minchawiqisarsouar.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // The refresh animation starts right after the request and stops in the EXPANDED or
        // ERROR_EXPANDING handlers.
        startService(loadIntent);

        //  Animate the refresh button.
        startRefreshAnimation();
    }

    /**
     * Creates the adapter the first time, or hands the current list to the existing one later. It
     * then restores the scroll position and runs a pending auto-play once a service is bound.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView != null) {
            // The first adapter gets the activity as click listener, as context menu listener, and
            // as the third listener argument.
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist);

                recyclerView.setAdapter(adapter);
            }
            else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();

                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }

            //  Restore the list scroll position.
            restoreListPosition();

            //  Start playing this one instead.
            if (playlist != null && audioService != null) {
                // An explicit index is consumed here even when playback does not start, so it
                // cannot fire later. Example: with the service playing another list, index 2 is
                // dropped without playing.
                if (autoPlayIndex >= 0) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                    // Auto-play starts only when the service is stopped, or when it is paused on
                    // another list. A playing track, or a paused session on this same list, is
                    // not interrupted.
                    if (audioService.getState() == AudioService.PlaybackState.Stopped || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayIndex);
                    }

                    // Cleared in both outcomes of the check above.
                    autoPlayIndex = -1;
                }
                else {
                    // Without either request, the method returns before the autoPlayFirst reset
                    // below.
                    if (!autoPlayFirst) {
                        return;
                    }

                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (audioService.getState() == AudioService.PlaybackState.Stopped || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                }

                // Reached after either auto-play branch, so both requests are spent.
                autoPlayFirst = false;
            }
        }
    }

    /**
     * Uses a fixed file name not tied to this class, so every activity that uses the same name
     * shares the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.vellerio.minchawiqisarsouar.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored preference comes first. The playlist, then the service, then OFF are used only
     * when loadRepeatPref returns null, which happens only when no preferences object is
     * available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatPref();

        // loadRepeatPref falls back to OFF when nothing is stored, so with preferences present
        // this branch is not taken.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShufflePref();

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Returns null only without a preferences object. An empty store yields OFF.
     */
    private Playlist.RepeatMode loadRepeatPref() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;

        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws if the stored string is not a RepeatMode name.
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode loadShufflePref() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;

        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }

        return shuffleMode;
    }

    /**
     * Activity.getPreferences keeps a file private to this activity class, separate from the file
     * used by getPrefs.
     */
    private void restoreListPosition() {
        // A missing "listIndex" scrolls to row 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, along with the playlist's player state and current index,
     * into this activity's private preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION means no row is fully visible, for example an empty list, and is saved
            // as 0.
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstItem == RecyclerView.NO_POSITION) {
                firstItem = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstItem);

                    if (playlist != null) {
                        // Written only when a playlist exists. restoreListPosition reads only
                        // "listIndex".
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds this playlist, whether it is playing, paused or stopped. It is
     * false while unbound or while there is no playlist.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService != null && playlist != null) {
            return playlist.isSamePlaylist(audioService.getPlaylist());
        }

        return false;
    }

    /**
     * A missing cache service, or a null or empty URI, gives false. Otherwise it checks whether
     * the cache service's path for the URI exists on disk.
     */
    private boolean isCachedFilePresent(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getCachePath(uri)).exists();
    }

    /**
     * Determine if the phone has the telephony feature, that is, a mobile radio, based on the
     * phone type.
     *
     * @return  true if the phone has a mobile radio or no telephony manager is available, false otherwise
     */
    private boolean hasTelephony() {
        TelephonyManager telephoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        int phoneType;

        // Without a telephony manager the device is treated as having telephony, so the ringtone
        // entry stays available.
        if (telephoneManager == null) {
            return true;
        }

        phoneType = telephoneManager.getPhoneType();

        return (phoneType != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Only a read-write mount passes. A read-only mount reports a different state and returns
     * false.
     */
    private static boolean isExternalStorageMounted() {
        String status = Environment.getExternalStorageState();

        return (Environment.MEDIA_MOUNTED.equals(status));
    }

    /**
     * If the options menu is not created yet, the request is stored and onCreateOptionsMenu starts
     * the animation later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            // Set here so onCreateOptionsMenu can start the animation that could not start yet.
            startProgressWhenReady = true;
        }
    }

    /**
     * The stored request is cleared in every case, so a stop issued before the menu exists cancels
     * an earlier start.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up again on every call, since onStop sets it to null. It then shows
     * either an idle bar or the service's track, position and duration, and installs a listener
     * that seeks the service.
     */
    private void updateSeekBar() {
        // Nothing is updated until the control bar layout holding the seek bar has been inflated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // Idle state: bar disabled at 0, play button shown, both times 0:00, no_track as
            // title, time blinking, and rows redrawn.
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                startTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                seekBar.setEnabled(true);

                // Without a loaded track the bar is enabled but left at 0.
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    String total;
                    String current;

                    // The duration read here sets the maximum. It is read again below for the
                    // total-time text.
                    seekBar.setMax(duration);

                    // The service's title replaces the current one only when no title view is
                    // cached, no status is set, or the no_track text is shown, so an error text
                    // set earlier stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        current = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        current = "0:00";
                    }

                    setCurrentTime(current);

                    // A duration of -1 means unknown and shows 0:00 as the total.
                    duration = audioService.getDuration();

                    if (duration != -1) {
                        total = TimeFormatter.format(duration);
                    }
                    else {
                        total = "0:00";
                    }

                    setTotalTime(total);

                    // Starts the one-second progress loop. The loop keeps posting itself only
                    // while the service keeps playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the previous one on each call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek. The service is moved only when it holds
                        // this list, but the time text follows the drag in either case.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            //  Update the display.
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Pause is shown when the service is playing, and updatePlayPauseButtons also
                // requires it to be playing this list.
                updatePlayPauseButtons((audioService != null && audioService.isPlaying()));
            }
        }
    }

    //  Shows the pause button while this playlist is playing, the play button otherwise.
    private void updatePlayPauseButtons(boolean playing) {
        // Example: the service plays another list, so playing is true but isPlayingThisPlaylist is
        // false, and the play button is shown.
        boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Sends the current list to the manager to be written to the playlist file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.vellerio.minchawiqisarsouar.Audio132218.PlaylistManager.action.SAVE", null, Audio132218.this, Audio132218_PlaylistManager.class);

        intent.putExtra("com.vellerio.minchawiqisarsouar.PlaylistManager.extra.FILENAME", "Audio132218_playlist.json");
        // The list travels through the static handoff, so it is set before the SAVE intent is
        // sent.
        Audio132218_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }

    /**
     * Stores the text even when the title view is not found, so later comparisons and
     * instance-state saving still see it.
     */
    private void setTrackTitle(String title) {
        // Read by the state handlers and updateSeekBar when deciding whether to replace or clear
        // the title.
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Reuses a single Toast, so quick taps on shuffle or repeat replace the message in place
     * instead of queueing several.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // Created on first use with empty text, and the real text is set just below.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Starts blinking only after the time view has been looked up. It is made visible right away
     * so the blink begins from a shown state.
     */
    private void startTitleBlink() {
        if (titleBlinker != null) {
            if (currentTimeView != null) {
                titleBlinker.start();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Marks the track as current in the activity's list, then, when the service is bound and the
     * adapter has the item, gives the list to the service and sends PLAY with the index.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // The item is read through the adapter. With no adapter or no item at that position,
        // nothing is sent to the service.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem trackItem = (adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null);

        if (trackItem != null && audioService != null) {
            //  Set the currently-play list in the service to this one, then do the intent to start it.
            audioService.setPlaylist(playlist);
            // Resets the service's pending index and start before the explicit PLAY intent, so
            // only that intent selects the track.
            audioService.pendingTrackIndex = 0;
            audioService.setPendingStart(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Audio132218.this, audioService.getClass());

            serviceIntent.putExtra("com.vellerio.minchawiqisarsouar.extra.TRACK_INDEX", trackIndex);

            // The track is chosen by the TRACK_INDEX extra.
            startService(serviceIntent);

            //  Mark it dirty so we restart the views, even if playing the same track.
            titleView = null;

            // If not yet bound, the same PLAY intent is used to bind, and onServiceConnected later
            // redraws the bar. If bound, the bar is redrawn right away.
            if (!serviceBound) {
                bindPending = true;
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    /**
     * Accepts only the ringtone, notification and alarm types, as produced from sound codes 1 to 3.
     * Any other value throws.
     */
    private String getTypeLabel(int trackType) {
        int resId;

        switch (trackType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(trackType));
        }

        return getString(resId);
    }

    /**
     * Checks preconditions in a fixed order: mounted storage, a playlist, a valid row, not a
     * stream, and telephony when the type is ringtone. The first failure shows a toast and
     * returns. Otherwise SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setRingtoneOrSound(int trackIndex, int ringtoneType) {
        //  External storage mounted, but not necessarily writable (permission).
        if (!isExternalStorageMounted()) {
            // getTypeLabel turns the RingtoneManager type into the user-facing word for the
            // message.
            Toast.makeText(Audio132218.this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        // Needed before indexing, and also for the folder extra passed below.
        if (playlist == null) {
            Toast.makeText(Audio132218.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;

        // An invalid index leaves item null and falls through to the "could not get selected item"
        // toast.
        if (playlist.isValidIndex(trackIndex)) {
            item = playlist.itemAt(trackIndex);
        }
        if (item == null) {
            //  Selected item is not found.
            Toast.makeText(Audio132218.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        //  Live streams cannot be used as sounds.
        if (item.source.isStream()) {
            // Streams have no fixed file to use as a sound, so they are refused with the type
            // named in the message.
            Toast.makeText(Audio132218.this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        //  Make sure the device has a telephony service for ringtone setting.
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            // Only the ringtone type needs telephony. Notification and alarm sounds go ahead
            // without it.
            Toast.makeText(Audio132218.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        //  Set the ringtone/sound.
        Intent setRingtoneIntent = new Intent(Audio132218.this, SetRingtoneService.class);

        // The item goes in as an extra, so AudioItem is Parcelable or Serializable, as putExtra
        // requires.
        setRingtoneIntent.putExtra("com.vellerio.minchawiqisarsouar.SetRingtoneService.AUDIO_ITEM", item);
        setRingtoneIntent.putExtra("com.vellerio.minchawiqisarsouar.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        setRingtoneIntent.putExtra("com.vellerio.minchawiqisarsouar.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

        // The outcome arrives as the RINGTONE_SET or ERROR broadcasts that onStart registers for.
        startService(setRingtoneIntent);
    }

    /**
     * From Android 6.0 (API 23) apps need the user's write-settings grant to change system sounds.
     * Earlier versions give it with the manifest permission, so true is returned.
     */
    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(Audio132218.this);
        }
        return true;
    }

    /**
     * Stores the pending sound request and asks the user to grant write-settings in the system
     * screen. onActivityResult then picks the request up.
     */
    private void requestWriteSettings(int code, int trackId) {
        pendingRequestCode = code;
        pendingTrackId = trackId;

        // Any answer other than OK, including cancel, drops the pending request.
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system settings screen for this package. Request code 50 is
                        // the one onActivityResult checks.
                        Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        writeSettingsIntent.setData(Uri.parse("package:com.vellerio.minchawiqisarsouar"));
                        startActivityForResult(writeSettingsIntent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackId = -1;
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingTrackId = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackId = -1;
            }
        });
    }

    /*
     *  Overrides.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio132218_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
        // The parent is reachable only when the activity uses the "material" theme.
        return themeHelper.usesTheme(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * For expandable playlists, a restart refreshes the list according to what the manager last
     * recorded. EXPANDED expands again, and SAVED reloads the file if it is under 24 hours old.
     * Other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.resume();

            // The status is read from the manager's stored state, not from any field of this
            // activity.
            PlaylistStatus result = Audio132218_PlaylistManager.readStatus(this);

            if (result == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (result == PlaylistStatus.SAVED) {
                // 86400000 ms is 24 hours, the same age limit onCreate uses.
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The play mode is refreshed on each start, so preference changes made elsewhere take
        // effect.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Binds only when not bound and no bind is pending. bindPending stays set until onStop.
        if (!serviceBound && !bindPending) {
            bindPending = true;

            // The playback service is bound, not started, so binding alone does not keep it
            // running after unbind.
            Intent serviceIntent = new Intent("com.vellerio.minchawiqisarsouar.audio.action.START", null, this, AudioService.class);

            serviceIntent.putExtra("com.vellerio.minchawiqisarsouar.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so it keeps running after onStop unbinds
        // it.
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.vellerio.minchawiqisarsouar.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The same intent starts and binds the service. The connection callback then loads the
            // cache and runs the preload task.
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when absent. onStop unregisters it and sets
        // the field to null so the next start registers it again.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.vellerio.minchawiqisarsouar.broadcast.STATE_CHANGED");

            filter.addAction("com.vellerio.minchawiqisarsouar.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.vellerio.minchawiqisarsouar.broadcast.POSITION_CHANGED");
            filter.addAction("com.vellerio.minchawiqisarsouar.broadcast.TRACK_CHANGED");
            filter.addAction("com.vellerio.minchawiqisarsouar.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                // localBroadcastManager is assigned in onCreate, which always runs before onStart.
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.vellerio.minchawiqisarsouar.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.vellerio.minchawiqisarsouar.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.vellerio.minchawiqisarsouar.Audio132218.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.vellerio.minchawiqisarsouar.Audio132218.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.vellerio.minchawiqisarsouar.Audio132218.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.vellerio.minchawiqisarsouar.Audio132218.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.vellerio.minchawiqisarsouar.Audio132218.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Shows the idle control bar until the service connects and onServiceConnected redraws it.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves an expandable list on stop, unless the manager is already saving or expanding, so
        // two writes do not race.
        if (playlistExpandable && !Audio132218_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelled before the cache service is unbound, because the task calls into that service.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding sets the flag to false at once, because no disconnect callback follows an
        // explicit unbind.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Also unbinds a bind still in flight, so a connection that arrives later does not go
        // unmatched.
        if (serviceBound || bindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // View caches are dropped so the next start looks them up again.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A pending fetch item is saved so onCreate can tell that an info request was under way.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog view only while it is shown. Otherwise
        // the last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();

                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // Saved so a refresh animation requested before the menu existed survives recreation.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saved on every pause, so restoreListPosition finds the last position when the list is
        // next refreshed.
        saveListPosition();
        retaining = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity is being recreated for a configuration change, and reset in
        // onPause.
        retaining = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means no swatch color, so the control bar keeps its layout background.
        if (color != -1) {
            toolbarColor = color;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        // The text color is passed on even without a swatch, and applyThemeColors treats -1 as
        // "use the theme".
        applyThemeColors(textColor);
    }

    private void applyThemeColors(final int textColor) {
        // With no swatch text color, the primary color comes from the toolbar theme, or keeps its
        // earlier value if the theme cannot be resolved.
        if (textColor == -1) {
            int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

            if (themeId != 0) {
                primaryColor = ThemeUtils.readPrimaryColor(ThemeUtils.getThemeFor(this, themeId));
            }
        }
        else {
            primaryColor = textColor;
        }

        // The secondary color starts as the primary and is then blended by the toolbar theme, so
        // the indicators in their off state look dimmer than the controls.
        secondaryColor = primaryColor;
        int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

        if (themeId != 0) {
            // The secondary color is derived from the final primary color, so it must be computed
            // after the branch above.
            secondaryColor = ThemeUtils.blendColor(ThemeUtils.getThemeFor(this, themeId), primaryColor);
        }

        ImageView playIcon = (ImageView)findViewById(R.id.play);

        if (playIcon != null) {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);

        if (pauseIcon != null) {
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView)findViewById(R.id.track_title);

        if (title != null) {
            title.setTextColor(primaryColor);
        }

        TextView time = (TextView)findViewById(R.id.time_current);

        if (time != null) {
            time.setTextColor(primaryColor);
        }

        ImageView prevIcon = (ImageView)findViewById(R.id.prev);

        if (prevIcon != null) {
            prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView)findViewById(R.id.next);

        if (nextIcon != null) {
            nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)findViewById(R.id.time_total);

        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Pins share to the toolbar with its icon, or removes it entirely when it should not be
        // visible.
        if (shareActionVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for lists that can be refreshed, and a start that waited
        // for the menu is replayed here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // startRefreshAnimation now finds the item and clears the waiting flag.
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Handing off to the base class finishes menu setup with the already-inflated menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);

        if (shuffleMenu != null) {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();

            if (shuffleSubMenu != null) {
                MenuItem subItem = null;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Checks the submenu entry that matches the stored mode, SEQUENTIAL as off and any
                // other mode as on.
                subItem = shuffleSubMenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on));
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);

        if (repeatMenu != null) {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();

            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Defaults to off. Only ONE_TRACK and ALL_TRACKS pick the single or all entries.
                int subItemId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        subItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        subItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem subItem = repeatSubMenu.findItem(subItemId);

                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used by requestWriteSettings.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Once write access is granted, the stored request goes on to requestSetSound,
                // which may still ask for storage permission.
                if (pendingRequestCode != -1 && pendingTrackId != -1) {
                    requestSetSound(pendingRequestCode, pendingTrackId);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackId = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers all three receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        //  Set the toolbar text.
        setToolbarTitle(R.string.Audio132218_activity_title);

        //  Inflate the controller bar.
        ViewStub controlsView = (ViewStub)findViewById(R.id.music_controls);

        // The controls stub is inflated before the buttons are looked up, since the play, pause,
        // prev, next and indicator views come from that layout.
        if (controlsView != null) {
            controlsView.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated root keep the id from its own layout.
            controlsView.setInflatedId(View.NO_ID);
            // If inflation yields nothing, the stub is hidden, and the button lookups below find
            // nothing and are skipped.
            if (controlsView.inflate() == null) {
                controlsView.setVisibility(View.GONE);
            }
        }

        //  Cache the play button.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        //  Cache the pause button.
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }
        ImageButton indicatorRepeat = (ImageButton)findViewById(R.id.indicator_repeat);

        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }
        //  Create the RecyclerView.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // recyclerView is used without a null check here and in several handlers, so the layout
        // must provide R.id.recycler.
        recyclerView.setHasFixedSize(true);

        //  Use a LinearLayoutManager with default vertical orientation.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Fills the -1 default only once. A value already set is kept.
        if (accentColor == -1) {
            accentColor = AppDefaults.getDefaultAccentColor(this);
        }

        // Becomes true when a saved fetch item shows that an info request was in progress.
        boolean trackInfoTaskRunning = false;

        if (savedInstanceState != null) {
            // Restores the dialog state first, so the loading choice below can see whether track
            // info is involved.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo", showingTrackInfo);
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending fetch means the playlist is loaded without an age limit below.
            if (trackInfoItem != null) {
                //  This should prevent the expand/load.
                trackInfoTaskRunning = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved title back at once, before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = getIntent();

        if (startIntent != null) {
            // -1 when the extra is absent. A value of 0 or more is played once the list and the
            // service are both ready.
            autoPlayIndex = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        // First-track auto-play is off for every start through this method.
        autoPlayFirst = false;

        // If the manager is already loading or expanding, as after a rotation, no new request is
        // made and the coming broadcast supplies the list.
        boolean loading = Audio132218_PlaylistManager.isLoadingOrExpanding(this);

        // Chooses between the manager's file load for expandable lists and a synchronous build
        // from the resource arrays.
        if (!loading) {
            //  Load the playlist.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio132218_track_types, R.array.Audio132218_track_files);

            // Expandable lists are read from the saved file with a 24-hour age limit. The limit
            // becomes 0 when the info dialog is shown or a fetch was pending.
            if (playlistExpandable) {
                //  Read a previously saved playlist file with the expansions already applied, if not too old.
                needRefreshAction = true;
                //  Only limit the age if the track info is not being shown or fetched.
                loadPlaylist((!showingTrackInfo && !trackInfoTaskRunning ? 86400000L : 0));
            }
            else {
                //  Create playlist synchronously since we do not need the filesystem to do so.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                // The same playlist URL that expandPlaylist uses.
                expander.playlistUrl = "Audio132218/playlist_0";

                // Non-expandable lists need no file access, so the arrays are turned into items on
                // the UI thread.
                Playlist.PlaylistExpander arrayExpander = expander.expandArrays(this, R.array.Audio132218_track_files, R.array.Audio132218_track_titles, R.array.Audio132218_track_descriptions, R.array.Audio132218_track_types);

                arrayExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                arrayExpander.shuffleMode = getShuffleMode();
                arrayExpander.repeatMode = getRepeatMode();
                arrayExpander.className = getClass().getName();

                // playlist is set before refreshPlaylistAdapter, which hands it to the new
                // adapter.
                playlist = arrayExpander.build();

                //  Create new adapter.
                refreshPlaylistAdapter();
            }
        }
        else {
            // On a fresh start during a manager run, the expandable flag is computed again. After
            // recreation it was restored from the saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio132218_track_types, R.array.Audio132218_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Resumes the refresh animation for an expand that is still running.
            if (Audio132218_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        //  Allow volume controls to work.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad area is filled here and again in onDelayedAdLoad.
        AdLoader.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        // The starting rotation is recorded only when a default display is available.
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Applies theme-based colors at once. onToolbarSwatchReady may recolor later with swatch
        // colors.
        applyThemeColors(-1);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track's row position, as set in onCreateTrackContextMenu. -1 is
        // passed to the base class.
        int trackId = item.getItemId();
        if (trackId != -1) {
            int group = item.getGroupId();

            switch (group) {
                // Group numbers match those set in onCreateTrackContextMenu.
                case 6:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.itemAt(trackId);

                        if (trackItem != null) {
                            // Remembers the item, then showDialog(3) opens the progress dialog,
                            // and onPrepareDialog(3) starts the fetch that finally opens dialog 2.
                            trackInfoItem = trackItem;

                            //  Fetches the info and then shows it.
                            showDialog(3);
                        }
                    }
                    break;

                // Sound groups 1 to 3 pass their group number as the sound code. The
                // write-settings check comes first, and requestSetSound then checks storage
                // permission.
                case 1:
                    if (!ringtoneMenuEnabled) {
                        break;
                    }
                    if (canWriteSettings()) {
                        requestSetSound(1, trackId);
                    }
                    else {
                        requestWriteSettings(1, trackId);
                    }
                    break;

                case 2:
                    if (!notificationMenuEnabled) {
                        break;
                    }
                    if (canWriteSettings()) {
                        requestSetSound(2, trackId);
                    }
                    else {
                        requestWriteSettings(2, trackId);
                    }
                    break;

                case 3:
                    if (!alarmMenuEnabled) {
                        break;
                    }
                    if (canWriteSettings()) {
                        requestSetSound(3, trackId);
                    }
                    else {
                        requestWriteSettings(3, trackId);
                    }
                    break;

                case 4:
                    if (!shareMenuEnabled) {
                        break;
                    }

                    // Shares the describeNowPlaying text for the row. If that text is empty, a
                    // default title is used.
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem playingItem = playlist.itemAt(trackId);

                        if (playingItem != null) {
                            String text = describeNowPlaying(playingItem);

                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppDefaults.getDefaultTitle(this, accentColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);

                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                    break;

                // Download-and-play, for playable non-stream rows. It builds a PendingIntent that
                // starts playback of this row, and the cache service fires it once the download
                // completes.
                case 11:
                    if (playlist != null) {
                        AudioItem clickedItem = playlist.itemAt(trackId);

                        if (clickedItem != null && clickedItem.isPlayable() && !clickedItem.source.isStream()) {
                            // Each PendingIntent gets its own request code. Android treats
                            // PendingIntents that differ only in extras as the same one, and flag
                            // 0 reuses a match with its old extras.
                            int requestCode = RequestCodeGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = clickedItem.title;
                            // The PLAY intent names its target by playlist id and manager prefix,
                            // so the service can find the list even after this activity has gone.
                            Intent playItem = new Intent("com.vellerio.minchawiqisarsouar.audio.action.PLAY", null, this, AudioService.class);

                            playItem.putExtra("com.vellerio.minchawiqisarsouar.extra.TRACK_INDEX", trackId);
                            playItem.putExtra("com.vellerio.minchawiqisarsouar.extra.PLAYER_TYPE", 0);

                            if (currentPlaylist != null) {
                                playItem.putExtra("com.vellerio.minchawiqisarsouar.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            // Sent with the playlist id so the service can tell which manager's
                            // list this is.
                            playItem.putExtra("com.vellerio.minchawiqisarsouar.extra.PLAYLIST_MANAGER_PREFIX", Audio132218_PlaylistManager.getPrefix());

                            if (title != null && !title.isEmpty()) {
                                playItem.putExtra("com.vellerio.minchawiqisarsouar.extra.TITLE", title);
                            }

                            //  Two pending intents get created here.
                            Intent loadPlaylist = Audio132218_PlaylistManager.buildLoadIntent(this, "Audio132218_playlist.json");
                            // A nested PendingIntent lets the service reload the playlist file if
                            // it no longer holds this list when playback begins.
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodeGenerator.next(), loadPlaylist, 0);

                            playItem.putExtra("com.vellerio.minchawiqisarsouar.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                            PendingIntent playItemPendingIntent = PendingIntent.getService(this, requestCode, playItem, 0);

                            if (playItemPendingIntent != null) {
                                // Uses the bound cache service when available. Otherwise a
                                // DOWNLOAD intent carries the same URL and autoplay PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFileWithAutoplay(clickedItem.url, false, true, playItemPendingIntent);
                                }
                                else {
                                    //  Start the intent service to create it.
                                    Intent downloadIntent = new Intent("com.vellerio.minchawiqisarsouar.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                    downloadIntent.putExtra("com.vellerio.minchawiqisarsouar.extra.FROM_URI", clickedItem.url);
                                    downloadIntent.putExtra("com.vellerio.minchawiqisarsouar.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.vellerio.minchawiqisarsouar.extra.AUTOPLAY_INTENT", playItemPendingIntent);

                                    startService(downloadIntent);
                                }

                                getEventAction();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Plain download, with the same checks as above and no autoplay intent.
                case 12:
                    if (playlist != null) {
                        AudioItem clickedItem = playlist.itemAt(trackId);

                        if (clickedItem != null && clickedItem.isPlayable() && !clickedItem.source.isStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(clickedItem.url, false);
                            }
                            else {
                                //  Start the intent service to create it.
                                Intent downloadIntent = new Intent("com.vellerio.minchawiqisarsouar.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.vellerio.minchawiqisarsouar.extra.FROM_URI", clickedItem.url);
                                downloadIntent.putExtra("com.vellerio.minchawiqisarsouar.extra.AUTOPLAY", false);

                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; without it, this choice does nothing.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem clickedItem = playlist.itemAt(trackId);

                        if (clickedItem != null) {
                            audioCacheService.cancelDownload(clickedItem.url);
                        }
                    }
                    break;

                // Stream and play both start the row, as a tap would.
                case 14:
                case 15:
                    playTrack(trackId);
                    getEventAction();
                    getActivityTitleForAnalytics();
                    break;

                // Pause goes to the service only when it holds this list and the row is playable.
                case 16:
                    if (audioService != null) {
                        //  Pause only if this track of this playlist is the one in the service.
                        if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(trackId)) {
                            // The test above does not compare the row with the service's current
                            // track, so any playable row on the active list pauses whatever the
                            // service is playing.
                            audioService.pendingTrackIndex = 0;
                            audioService.setPendingStart(false);
                            Intent serviceIntent = new Intent(audioService.getPauseAction(), null, Audio132218.this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;

                // Stop follows the same rule as pause: same list and a playable row.
                case 17:
                    if (audioService != null) {
                        //  Stop only if this track of this playlist is the one in the service.
                        if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(trackId)) {
                            audioService.pendingTrackIndex = 0;
                            audioService.setPendingStart(false);
                            Intent serviceIntent = new Intent(audioService.getStopAction(), null, Audio132218.this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;

                // Rewind resets the row's saved progress to 0. When the service holds this list,
                // it also seeks the service's current track to 0.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean handled = false;

                        //  Reset the playback position to 0 for the track at this row of the displayed list.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(trackId)) {
                            // seekTo(0) acts on the service's current track, while setProgress
                            // resets the stored progress for this row's URL.
                            audioService.pendingTrackIndex = 0;
                            audioService.setPendingStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.urlAt(trackId), 0);
                            }
                            handled = true;
                        }
                        else if (audioCacheService != null) {
                            // When the service is on another list, only the cached progress for
                            // this row's URL is reset.
                            audioCacheService.setProgress(playlist.urlAt(trackId), 0);
                            handled = true;
                        }

                        //  Only do this if we handled it.
                        if (handled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Removes the row's cached file. Without a bound cache service, a DELETE intent is
                // sent instead.
                case 19:
                    if (playlist != null) {
                        AudioItem clickedItem = playlist.itemAt(trackId);

                        if (clickedItem != null) {
                            // The playlist row itself stays. Only the cache entry for its URL is
                            // deleted.
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(clickedItem.url);
                            }
                            else {
                                //  Start the intent service to delete it.
                                Intent deleteIntent = new Intent("com.vellerio.minchawiqisarsouar.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                                deleteIntent.putExtra("com.vellerio.minchawiqisarsouar.extra.FROM_URI", clickedItem.url);

                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                // Any other group goes to the base class, so its result is returned instead of
                // true.
                default:
                    return super.onContextItemSelected(item);
            }
        }
        else {
            // Items without a track id are left to the base class.
            return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent;

        // A choice that sets handled returns true at once. Anything else also reaches
        // super.onOptionsItemSelected.
        switch (item.getItemId()) {
            case R.id.refresh:
                //  Save where we left off.
                saveListPosition();
                //  Do the refresh.
                expandPlaylist();
                getEventAction();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // This choice always shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The repeat choices act only when a playlist exists. Otherwise they fall through to
            // the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // The shuffle choices do not set handled, so the base class also sees them after the
            // mode is applied.
            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Builds the share text. The service's current track comes first, then the playlist's
            // current item, then the app's default title.
            case R.id.share:
                String shareMessage = "";

                // For the service's track, the title is used unless it is the no_track text, and
                // the URL is added when the item allows it.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();

                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isUrlVisible()) {
                        if (shareMessage.length() > 0) {
                            shareMessage += " ";
                        }

                        shareMessage += currentItem.url;
                    }
                }
                else if (playlist != null && playlist.currentIndex() != -1) {
                    // With no service track, the current item of the local list is described
                    // instead.
                    AudioItem nowPlaying = playlist.currentItem();

                    shareMessage = describeNowPlaying(nowPlaying);
                }

                // Example: a service with no track and a playlist with no current index leave the
                // text empty, so the default app title is shared.
                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to, AppDefaults.getDefaultTitle(this, accentColor));
                }

                intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareMessage);

                startActivity(intent);
                handled = true;
                break;

            // Stop is always reported as handled, even when the service is not bound.
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, Audio132218.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            default:
                break;
        }

        // Returns true if this method handled the item or the base class did.
        if (handled || (!handled && super.onOptionsItemSelected(item))) {
            return true;
        }

        return false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Reloads the ad into the content area when the delayed load fires.
        AdLoader.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {

            // Dialog 2 is the info dialog. Its view is kept in trackInfoView so onPrepareDialog
            // and onSaveInstanceState can reach it.
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);

                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Both OK and cancel clear the flag, so the dialog is not reopened
                            // after recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            // Dialog 3 is the indeterminate progress dialog shown while info is fetched.
            case 3:
                ProgressDialog progress = new ProgressDialog(this);

                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the running fetch. When no task exists, the dialog
                        // closes without further clean-up.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Fills dialog 2 from the stored fields when it is meant to be showing. Each section's
        // heading, divider and text show only for non-empty values.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (titleText != null) {
                    // An empty or null title shows track_has_no_title.
                    String text = (trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                    titleText.setText(text);
                }

                //  Artist
                View artistTitle = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Artist, album, year, shoutcast and description all follow the same
                // visible-or-gone pattern.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistTitle != null) {
                        artistTitle.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistTitle != null) {
                        artistTitle.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                //  Album
                View albumTitle = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumTitle != null) {
                        albumTitle.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumTitle != null) {
                        albumTitle.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                //  Year
                View yearTitle = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearTitle != null) {
                        yearTitle.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearTitle != null) {
                        yearTitle.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                //  Shoutcast
                View shoutcastTitle = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastTitle != null) {
                        shoutcastTitle.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastTitle != null) {
                        shoutcastTitle.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                //  Description
                View descTitle = trackInfoView.findViewById(R.id.description_heading);
                View descLine = trackInfoView.findViewById(R.id.description_line);
                TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);

                // The description section also restores the saved scroll position.
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descTitle != null) {
                        descTitle.setVisibility(View.VISIBLE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.VISIBLE);
                    }
                    if (descText != null) {
                        descText.setText(trackInfoDescription);
                        descText.setVisibility(View.VISIBLE);

                        // The scroll view is looked up only when a description exists.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout, when the content
                            // height is known and scrollTo can reach the saved offset.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descTitle != null) {
                        descTitle.setVisibility(View.GONE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.GONE);
                    }
                    if (descText != null) {
                        descText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Starts the info fetch for the stored item. Without an item, the progress dialog is
            // closed on the next loop.
            if (trackInfoItem != null) {
                final AudioItem item = trackInfoItem;

                // Streams are queried for station info. Other items are read as an asset or a URL.
                if (item.source.isStream()) {
                    // A stream whose URL failed last time is not fetched again. Its dialog opens
                    // at once with only the title.
                    if (isNewHtml(item.url)) {
                        trackInfoItem = item;

                        // Both callbacks end in showTrackInfo. A failure also remembers the URL
                        // and shows empty station info.
                        ShoutcastInfoTask.TrackInfoTaskClient client = new ShoutcastInfoTask.TrackInfoTaskClient() {
                            @Override
                            public void processItem(AudioItem infoItem, ShoutcastInfo info) {
                                showTrackInfo(infoItem, info);
                            }

                            @Override
                            public void reportError(String url) {
                                //  Remember the bad page so it is not fetched again.
                                lastBadHtml = url;
                                showTrackInfo(item, ShoutcastInfo.empty());
                            }
                        };

                        // The task is kept so cancelling the progress dialog or onDestroy can stop
                        // it.
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(client);

                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{ item.url });
                    }
                    else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else {
                    // Non-stream items show only their own title and description. The fetched HTML
                    // is not used in the dialog.
                    trackInfoItem = item;

                    UrlInfoTask.TrackInfoTaskClient client = new UrlInfoTask.TrackInfoTaskClient() {
                        @Override
                        public void processItem(AudioItem infoItem, String html) {
                            showTrackInfo(infoItem, ShoutcastInfo.empty());
                        }

                        // A failure only closes the progress dialog, and no info dialog follows.
                        @Override
                        public void reportError(final String message) {
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    };

                    // Assets are opened from the app package under the playlist folder. Other
                    // items are fetched by URL.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(client);

                        trackInfoTask = assetTask;

                        try {
                            String file = item.url;
                            String folder = playlist.folder;
                            // The asset path is built from the folder and file. Example: folder
                            // "music" and file "a.mp3" give "music/a.mp3", and an empty folder
                            // gives "a.mp3".
                            String assetPath = (folder != null && !"".equals(folder) ? folder + "/" + file : file);

                            // openFd throws IOException when the asset is missing or cannot be
                            // opened as a file descriptor, for example a compressed asset.
                            assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(assetPath) });
                        } catch (IOException e) {
                            // On failure the pending task and item are cleared, and the dialog
                            // opens with the title and description only.
                            e.printStackTrace();

                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        UrlInfoTask urlTask = new UrlInfoTask(client);

                        trackInfoTask = urlTask;
                        urlTask.execute(new String[]{ item.url });
                    }
                }
            }
            else {
                // With no item to fetch, the progress dialog is removed on the next loop, not from
                // inside this callback.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Returns true for any URL that differs from the last failed one, and false for null.
     */
    private boolean isNewHtml(String url) {
        //  A URL that last returned a bad page is skipped until a different URL is requested.
        if (url != null) {
            // With no failure recorded, lastBadHtml is null and every non-null URL counts as new.
            return !url.equals(lastBadHtml);
        }

        // A null URL counts as not new, so a stream without a URL skips the fetch.
        return false;
    }

    @Override
    public void onDestroy() {
        //  Stop it.
        if (trackInfoTask != null) {
            // The fetch is cancelled first, so its callback does not post dialog work for a
            // destroyed activity.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        //  Clear reference so we don't leak.
        audioService = null;

        // The service reference is dropped before super.onDestroy.
        super.onDestroy();
    }

    /**
     * Maps request codes 1, 2 and 3 to the ringtone, notification and alarm types, matching
     * requestSetSound. After the activity is recreated, pendingTrackId is -1 and that index is what
     * gets passed on.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Stays -1 when the result is empty or denied, and then no sound is set.
        int trackType = -1;

        switch (requestCode) {
            case 1:
                //  If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    trackType = RingtoneManager.TYPE_RINGTONE;
                }
                break;

            case 2:
                //  If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    trackType = RingtoneManager.TYPE_NOTIFICATION;
                }
                break;

            case 3:
                //  If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    trackType = RingtoneManager.TYPE_ALARM;
                }
                break;

            // Unknown request codes go to the base class, but the pending request below is cleared
            // for them as well.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Uses the track id stored by requestSetSound, since the permission result does not carry
        // it.
        if (trackType != -1) {
            setRingtoneOrSound(pendingTrackId, trackType);
        }

        //  Clear the current request.
        pendingRequestCode = -1;
        // Cleared after every result, so a later permission result cannot reuse this track.
        pendingTrackId = -1;
    }
}
