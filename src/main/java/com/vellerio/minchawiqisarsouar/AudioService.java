/*
 * A started and bound service that plays one playlist with a single MediaPlayer. Commands arrive
 * as start intents for play, pause, stop, next and previous. A play for a list it does not hold is
 * parked until a screen loads that list and the static onPlaylistLoaded hands it over. playTrack
 * releases the old player, chooses the asset, cached file or url, and prepares asynchronously;
 * onPrepared starts playback and onCompletion advances. Every state change goes through setState,
 * which broadcasts it locally, drives the once-a-second position broadcasts and notifies the
 * listener registered for the current track.
 */
package com.vellerio.minchawiqisarsouar;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of the playlist it holds with a MediaPlayer, and tells the screens what it does
 * through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayback, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION = "com.vellerio.minchawiqisarsouar.audio.action.";
    private static final String BROADCAST = "com.vellerio.minchawiqisarsouar.broadcast.";
    private static final String EXTRA = "com.vellerio.minchawiqisarsouar.extra.";

    /** The cache file the screens share, which holds the downloaded tracks. */
    private static final String SHARED_CACHE_FILENAME = "audio_cache.dat";

    /** The running service, which the playlist managers hand reloaded lists to. */
    private static AudioService instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Broadcasts the position and url, then reposts itself every second while Playing and stops by
     * itself once the state changes. setState removes any pending run first, so only one chain is
     * ever queued.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing) {
                Intent intent = broadcast("POSITION_CHANGED");
                intent.putExtra(EXTRA + "SEEK_POSITION", getPosition());
                intent.putExtra(EXTRA + "FILE", currentItem != null ? currentItem.url : null);
                send(intent);
                handler.postDelayed(this, 1000);
            }
        }
    };

    public PlaybackState state = PlaybackState.Stopped;
    /**
     * Where a parked play starts once its list arrives; a pendingSeek of -1 means from the start.
     */
    public int pendingTrackIndex;
    public int playerType;
    /**
     * Stays -1 until a track has been chosen.
     */
    public int currentPlaylistIndex = -1;
    private Playlist playlist;
    private boolean pendingStart;
    private String pendingPlaylistId;
    private int pendingSeek = -1;
    private boolean autoPlay = true;
    private MediaPlayer player;
    private AudioItem currentItem = AudioItem.empty();
    /**
     * Position to seek to once the track is prepared; only values above 0 are used.
     */
    private int seekOnPrepared = -1;
    /**
     * True when the track plays from the device: an asset, a local path or a downloaded cache
     * file.
     */
    private boolean local;
    private AudioItem listenerTrack;
    private MediaPlayback.Listener listener;

    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    private static void handOver(final Playlist newPlaylist) {
        if (newPlaylist == null) {
            return;
        }
        // Managers may call from any thread. Posting to the main looper runs adoptPlaylist with
        // the service's other callbacks. The list is dropped if no service instance exists when
        // the post runs.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (instance != null) {
                    instance.adoptPlaylist(newPlaylist);
                }
            }
        });
    }

    /** Takes a new copy of the list it holds, or of the list a pending start waits for. */
    private void adoptPlaylist(Playlist newPlaylist) {
        // A new list is taken when nothing is held, when it is a new copy of the held list, or
        // when it is the list a parked play awaits; any other list is ignored.
        boolean pendingList = pendingStart && newPlaylist.id != null && newPlaylist.id.equals(pendingPlaylistId);
        if (playlist != null && !playlist.isSamePlaylist(newPlaylist) && !pendingList) {
            return;
        }
        // For a reloaded copy, the current track keeps playing and the index follows its url: a
        // track at index 2 that sits at index 4 in the new copy makes currentPlaylistIndex 4. A
        // url missing from the new list leaves the indexes unchanged.
        if (currentItem != null && !pendingList) {
            int index = newPlaylist.indexOfUrl(currentItem.url);
            if (index != -1) {
                newPlaylist.setCurrentIndex(index);
                currentPlaylistIndex = index;
            }
        }
        newPlaylist.playerState = state;
        playlist = newPlaylist;
        // The parked play starts only after the list is installed, because playTrack reads the
        // track from playlist.
        if (pendingList) {
            pendingStart = false;
            playTrack(pendingTrackIndex, pendingSeek);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        stop();
        // Cleared only if it still points to this service, so a newer instance stays registered
        // for hand-overs.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no action and does nothing. START_NOT_STICKY keeps the system from
        // recreating the service after it is killed.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            play(intent);
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            if (playlist != null) {
                // The playlist chooses the index for a manual skip, and an index it rejects stops
                // playback in playTrack.
                playTrack(playlist.next(Playlist.AdvanceMode.MANUAL), -1);
            }
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null) {
                playTrack(playlist.previous(), -1);
            }
        }
        return START_NOT_STICKY;
    }

    private void play(Intent intent) {
        // Keeps the previous player type when the intent carries none.
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        int seek = intent.getIntExtra(EXTRA + "SEEK_TO", -1);
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // Another screen's list: it is loaded first, and onPlaylistLoaded starts the track.
            pendingTrackIndex = intent.getIntExtra(EXTRA + "TRACK_INDEX", 0);
            pendingSeek = seek;
            pendingPlaylistId = playlistId;
            setPendingStart(true);
            // The screen's pending intent loads the list. If that intent was cancelled the play
            // fails, and with no intent the play stays parked.
            PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            try {
                if (load != null) {
                    load.send();
                }
            } catch (PendingIntent.CanceledException e) {
                fail();
            }
            return;
        }
        if (playlist == null) {
            return;
        }
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist.currentIndex());
        // Resuming the paused track reuses the prepared player and seeks only for a non-negative
        // SEEK_TO. Any other case prepares the track afresh, even the one already playing.
        if (state == PlaybackState.Paused && index == currentPlaylistIndex && player != null) {
            if (seek >= 0) {
                player.seekTo(seek);
            }
            requestFocus();
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        playTrack(index, seek);
    }

    private void playTrack(int index, int seek) {
        // The old player is released first, so at most one MediaPlayer exists.
        releasePlayer();
        if (playlist == null || !playlist.isValidIndex(index)) {
            setState(PlaybackState.Stopped);
            return;
        }
        playlist.setCurrentIndex(index);
        currentPlaylistIndex = index;
        currentItem = playlist.itemAt(index);
        seekOnPrepared = seek;

        // Screens hear of the new track before it is prepared, so they can update while it loads.
        Intent trackChanged = broadcast("TRACK_CHANGED");
        trackChanged.putExtra(EXTRA + "TRACK_INDEX", index);
        send(trackChanged);
        Intent nowPlaying = broadcast("NOW_PLAYING_TEXT_CHANGED");
        nowPlaying.putExtra(EXTRA + "NOW_PLAYING_TEXT", getTrackTitle());
        send(nowPlaying);

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            local = currentItem.isLocal();
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // An asset path is relative to the playlist's folder when it has one: folder
                // "audio" with url "a.mp3" opens "audio/a.mp3".
                String path = folder != null && folder.length() > 0 ? folder + "/" + currentItem.url : currentItem.url;
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                // The player needs the descriptor only during setDataSource, so it is closed right
                // after.
                descriptor.close();
            } else {
                AudioCacheMap cache = AudioCacheService.getCacheMap(SHARED_CACHE_FILENAME);
                // The downloaded copy from the shared cache is used only when that cache is
                // registered, the record is marked downloaded and its file exists. Otherwise the
                // url is played, and for a local path that url is itself a device file.
                String cached = cache != null && cache.isCached(currentItem.url) ? cache.getPath(currentItem.url) : "";
                local |= new File(cached).exists();
                player.setDataSource(local && cached.length() > 0 ? cached : currentItem.url);
            }
            setState(PlaybackState.Preparing);
            // Playback begins in onPrepared, or ends in onError if preparing fails.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A failure in opening the asset, setting the source or starting preparation ends in
            // fail, which stops playback and broadcasts an error naming the track.
            fail();
        }
    }

    private void fail() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        Intent error = broadcast("ERROR");
        error.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_playing_track, getTrackTitle()));
        send(error);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // A seek of 0 or -1 both mean from the start, so no seek is made.
        if (seekOnPrepared > 0) {
            mediaPlayer.seekTo(seekOnPrepared);
        }
        // Focus is requested before every start. The result is not checked, so playback starts
        // even if focus is refused.
        requestFocus();
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // With autoplay off, no playlist, or no automatic next index (-1), playback stops.
        int next = autoPlay && playlist != null ? playlist.next(Playlist.AdvanceMode.AUTOMATIC) : -1;
        if (next == -1) {
            stop();
        } else {
            playTrack(next, -1);
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion and advance.
        return true;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Loss of focus pauses playback, but regaining focus does not resume it. The listener
        // hears every change, but only while it is registered for the current track.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            pause();
        }
        if (listener != null && AudioItem.sameItem(listenerTrack, currentItem)) {
            listener.onAudioFocusChange(getTrackTitle(), focusChange);
        }
    }

    private void requestFocus() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing && player != null) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.abandonAudioFocus(this);
        }
        // Only a real change to Stopped is broadcast, so repeated stops send nothing.
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        // The state is set before positionUpdater runs, so entering Playing sends the first
        // position at once.
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        // Every screen gets the state name, player type and current item, whereas the listener
        // hears only about the track it registered for.
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        intent.putExtra(EXTRA + "CURRENT_ITEM", currentItem);
        send(intent);
        handler.removeCallbacks(positionUpdater);
        if (newState == PlaybackState.Playing) {
            positionUpdater.run();
        }
        if (listener != null && AudioItem.sameItem(listenerTrack, currentItem)) {
            listener.onPlaybackEvent(new PlaybackEvent(newState, getPosition()));
        }
    }

    private static Intent broadcast(String name) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void setPlaybackListener(AudioItem track, MediaPlayback.Listener listener) {
        this.listenerTrack = track;
        this.listener = listener;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public PlaybackState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    public void setPendingStart(boolean pendingStart) {
        this.pendingStart = pendingStart;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public int getPlayerType() {
        return playerType;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /** A prepared track, playing or paused. */
    public boolean isReady() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public boolean hasTrack() {
        // Any state but Stopped counts as having a track, so isLocal and isStreaming are both
        // false once stopped.
        return currentItem != null && state != PlaybackState.Stopped;
    }

    /** The track plays from a file on this device. */
    public boolean isLocal() {
        return hasTrack() && local;
    }

    /** The track plays from its remote address. */
    public boolean isStreaming() {
        return hasTrack() && !local;
    }

    public int getDuration() {
        // Returns -1 while stopped or preparing, when the player cannot report a value.
        return isReady() && player != null ? player.getDuration() : -1;
    }

    public int getPosition() {
        return isReady() && player != null ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (isReady() && player != null) {
            player.seekTo(position);
        }
    }

    public String getTrackTitle() {
        if (currentItem == null) {
            return "";
        }
        // Falls back to the url when the title is null or empty.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.url;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, repeat is OFF and shuffle is SEQUENTIAL.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
