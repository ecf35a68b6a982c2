/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stop, rewind,
 * seek, stream, download, cancel or delete it. On start the activity loads the track chosen by
 * saved state or the launching intent, binds the playback service and the audio cache service, and
 * registers three local broadcast receivers; on stop it asks the cache to save, unbinds both
 * services and unregisters the receivers. User actions go out as service calls when a service is
 * bound, or as started-service intents when it is not. Results come back as broadcasts, which the
 * receivers filter by the episode's URL before they update the status line, seek bar, download bar
 * and menus. The fields trackIndex and playlist decide what counts as this episode, and most
 * checks compare them with the playback service's playlist and current index.
 */
package com.vellerio.minchawiqisarsouar;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Detail screen for a single episode; it plays nothing itself, but mirrors and drives the bound
 * playback and cache services.
 */
public class Podcast20906_Episode extends AndromoActivity {
	/**
	 * Ids of context menu entries; onCreateContextMenu adds them and onContextItemSelected
	 * dispatches on them, so each value must stay distinct within this menu.
	 */
	private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_STREAM = 14;
	private static final int CONTEXT_MENU_PLAY = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_REWIND = 18;
	private static final int CONTEXT_MENU_DELETE_DOWNLOAD = 19;

	/**
	 * Position of the parent list activity in the parent class array; -1 until onCreate finds it.
	 */
	int parentIndex = -1;
	/**
	 * Index into playlist of the shown episode, or -1 while none is shown. loadTrack sets it only
	 * after it finds an item, and onSaveInstanceState keeps it under the key Track.
	 */
	private int trackIndex = -1;
	/**
	 * Off by default, which makes onCreateOptionsMenu remove the share entry.
	 */
	private boolean shareEnabled = false;

	/**
	 * Bound playback service; it is null before onServiceConnected and after onStop or a
	 * disconnect, so each use checks it first.
	 */
	private AudioService audioService;
	private boolean audioServiceBound;
	/**
	 * Set once bindService has been called and before onServiceConnected runs, so onStart does not
	 * bind twice and onStop still unbinds.
	 */
	private boolean audioBindPending;
	/**
	 * Playlist this screen shows; it may be swapped for the service's own instance when both
	 * describe the same playlist, so indices and state are shared.
	 */
	private Playlist playlist;

	private AudioCacheService cacheService;
	private boolean cacheServiceBound;
	private boolean cacheBindPending;

	/**
	 * The default is replaced in onStart by the stored preference; the play button and the Play
	 * context entry use it.
	 */
	private PlayMode playMode = PlayMode.STREAM;

	/**
	 * Runs the delayed status restore after a deletion broadcast.
	 */
	private final Handler handler = new Handler();
	/**
	 * Colour applied to control icons and texts; applyTintColor replaces it.
	 */
	private int tintColor = 0xDFFFFFFF;
	private int toolbarColor;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Kept from onCreateOptionsMenu so their visibility can change later without inflating the
	 * menu again; null until the menu is created.
	 */
	private MenuItem gotoCurrentItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * Views are found by id on first use and cached; onStop clears statusText and seekBar so they
	 * are looked up again.
	 */
	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;

	// toggled by the blink runnable to flash the current time while paused
	private boolean blinkVisible;

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	private ImageButton playButton;
	private ImageButton pauseButton;
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Static, so the switch is shared by every instance; when false, the download menu entries
	 * stay hidden.
	 */
	private static boolean downloadsEnabled = true;

	private TextView statusText;

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * An argb of -1 means no swatch colour, so the control strip and header keep their background.
	 * The tint is still applied from textColor, and a textColor of -1 makes applyTintColor fall
	 * back to the toolbar theme's colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int argb, int textColor) {
		if(argb != -1) {
			toolbarColor = argb;
			final LinearLayout root = (LinearLayout)findViewById(R.id.music_controls);
			if(root != null)
				root.setBackgroundColor(toolbarColor);

			final LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
			if(episodeHeader != null)
				episodeHeader.setBackgroundColor(toolbarColor);
		}
		applyTintColor(textColor);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast20906_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Parent navigation is offered only when the theme checker reports the material theme.
	 */
	@Override
	protected boolean isParentReachable() {
		return activityHelper.usesTheme(this, "material");

	}

	@Override
	protected boolean isToolbarEnabled() { return true; }

	/**
	 * Shows the episode at the given index and syncs the controls with the services. Nothing
	 * changes if playlist is null or has no item there, so trackIndex keeps its old value.
	 * trackIndex is set first because the status, cache and menu helpers below read it through
	 * getCurrentFile.
	 */
	private void loadTrack(int trackIndex) {
		if(playlist != null) {
			final AudioItem track = playlist.itemAt(trackIndex);
			if(track != null) {
				this.trackIndex = trackIndex;

				String title = track.title;
				String description = track.description;

			// Stays empty when the item has no publication date, which hides the date row.
			String dateString = "";

				String isoDate = track.pubDate;
				// A parsable date is shown relative to now at minute resolution, with abbreviated
				// units and month; an unparsable one is shown as the raw string.
				if((isoDate != null) && (isoDate.length() > 0)) {
					final Date date = DateParser.parse(isoDate);
					final Date now = new Date();
					if(date != null)
						dateString = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					else
						dateString = isoDate;
				}

				final TextView titleText = (TextView)findViewById(R.id.title_text);
				if(titleText != null)
					titleText.setText(title);

				final TextView trackText = (TextView)findViewById(R.id.track_text);
				// For trackIndex 0 in a playlist of 12, the string gets the arguments 1 and 12;
				// the row is hidden when no index is set.
				if((this.trackIndex != -1) && (playlist != null)) {
					String trackNum = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
					if(trackText != null) {
						trackText.setText(trackNum);
						trackText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(trackText != null)
						trackText.setVisibility(View.GONE);
				}

				final TextView dateText = (TextView)findViewById(R.id.date_text);
				if((dateString != null) && (dateString.length() > 0)) {
					if(dateText != null) {
						dateText.setText(dateString);
						dateText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(dateText != null)
						dateText.setVisibility(View.GONE);
				}

				final TextView descriptionText = (TextView)findViewById(R.id.description_text);
				// A null description shows the no_description string instead.
				if(descriptionText != null)
					descriptionText.setText(description != null ? description : getString(R.string.no_description));

				final TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
				final View artistLine = findViewById(R.id.artist_line);
				final TextView artistText = (TextView)findViewById(R.id.artist_text);
				// the episode screen has no artist, so this section is always hidden
				final String artist = "";
				if((artist != null) && (artist.length() > 0)) {
					if(artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if(artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if(artistText != null) {
						artistText.setText(artist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if(artistLine != null)
						artistLine.setVisibility(View.GONE);
					if(artistText != null)
						artistText.setVisibility(View.GONE);
				}

				// The episode URL is the key for every cache lookup, saved position and broadcast
				// match.
				final String cacheUri = track.url;
				updateStatus(cacheUri);
				final CacheItem.CacheItemState state = getCacheState(cacheUri);
				// A running download keeps its progress bar; in any other state the bar is hidden,
				// so a bar left from a previous episode does not linger.
				if(state != CacheItem.CacheItemState.DOWNLOADING)
					hideDownloadProgress();
				// Shows the position saved in the cache, if any, before the playback service
				// reports a live one.
				restoreProgress(cacheUri);

				final int duration = track.durationSeconds;
				// Feed durations are in seconds and the seek bar works in milliseconds, so 95
				// seconds gives a max of 95000. A duration of 0 or less leaves the old total and
				// max in place; updateSeekBar later takes the max from the player when it has this
				// track loaded.
				if(duration > 0) {
					final String totalText = TimeFormatter.formatDuration(duration);
					setTotalTime(totalText);
					if(getSeekBar() != null)
						seekBar.setMax(duration * 1000);
				}

				// Menus and playback state depend on the new trackIndex, so they are refreshed
				// last.
				updateGotoItem();
				updateMenuItems();

				syncPlaybackState();
			}
		}
	}

	/**
	 * Fills the same ad container that onCreate fills.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdLoader.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}


	/**
	 * Builds the controls and finds the parent index; the services are not touched here, because
	 * onStart binds them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The receivers for service broadcasts are registered through this manager in onStart.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast20906_activity_title);

		// The control strip is inflated from a stub with the episode controls layout; if inflation
		// yields nothing, the stub is hidden.
		final ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
		if(controls != null) {
			controls.setLayoutResource(R.layout.episode_controls);
			// NO_ID lets the inflated root keep the id given in its own layout.
			controls.setInflatedId(View.NO_ID);
			if(controls.inflate() == null)
			controls.setVisibility(View.GONE);
		}

		// Both buttons open the context menu on long press and take single clicks through the
		// shared listeners; updatePlayPauseButtons later shows only one of them.
		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if(buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if(buttonsView != null)
			registerForContextMenu(buttonsView);

		// Searches the parent class array for the podcast list activity by building each full
		// class name from the package name. The labelled break leaves both loops at the first
		// match, so the first equal entry gives the index.
		if(parentIndex == -1) {
			int parentClassArrays[] = { R.array.activity_000_classes };
loop:
			for(int i = 0, j = parentClassArrays.length; i < j; i++) {
				String classNames[] = getResources().getStringArray(parentClassArrays[i]);
				final String prefix = getPackageName() + ".";
				for(int k = 0, l = classNames.length; k < l; k++) {
					final String activityName = prefix + classNames[k];
					if("com.vellerio.minchawiqisarsouar.Podcast20906".equals(activityName)) {
						parentIndex = k;
						break loop;
					}
				}
			}
		}

		// Restores the index written by onSaveInstanceState; loading waits for a playlist, which
		// onStart supplies and then loads this index.
		if(savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if((playlist != null) && (trackIndex != -1))
			loadTrack(trackIndex);
		}

		if((playlist != null) && (trackIndex == -1)) {
			Intent intent = getIntent();
			if(intent != null) {
				int position = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast20906_PlaylistManager.getCurrentPlaylist();
				loadTrack(position);
			}
		}

		AdLoader.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Hardware volume keys then change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 asks for the toolbar theme colour until a swatch arrives.
		applyTintColor(-1);

	}

	/**
	 * Reuses this instance for a new episode request. The manager's current playlist replaces the
	 * held one when present, and a missing TRACK_INDEX or one of -1 keeps the shown episode.
	 */
	@Override
	public void onNewIntent(final Intent intent) {
		if(intent != null) {
			// Stored so that a later onStart reading getIntent sees the new extras.
			setIntent(intent);

			final Playlist pl = Podcast20906_PlaylistManager.getCurrentPlaylist();
			if(pl != null)
				playlist = pl;

			int position = intent.getIntExtra("TRACK_INDEX", -1);
			if(position != -1)
				loadTrack(position);
		}
	}

	/**
	 * Looks the seek bar up once and caches it; returns null when the layout has none.
	 */
	private SeekBar getSeekBar() {
		if(seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		return(seekBar);
	}

	/**
	 * Polls the player once a second while it plays, and moves the bar only when the service holds
	 * this playlist with the shown track as its index. Re-posting stops as soon as the player is
	 * paused or stopped, so updateSeekBar or a Playing broadcast has to start it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override public void run() {
			if((seekBar != null) && (audioService != null) && (audioService.isPlaying() || audioService.isPaused())) {
				final boolean isThisPlaylist = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
				final boolean isThisFile = isThisPlaylist && (audioService.currentPlaylistIndex == trackIndex);
				if(isThisFile) {
					int position = audioService.getPosition();
					// Positions of 0 or less, such as before the player reports one, show 0:00.
					if(position > 0) {
						seekBar.setProgress(position);
						final String currentTime = TimeFormatter.format(position);
						setCurrentTime(currentTime);
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}

				if(audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * Refreshes the seek bar from the best source: the live player when it has this track loaded
	 * and ready, else the position saved in the cache for the episode URL, else zero. It also
	 * installs the drag listener and sets the play and pause buttons, and does nothing until
	 * audioService is bound.
	 */
	private void updateSeekBar() {
		// Looked up again on each call because onStop clears the cached reference.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if((seekBar != null) && (audioService != null)) {
			final boolean isThisPlaylist = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
			final boolean isThisFile = isThisPlaylist && (audioService.currentPlaylistIndex == trackIndex);
			if(audioService.isReady() && isThisFile) {
				// The player's own duration replaces the feed-based max that loadTrack set.
				seekBar.setMax(audioService.getDuration());

				int position = audioService.getPosition();
				if(position > 0) {
					seekBar.setProgress(position);
					final String currentTime = TimeFormatter.format(position);
					setCurrentTime(currentTime);
				}
				else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				final int totalDuration = audioService.getDuration();
				setTotalTime(totalDuration > 0 ? TimeFormatter.format(totalDuration) : "0:00");

				// Starts the once-a-second updater only while the player is playing.
				if(audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
			else {
				// Not loaded in the player: the position saved in the cache is shown so play can
				// resume from it; without a cache service or a track the bar goes back to 0.
				AudioItem track = playlist != null ? playlist.itemAt(trackIndex) : null;
				if((cacheService != null) && (track != null)) {
					final String fromUri = track.url;
					int position = cacheService.getProgress(fromUri);
					if(position > 0) {
						seekBar.setProgress(position);
						final String currentTime = TimeFormatter.format(position);
						setCurrentTime(currentTime);
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				else
					seekBar.setProgress(0);
			}

			// A user drag seeks the player only when it holds this track, but the time text and
			// the saved cache position change either way, so a later play starts from the dragged
			// point through getSeekProgress. Changes made by code arrive with fromUser false and
			// are ignored, which keeps setProgress calls from feeding back into seeks.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if(fromUser) {
						if(audioService != null) {
							final boolean thisPlaylist = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
							final boolean thisFile = thisPlaylist && (audioService.currentPlaylistIndex == trackIndex);
							if(thisFile)
								audioService.seekTo(progress);

							final String currentTime = TimeFormatter.format(progress);
							setCurrentTime(currentTime);
							if(cacheService != null) {
								final String cacheUri = getCurrentFile();
								cacheService.setProgress(cacheUri, progress);
							}
						}
					}
				}

				@Override public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			// Pause is shown only when the player is playing this exact track; another track
			// playing leaves the play button visible.
			final boolean isPlaying = audioService.isPlaying() && isThisFile;
			updatePlayPauseButtons(isPlaying);
		}
	}

	/**
	 * Shows the go-to-current entry when the player holds this screen's playlist but the shown
	 * episode is not its current item; the menu is invalidated only when visibility changes, so an
	 * unchanged state costs no rebuild.
	 */
	private void updateGotoItem() {
		if(gotoCurrentItem != null) {
			final boolean visible = gotoCurrentItem.isVisible();
			final boolean show = ((audioService != null) && (trackIndex != -1) && isPlaylistActive() && !isCurrentTrack());
			if(visible != show) {
				gotoCurrentItem.setVisible(show);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Shows exactly one of play and pause and points the surrounding buttons area at the matching
	 * listener, so a tap anywhere on it acts like the visible button.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if(buttonsView == null)
			buttonsView = findViewById(R.id.buttons);

		if(buttonsView != null)
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);

		if(playButton != null) {
			playButton.setVisibility(!isPlaying ? View.VISIBLE : View.GONE);
		}

		if(pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	private View buttonsView;


	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver cacheServiceReceiver;

	/**
	 * Static and shared by all instances; isParentReachable uses it for its theme test.
	 */
	private static AndromoActivity.ThemeChecker activityHelper = new AndromoActivity.ThemeChecker();

	/**
	 * Mirrors playback broadcasts from the audio service: player state, position, track changes
	 * and errors. One service serves every playlist, so each branch first checks that the
	 * broadcast concerns the shown episode.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if("com.vellerio.minchawiqisarsouar.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent.getStringExtra("com.vellerio.minchawiqisarsouar.extra.STATE");
				final int remotePlayerType = intent.getIntExtra("com.vellerio.minchawiqisarsouar.extra.PLAYER_TYPE", 0);
				final AudioItem remoteCurrentTrack = intent.getParcelableExtra("com.vellerio.minchawiqisarsouar.extra.CURRENT_ITEM");
				// The state is applied only when the sender reports player type 2, this screen's
				// playlist points at the shown track and the broadcast's item matches that
				// playlist's current item. Any other state broadcast means another episode is
				// active, so this screen shows a reset, not-playing look.
				if(((remotePlayerType == 2) && (playlist != null)) && (remoteCurrentTrack != null) && (playlist.currentIndex() == trackIndex) && remoteCurrentTrack.isSameAs(playlist.currentItem())) {
					// Enum valueOf throws for a null or unknown state name.
					final AudioService.PlaybackState audioState = AudioService.PlaybackState.valueOf(state);

					updatePlayPauseButtons(audioState == AudioService.PlaybackState.Playing);

					boolean update = true;
					// Playing restarts the seek bar updater; the status prefers the cache state,
					// so a downloaded episode reads as downloaded rather than playing.
					if(audioState == AudioService.PlaybackState.Playing) {
						updateSeekBar();
						startBlinking();
						setStatusText(resolveCacheState(getCurrentFile(), CacheItem.CacheItemState.PLAYING));
					}
					else if(audioState == AudioService.PlaybackState.Paused) {
						stopBlinking();
						setStatusText(CacheItem.CacheItemState.PAUSED);
					}
					else if(audioState == AudioService.PlaybackState.Stopped) {
						resetProgress();
						startBlinking();
						setStatusText(resolveCacheState(getCurrentFile(), CacheItem.CacheItemState.STOPPED));
					}
					else if(audioState == AudioService.PlaybackState.Preparing) {
						startBlinking();
						if(playlist != null) {
							final AudioItem track = playlist.itemAt(trackIndex);
							if(track != null) {
								final String cacheUri = track.url;
								if(track.isDownloadable() && ((cacheService == null) || !cacheService.hasCacheEntry(cacheUri)))
									setStatusMessage(getString(R.string.buffering));
							}
						}
						// Preparing skips the go-to refresh below.
						update = false;
					}
					// The second check narrows the flag further, so only Playing refreshes the
					// go-to entry.
					if(update && (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing))
						updateGotoItem();
				}
				else {
					resetProgress();
					updatePlayPauseButtons(false);
					startBlinking();
				}
			}
			else if("com.vellerio.minchawiqisarsouar.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			}
			else if("com.vellerio.minchawiqisarsouar.broadcast.POSITION_CHANGED".equals(action)) {
				// Only positions for the shown episode's URL count; they also go into the cache so
				// the position survives leaving the screen.
				final String fromUri = intent.getStringExtra("com.vellerio.minchawiqisarsouar.extra.FILE");

				final boolean isThisFile = isCurrentFile(fromUri);
				if(isThisFile) {
					final int position = intent.getIntExtra("com.vellerio.minchawiqisarsouar.extra.SEEK_POSITION", 0);

					if(getSeekBar() != null) {
						seekBar.setProgress(position);
						final String currentTime = TimeFormatter.format(position);
						setCurrentTime(currentTime);
					}

					if(cacheService != null)
						cacheService.setProgress(fromUri, position);
				}
			}
			else if("com.vellerio.minchawiqisarsouar.broadcast.TRACK_CHANGED".equals(action)) {
				// Reloads only when the index differs from the shown one.
				final int newIndex = intent.getIntExtra("com.vellerio.minchawiqisarsouar.extra.TRACK_INDEX", -1);
				if(newIndex != trackIndex)
					loadTrack(newIndex);
			}
			else if("com.vellerio.minchawiqisarsouar.broadcast.ERROR".equals(action)) {
				// Errors are shown only while the service is bound.
				if(audioService != null) {
					setStatusText(CacheItem.CacheItemState.ERROR);
				}
			}
		}
	}

	/**
	 * Tracks byte-level download progress for the shown episode, plus its cancel and error events;
	 * broadcasts for other URLs are ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.vellerio.minchawiqisarsouar.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String fromUri = intent.getStringExtra("com.vellerio.minchawiqisarsouar.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFile())) {
						final long current = intent.getLongExtra("com.vellerio.minchawiqisarsouar.extra.PROGRESS_BYTES", 0);
						final long max = intent.getLongExtra("com.vellerio.minchawiqisarsouar.extra.TOTAL_BYTES", 0);
						// With a known size the status shows both counts and the bar runs in
						// kilobytes: 512 of 2048 kilobytes draws a quarter-full bar, and the bar
						// hides once current reaches max. An unknown size, which arrives as 0,
						// shows only the count so far.
						if (max > 0) {
							final String message = TimeFormatter.formatProgress(context, current, max, context.getString(R.string.downloading_x_of_y_bytesize));
							setStatusMessage(message);

							int currentKilobytes = TimeFormatter.toKilobytes(current);
							int maxKilobytes = TimeFormatter.toKilobytes(max);
							if (downloadProgress == null)
								downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
							if (downloadProgress != null) {
								downloadProgress.setMax(maxKilobytes);
								downloadProgress.setProgress(currentKilobytes);
								downloadProgress.setVisibility(currentKilobytes < maxKilobytes ? View.VISIBLE : View.GONE);
							}
						} else {
							final String message = TimeFormatter.formatBytesProgress(context, current, context.getString(R.string.downloading_x_bytesize));
							setStatusMessage(message);
						}

						// A download in progress can change which menu entries apply.
						updateMenuItems();
					}
				}
			} else if ("com.vellerio.minchawiqisarsouar.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.vellerio.minchawiqisarsouar.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFile())) {
						setStatusText(CacheItem.CacheItemState.CANCELLED);
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			} else if ("com.vellerio.minchawiqisarsouar.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("com.vellerio.minchawiqisarsouar.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFile())) {
						// A supplied message is shown inside the error_message string; otherwise
						// the generic error state text is used.
						final String message = intent.getStringExtra("com.vellerio.minchawiqisarsouar.extra.ERROR_MESSAGE");
						if ((message != null) && (message.length() > 0))
							setStatusMessage(context.getString(R.string.error_message, message));
						else
							setStatusText(CacheItem.CacheItemState.ERROR);

						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Reacts to cache service events for the shown episode: a cache file loading, a download
	 * starting or finishing, deletion, cancel, error and state changes. Most branches end in
	 * updateMenuItems because the cache state decides which download entries are visible.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if("com.vellerio.minchawiqisarsouar.AudioCache.broadcast.LOADED".equals(action)) {
				final String cacheFilename = intent.getStringExtra("com.vellerio.minchawiqisarsouar.extra.FILENAME");
				// Only the shared cache and this podcast's cache file, the two selected in onStart
				// and cacheConnection, affect this screen.
				if((cacheFilename != null) && (cacheFilename.equals("audio_cache.dat") || cacheFilename.equals("Podcast20906_cache.dat")))
					updateMenuItems();
			}
			else if("com.vellerio.minchawiqisarsouar.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				final String fromUri = intent.getStringExtra("com.vellerio.minchawiqisarsouar.extra.FROM_URI");
				if((fromUri != null) && (fromUri.length() > 0)) {
					if(fromUri.equals(getCurrentFile())) {
						updateMenuItems();
					}
				}
			}
			else if("com.vellerio.minchawiqisarsouar.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.vellerio.minchawiqisarsouar.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				final String fromUri = intent.getStringExtra("com.vellerio.minchawiqisarsouar.extra.FROM_URI");
				if((fromUri != null) && (fromUri.length() > 0)) {
					if(fromUri.equals(getCurrentFile())) {
						hideDownloadProgress();
						updateMenuItems();
						setStatusText(CacheItem.CacheItemState.DOWNLOADED);

						// Stores DOWNLOADED together with the player's current position when the
						// player is bound, so the saved position is kept with the new state; with
						// no player the position is -1 and only the state is stored.
						if((fromUri != null) && (cacheService != null) && (playlist != null)) {
							int position = audioService != null ? audioService.getPosition() : -1;
							if(position != -1)
								cacheService.setItemProgressAndState(fromUri, position, CacheItem.CacheItemState.DOWNLOADED);
							else
								cacheService.setItemState(fromUri, CacheItem.CacheItemState.DOWNLOADED);
						}
					}
				}
			}
			else if("com.vellerio.minchawiqisarsouar.AudioCache.broadcast.DELETED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.vellerio.minchawiqisarsouar.extra.FROM_URI");
				if((fromUri != null) && (fromUri.length() > 0)) {
					if(fromUri.equals(getCurrentFile())) {
						// The deleted message stays for 4.5 seconds, then gives way to the
						// player's state if it is playing or paused, else to the cache state of
						// the shown episode.
						setStatusMessage(context.getString(R.string.status_deleted));
						if(handler != null)
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if(audioService != null) {
										if(audioService.isPlaying())
											setStatusText(CacheItem.CacheItemState.PLAYING);
										else if(audioService.isPaused())
											setStatusText(CacheItem.CacheItemState.PAUSED);
										else if(cacheService != null)
											setStatusText(cacheService.getItemState(getCurrentFile()));
									}
									else if(cacheService != null)
										setStatusText(cacheService.getItemState(getCurrentFile()));

									updateMenuItems();
								}
							}, 4500);
						Toast.makeText(Podcast20906_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			}
			else if("com.vellerio.minchawiqisarsouar.AudioCache.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.vellerio.minchawiqisarsouar.extra.FROM_URI");
				if((fromUri != null) && (fromUri.length() > 0)) {
					if(fromUri.equals(getCurrentFile())) {
						setStatusText(CacheItem.CacheItemState.CANCELLED);
						updateMenuItems();
					}
				}
			}
			else if("com.vellerio.minchawiqisarsouar.AudioCache.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("com.vellerio.minchawiqisarsouar.extra.FROM_URI");
				if((fromUri != null) && (fromUri.length() > 0)) {
					if(fromUri.equals(getCurrentFile())) {
						final String message = intent.getStringExtra("com.vellerio.minchawiqisarsouar.extra.ERROR_MESSAGE");
						if((message != null) && (message.length() > 0))
							setStatusMessage(context.getString(R.string.error_message, message));
						else
							setStatusText(CacheItem.CacheItemState.ERROR);

						updateMenuItems();
					}
				}
			}
			else if("com.vellerio.minchawiqisarsouar.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				final String cacheUri = intent.getStringExtra("com.vellerio.minchawiqisarsouar.extra.FILE");
				if((cacheUri != null) && (cacheUri.length() > 0)) {
					if(cacheUri.equals(getCurrentFile())) {
						final String status = intent.getStringExtra("com.vellerio.minchawiqisarsouar.extra.STATUS");
						if(status != null) {
							// valueOf throws if the status is not a CacheItem.CacheItemState name.
							final CacheItem.CacheItemState state = CacheItem.CacheItemState.valueOf(status);
							setStatusText(state);

							updateMenuItems();
						}
					}
				}
			}
		}
	}

	/**
	 * The shown index is the only state saved; onStart fetches the playlist again from the
	 * manager.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Loads the episode, reads the play mode preference, binds both services and registers the
	 * receivers; onStop undoes each step. The receiver fields double as registered flags, so a
	 * second onStart without onStop does not register twice.
	 */
	@Override
	public void onStart() {
		super.onStart();

		if(playlist == null)
			playlist = Podcast20906_PlaylistManager.getCurrentPlaylist();

		if(playlist != null) {
			// A saved or earlier index wins over the intent's TRACK_INDEX.
			int position = -1;
			if(trackIndex != -1)
				position = trackIndex;
			else {
				Intent intent = getIntent();
				if(intent != null)
					position = intent.getIntExtra("TRACK_INDEX", -1);
			}

			if(position != -1)
				loadTrack(position);
		}

		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// Binds once until onStop; the pending flag covers the gap before onServiceConnected.
		if(!audioServiceBound && !audioBindPending) {
			audioBindPending = true;
			Intent intent = new Intent("com.vellerio.minchawiqisarsouar.audio.action.START", null, getApplicationContext(), AudioService.class);
			// The same player type 2 is set on the service in playWithMode and checked in incoming
			// state broadcasts.
			intent.putExtra("com.vellerio.minchawiqisarsouar.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if(!cacheServiceBound && !cacheBindPending) {
			cacheBindPending = true;
			Intent intent = new Intent("com.vellerio.minchawiqisarsouar.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// Started as well as bound, so the cache service keeps running after onStop unbinds
			// it.
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if(cacheServiceBound && (cacheService != null)) {
			cacheService.selectCache("audio_cache.dat");
			cacheService.mergeCacheFile("Podcast20906_cache.dat");
		}

		if(audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.vellerio.minchawiqisarsouar.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.vellerio.minchawiqisarsouar.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.vellerio.minchawiqisarsouar.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.vellerio.minchawiqisarsouar.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.vellerio.minchawiqisarsouar.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

		if(fileDownloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.vellerio.minchawiqisarsouar.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.vellerio.minchawiqisarsouar.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.vellerio.minchawiqisarsouar.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.vellerio.minchawiqisarsouar.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if(fileDownloaderReceiver != null)
				broadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
		}

		if(cacheServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.vellerio.minchawiqisarsouar.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.vellerio.minchawiqisarsouar.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.vellerio.minchawiqisarsouar.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.vellerio.minchawiqisarsouar.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.vellerio.minchawiqisarsouar.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.vellerio.minchawiqisarsouar.AudioCache.broadcast.ERROR");
			intentFilter.addAction("com.vellerio.minchawiqisarsouar.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.vellerio.minchawiqisarsouar.AudioCache.broadcast.DOWNLOADING");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheServiceReceiver = new AudioCacheServiceReceiver();
			if(cacheServiceReceiver != null)
				broadcastManager.registerReceiver(cacheServiceReceiver, intentFilter);
		}

		// Refreshes the bar from a player that is already bound; a first bind calls this again
		// from onServiceConnected.
		updateSeekBar();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Saves the cache while cacheService is still referenced, then releases both services and
	 * every receiver; the clears at the end force fresh view lookups on the next start.
	 */
	@Override
	public void onStop() {
		super.onStop();

		AudioCacheService.requestSave(this, cacheService);

		// Unbinding also covers the pending case, matching a bindService call made in onStart or
		// startAudioService before the connection arrived.
		if(audioServiceBound || audioBindPending) {
			unbindService(audioConnection);
			audioServiceBound = false;
			audioBindPending = false;
			audioService = null;
		}

		if(cacheServiceBound || cacheBindPending) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheBindPending = false;
			cacheService = null;
		}

		if(audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if(fileDownloaderReceiver != null) {
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if(cacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}

		statusText = null;
		seekBar = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Skips an id already present, so no entry appears twice.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int titleResId) {
		if(menu.findItem(itemId) == null)
			menu.add(0, itemId, 0, titleResId);
	}

	/**
	 * Builds the long-press menu for the play, pause and buttons views from the current cache and
	 * player state; with no cache service or playlist only the header is set.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);

		if(menu == null)
			return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if(cacheService != null && playlist != null) {
			final AudioItem track = playlist.itemAt(trackIndex);
			// Branch for a downloadable episode not yet in the cache: it offers download, cancel
			// and stream, plus pause and stop when the player is on this track.
			if(track != null && track.isDownloadable() && !cacheService.hasCacheEntry(getCurrentFile())) {
				if(downloadsEnabled && canDownload(getCurrentFile())) {
					addMenuItem(menu, CONTEXT_MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, CONTEXT_MENU_DOWNLOAD, R.string.audio_context_menu_download);
				}

				if(isQueuedOrDownloading(getCurrentFile()))
					addMenuItem(menu, CONTEXT_MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);

				if(canStream(getCurrentFile()))
					addMenuItem(menu, CONTEXT_MENU_STREAM, R.string.audio_context_menu_stream);

				if(isPlayingCurrentTrack() && audioService.isPlaying())
					addMenuItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
				if(isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
					addMenuItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
			}
			else if(audioService == null)
			{
				if(!(isPlayingCurrentTrack() && audioService.isPlaying()))
					addMenuItem(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
			}
			else {
				if(!(isPlayingCurrentTrack() && audioService.isPlaying()))
					addMenuItem(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
				if(isPlayingCurrentTrack() && audioService.isPlaying())
					addMenuItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
				if(isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
					addMenuItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
			}

			// Rewind appears whenever the bar is past zero; its handler then checks that the
			// player holds this playlist.
			if(seekBar != null && seekBar.getProgress() > 0)
				addMenuItem(menu, CONTEXT_MENU_REWIND, R.string.audio_context_menu_rewind);

			// Delete is offered whenever the cache has an entry for this URL.
			if(cacheService.hasCacheEntry(getCurrentFile()))
				addMenuItem(menu, CONTEXT_MENU_DELETE_DOWNLOAD, R.string.audio_context_menu_delete);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem itemId) {
		switch(itemId.getItemId()) {
			case CONTEXT_MENU_PLAY:
				playWithMode(playMode);
				getActivityTitleForAnalytics();
				return true;

			case CONTEXT_MENU_STREAM:
				playWithMode(PlayMode.STREAM);
				getActivityTitleForAnalytics();
				return true;

			case CONTEXT_MENU_PAUSE:
				if(isPlayingCurrentTrack())
					pausePlayback();
				return true;

			// Stop is sent only when the player holds this playlist, so another podcast's playback
			// is left running.
			case CONTEXT_MENU_STOP:
				if(!isPlaylistActive())
					return true;
				Intent stopIntent = new Intent("com.vellerio.minchawiqisarsouar.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(stopIntent);
				return true;

			// Seeks the player to 0 and clears the saved position of the playlist's current item;
			// the bar on screen is reset only when the player is on the shown episode.
			case CONTEXT_MENU_REWIND:
				if(!isPlaylistActive())
					return true;
				audioService.seekTo(0);
				if((cacheService != null) && (playlist != null)) {
					AudioItem track = playlist.currentItem();
					if(track != null)
						cacheService.setProgress(track.url, 0);
				}
				if((getSeekBar() != null) && isPlayingCurrentTrack()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
						return true;

			// A fresh request code keeps this PendingIntent distinct from ones built earlier,
			// since PendingIntents with equal request code and intent are treated as the same.
			// Without a bound cache service the request goes out as a started intent carrying the
			// URL, the autoplay flag and the PendingIntent.
			case CONTEXT_MENU_DOWNLOAD_AND_PLAY: {
				AudioItem track = playlist != null ? playlist.itemAt(trackIndex) : null;
				if(track != null) {
					final int requestCode = RequestCodeGenerator.next();
					PendingIntent autoplayIntent = Podcast20906.buildAutoplayIntent(this, playlist, trackIndex, track.title, requestCode);

					if(cacheService != null)
						cacheService.downloadFileWithAutoplay(getCurrentFile(), false, true, autoplayIntent);
					else {
						Intent downloadIntent = new Intent("com.vellerio.minchawiqisarsouar.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.vellerio.minchawiqisarsouar.extra.FROM_URI", getCurrentFile());
						downloadIntent.putExtra("com.vellerio.minchawiqisarsouar.extra.AUTOPLAY", true);
						downloadIntent.putExtra("com.vellerio.minchawiqisarsouar.extra.AUTOPLAY_INTENT", autoplayIntent);
						startService(downloadIntent);
					}
					getActivityTitleForAnalytics();
				}
				return true;
			}

			// Uses the cache call when bound; otherwise the request reaches the service by
			// starting it with the URL as an extra.
			case CONTEXT_MENU_DOWNLOAD:
				if(cacheService != null)
					cacheService.downloadFile(getCurrentFile(), false);
				else {
					Intent downloadIntent = new Intent("com.vellerio.minchawiqisarsouar.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.vellerio.minchawiqisarsouar.extra.FROM_URI", getCurrentFile());
					downloadIntent.putExtra("com.vellerio.minchawiqisarsouar.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				return true;

			// Cancel needs the bound service; with none it does nothing.
			case CONTEXT_MENU_CANCEL_DOWNLOAD:
				if(cacheService != null)
					cacheService.cancelDownload(getCurrentFile());
				return true;

			case CONTEXT_MENU_DELETE_DOWNLOAD:
				if(cacheService != null)
					cacheService.deleteItem(getCurrentFile());
				else {
					Intent deleteIntent = new Intent("com.vellerio.minchawiqisarsouar.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.vellerio.minchawiqisarsouar.extra.FROM_URI", getCurrentFile());
					startService(deleteIntent);
				}
				return true;
		}

		return super.onContextItemSelected(itemId);
	}

	/**
	 * Keeps references to the entries whose visibility changes at run time; share is removed
	 * unless shareEnabled is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if(shareEnabled) {
			MenuItem sharePlaylistItem = menu.findItem(R.id.share);
			if(sharePlaylistItem != null) {
				sharePlaylistItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(sharePlaylistItem != null) {
					sharePlaylistItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					sharePlaylistItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Recomputes the go-to and download entries each time the menu is shown. Download needs a
	 * downloadable, uncached episode that canDownload allows, cancel needs a queued or running
	 * download, and delete needs a cache entry; with downloads disabled or no cache service or
	 * playlist, all three are hidden.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if(gotoCurrentItem != null) {
			if((playlist != null) && (audioService != null)) {
				final boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				final int currentIndex = playlist.currentIndex();
				gotoCurrentItem.setVisible(isCurrentPlaylist && (currentIndex != -1) && (currentIndex != trackIndex));
			}
			else
				gotoCurrentItem.setVisible(false);
		}

		if(downloadsEnabled && (cacheService != null) && playlist != null) {
			final String currentFile = getCurrentFile();
			final AudioItem track = playlist.itemAt(trackIndex);
			final boolean isDownloadable = (track != null) && track.isDownloadable() && !cacheService.hasCacheEntry(currentFile);

			if(downloadItem != null)
				downloadItem.setVisible(isDownloadable && canDownload(currentFile));
			if(cancelDownloadItem != null)
				cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(currentFile));
			if(deleteItem != null)
				deleteItem.setVisible((track != null) && track.isDownloadable() && cacheService.hasCacheEntry(getCurrentFile()));
		}
		else {
			if(downloadItem != null)
				downloadItem.setVisible(false);
			if(cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			if(deleteItem != null)
				deleteItem.setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final Intent intent;

		switch(item.getItemId()) {
			case R.id.preferences:
				intent = new Intent(Podcast20906_Episode.this, PodcastPreferences.class);
				startActivity(intent);
				return true;

			// Jumps to the playlist's current item, or says by toast why it cannot: there is no
			// playlist, or it has no current item.
			case R.id.goto_current_track: {
				String message = getString(R.string.error_no_playlist);
				if(playlist != null) {
					int index = playlist.currentIndex();
					if(index != -1) {
						loadTrack(index);
						return true;
					}
					else
						message = getString(R.string.no_current_track);
				}
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				return true;
			}

			case R.id.rewind:
				if(!isPlaylistActive())
					return true;
				// Same steps as the Rewind context entry: seek to 0, clear the current item's
				// saved position, and reset the bar only when the player is on the shown episode.
				audioService.seekTo(0);
				if((cacheService != null) && (playlist != null)) {
					AudioItem track = playlist.currentItem();
					if(track != null)
						cacheService.setProgress(track.url, 0);
				}
				if((getSeekBar() != null) && isPlayingCurrentTrack()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				return true;

			// Builds text of the form title (artist, album, date) followed by the URL, leaving out
			// missing parts; for title T, album B and a parsable date the text is T (B, date) and
			// the URL, wrapped in the listening_to string. Without a playlist the activity title
			// is shared instead.
			case R.id.share: {
				String shareText = "";
				String title = getTitle().toString();
				if(playlist != null) {
					final AudioItem selectedItem = playlist.itemAt(trackIndex);
					if(selectedItem != null) {
						String selectedTitle = selectedItem.title;
						final String selectedArtist = selectedItem.artist;
						final String selectedAlbum = selectedItem.album;
						final String selectedDate = selectedItem.pubDate;

						boolean hasArtist = (selectedArtist != null) && (selectedArtist.length() > 0);
						boolean hasAlbum = (selectedAlbum != null) && (selectedAlbum.length() > 0);
						boolean hasDate = (selectedDate != null) && (selectedDate.length() > 0);

						if(hasArtist || hasAlbum || hasDate) {
							String ws = selectedTitle + " (";
							if(hasArtist) {
								ws += selectedArtist;
								if(hasAlbum)
									ws += ", " + selectedAlbum;
								if(hasDate) {
									Date date = DateParser.parse(selectedDate);
									if(date != null)
										ws += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							else if(hasAlbum) {
								ws += selectedAlbum;
								if(hasDate) {
									Date date = DateParser.parse(selectedDate);
									if(date != null)
										ws += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							else if(hasDate) {
								Date date = DateParser.parse(selectedDate);
								if(date != null)
									ws += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
							ws += ")";

							selectedTitle = ws;
						}
						shareText = selectedTitle + " ";
						shareText += selectedItem.url;
					}
					title = shareText;
				}

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
				startActivity(intent);
				return true;
			}

			case R.id.download:
				if(cacheService != null)
					cacheService.downloadFile(getCurrentFile(), false);
				else {
					Intent downloadIntent = new Intent("com.vellerio.minchawiqisarsouar.AudioCache.action.DOWNLOAD", null,  getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.vellerio.minchawiqisarsouar.extra.FROM_URI", getCurrentFile());
					downloadIntent.putExtra("com.vellerio.minchawiqisarsouar.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				return true;

			case R.id.cancel_download:
				if(cacheService != null)
					cacheService.cancelDownload(getCurrentFile());
				return true;

			case R.id.delete:
				if(cacheService != null)
					cacheService.deleteItem(getCurrentFile());
				else {
					Intent deleteIntent = new Intent("com.vellerio.minchawiqisarsouar.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.vellerio.minchawiqisarsouar.extra.FROM_URI", getCurrentFile());
					startService(deleteIntent);
				}
				return true;

			// Like the Stop context entry, this acts only when the player holds this playlist.
			case R.id.stop: {
				if(!isPlaylistActive())
					return true;
				Intent stopIntent = new Intent("com.vellerio.minchawiqisarsouar.audio.action.STOP", null,  getApplicationContext(), AudioService.class);
				startService(stopIntent);
				return true;
			}
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	private void setTotalTime(String str) {
		if(totalTimeText == null)
			totalTimeText = (TextView)findViewById(R.id.time_total);
		if(totalTimeText != null)
			totalTimeText.setText(str);
	}

	/**
	 * The stopped and ready states clear the line; any other state shows its own description.
	 */
	private void setStatusText(CacheItem.CacheItemState status) {
		if(statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);

		if(statusText != null) {
			if((status == CacheItem.CacheItemState.STOPPED) || (status == CacheItem.CacheItemState.READY))
				statusText.setText("");
			else
				statusText.setText(status.describe(this));
		}
	}

	/**
	 * Used for free text such as buffering, byte counts and error messages, which have no matching
	 * state.
	 */
	private void setStatusMessage(String str) {
		if(statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
		if(statusText != null)
			statusText.setText(str);
	}

	private void hideDownloadProgress() {
		if(downloadProgress == null)
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		if(downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}

	/**
	 * Used when the player is stopped or busy with another episode.
	 */
	private void resetProgress() {
		if(seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null)
			seekBar.setProgress(0);

		setCurrentTime("0:00");
	}

	/**
	 * Brings the download, cancel and delete entries in line with the cache state, and invalidates
	 * the menu only when one of them changed. It does nothing to entries that onCreateOptionsMenu
	 * has not stored yet.
	 */
	private void updateMenuItems() {
		boolean invalidate = false;
		if((cacheService != null) && (playlist != null)) {
			final String currentFile = getCurrentFile();
			final AudioItem track = playlist.itemAt(trackIndex);
			final boolean isDownloadable = ((track != null) && track.isDownloadable() && !cacheService.hasCacheEntry(currentFile));

			if(downloadItem != null) {
				final boolean visible = downloadItem.isVisible();
				final boolean show = isDownloadable && canDownload(currentFile);
				if(visible != show) {
					downloadItem.setVisible(show);
					invalidate = true;
				}
			}
			if(cancelDownloadItem != null) {
				final boolean visible = cancelDownloadItem.isVisible();
				final boolean show = isDownloadable && isDownloading(currentFile);
				if(visible != show) {
					cancelDownloadItem.setVisible(show);
					invalidate = true;
				}
			}
			if(deleteItem != null) {
				final boolean visible = deleteItem.isVisible();
				final boolean show = (track != null) && track.isDownloadable() && cacheService.hasCacheEntry(getCurrentFile());
				if(visible != show) {
					deleteItem.setVisible(show);
					invalidate = true;
				}
			}
		}
		else {
			if(downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				invalidate = true;
			}
			if(cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				invalidate = true;
			}
			if(deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				invalidate = true;
			}
		}

		if(invalidate)
			supportInvalidateOptionsMenu();
	}


	/**
	 * An argb of -1 means the primary colour of the toolbar theme; if the theme attribute is
	 * missing, the previous tint stays. SRC_IN paints the icons' opaque pixels in the tint and
	 * keeps their shape.
	 */
	private void applyTintColor(int argb) {
		if(argb == -1) {
			final int colorToolbarThemeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if(colorToolbarThemeResId != 0) {
				argb = ThemeUtils.readPrimaryColor(ThemeUtils.getThemeFor(this, colorToolbarThemeResId));
				tintColor = argb;
			}
		}
		else
			tintColor = argb;

		ImageView controlButton = (ImageView)findViewById(R.id.play);
		if(controlButton != null)
			controlButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		controlButton = (ImageView)findViewById(R.id.pause);
		if(controlButton != null)
			controlButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		TextView controlText = (TextView)findViewById(R.id.time_current);
		if(controlText != null)
			controlText.setTextColor(tintColor);
		controlText = (TextView)findViewById(R.id.status_text);
		if(controlText != null)
			controlText.setTextColor(tintColor);
		controlText = (TextView)findViewById(R.id.time_total);
		if(controlText != null)
			controlText.setTextColor(tintColor);
		controlText = (TextView)findViewById(R.id.track_text);
		if(controlText != null)
			controlText.setTextColor(tintColor);
		controlText = (TextView)findViewById(R.id.date_text);
		if(controlText != null)
			controlText.setTextColor(tintColor);
	}

	/**
	 * True when the playlist's own current index is the shown one, without asking the player.
	 */
	private boolean isCurrentTrack() {
		return(playlist != null) && (playlist.currentIndex() == trackIndex);
	}

	/**
	 * Null or empty URIs never match, which also keeps the empty string from getCurrentFile from
	 * matching anything.
	 */
	private boolean isCurrentFile(String cacheUri) {
		return ((cacheUri != null) && (cacheUri.length() > 0) && cacheUri.equals(getCurrentFile()));
	}

	/**
	 * True when the bound player holds this screen's playlist.
	 */
	private boolean isPlaylistActive() {
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Adds the check that the player's index is the shown track.
	 */
	private boolean isPlayingCurrentTrack() {
		return isPlaylistActive() && (audioService.currentPlaylistIndex == trackIndex);
	}

	/**
	 * Download is refused while queued, downloading, downloaded or playing, and whenever the cache
	 * service is unbound.
	 */
	private boolean canDownload(String fromUri) {
		if(cacheService == null)
			return(false);

		final CacheItem.CacheItemState state = cacheService.getItemState(fromUri);
		return((state != CacheItem.CacheItemState.QUEUED) && (state != CacheItem.CacheItemState.DOWNLOADING) && (state != CacheItem.CacheItemState.DOWNLOADED) && (state != CacheItem.CacheItemState.PLAYING));
	}

	/**
	 * Stream is refused while streaming, downloading, downloaded, playing or paused, and whenever
	 * the cache service is unbound.
	 */
	private boolean canStream(String fromUri) {
		if(cacheService == null)
			return(false);

		final CacheItem.CacheItemState state = cacheService.getItemState(fromUri);
		return((state != CacheItem.CacheItemState.STREAMING) && (state != CacheItem.CacheItemState.DOWNLOADING) && (state != CacheItem.CacheItemState.DOWNLOADED) && (state != CacheItem.CacheItemState.PLAYING) && (state != CacheItem.CacheItemState.PAUSED));
	}

	/**
	 * Drives the cancel entries in the context and options menus.
	 */
	private boolean isQueuedOrDownloading(String fromUri) {
		if(cacheService == null)
			return(false);

		final CacheItem.CacheItemState state = cacheService.getItemState(fromUri);
		return((state == CacheItem.CacheItemState.QUEUED) || (state == CacheItem.CacheItemState.DOWNLOADING));
	}

	private boolean isDownloading(String fromUri) {
		if(cacheService == null)
			return(false);

		final CacheItem.CacheItemState state = cacheService.getItemState(fromUri);
		return(state == CacheItem.CacheItemState.DOWNLOADING);
	}

	private void updateStatus(String fromUri) {
		if(cacheService != null)
			setStatusText(cacheService.getItemState(fromUri));
	}

	/**
	 * Applies the player's current state to this screen the way a state broadcast does, but
	 * without checking which track the player holds; loadTrack runs it last.
	 */
	private void syncPlaybackState() {
		if(audioService != null) {
			updatePlayPauseButtons(audioService.isPlaying());

			AudioService.PlaybackState state = audioService.getState();
			if(state == AudioService.PlaybackState.Playing) {
				updateSeekBar();
				startBlinking();
				setStatusText(resolveCacheState(getCurrentFile(), CacheItem.CacheItemState.PLAYING));
			} else if(state == AudioService.PlaybackState.Paused) {
				stopBlinking();
				setStatusText(CacheItem.CacheItemState.PAUSED);
			} else if(state == AudioService.PlaybackState.Stopped) {
				resetProgress();
				startBlinking();
				setStatusText(resolveCacheState(getCurrentFile(), CacheItem.CacheItemState.STOPPED));
			} else if(state == AudioService.PlaybackState.Preparing) {
				startBlinking();
				if(playlist != null) {
					AudioItem track = playlist.itemAt(trackIndex);
					if(track != null) {
						String cacheUri = track.url;
						if(track.isDownloadable() && ((cacheService == null) || !cacheService.hasCacheEntry(cacheUri)))
							setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}
	}

	/**
	 * NONE from the cache, or an unbound cache, gives the fallback: a downloaded episode that is
	 * playing reports DOWNLOADED, while one never cached reports PLAYING.
	 */
	private CacheItem.CacheItemState resolveCacheState(String fromUri, CacheItem.CacheItemState fallback) {
		CacheItem.CacheItemState state = cacheService != null ? cacheService.getItemState(fromUri) : CacheItem.CacheItemState.NONE;
		return (state != CacheItem.CacheItemState.NONE) ? state : fallback;
	}

	/**
	 * Saved positions of 0 or less leave the bar as it is.
	 */
	private void restoreProgress(String fromUri) {
		if(cacheService != null) {
			int position = cacheService.getProgress(fromUri);
			if(position > 0) {
				if(getSeekBar() != null) {
					seekBar.setProgress(position);
					final String currentTime = TimeFormatter.format(position);
					setCurrentTime(currentTime);
				}
			}
		}
	}

	private CacheItem.CacheItemState getCacheState(String fromUri) {
		return(cacheService != null) ? cacheService.getItemState(fromUri) : CacheItem.CacheItemState.NONE;
	}

	/**
	 * Returns the empty string when nothing is shown; the broadcast handlers compare incoming URLs
	 * against this value.
	 */
	private String getCurrentFile() {
		if(playlist != null) {
			AudioItem track = playlist.itemAt(trackIndex);
			if(track != null)
				return track.url;
		}
		return "";
	}

	/**
	 * Starts the shown episode and picks how. A cached episode plays from the cache; an uncached
	 * one streams in STREAM mode and is downloaded in any other mode; local or direct-play tracks
	 * go straight to the player. Each play passes the seek bar position as SEEK_TO and saves it to
	 * the cache, so playback starts where the bar stands.
	 */
	private void playWithMode(PlayMode mode) {
		// An invalid index does nothing.
		if((playlist != null) && playlist.isValidIndex(trackIndex)) {
			if(audioService != null) {
				// Hands this playlist to the player before the PLAY intent is sent, so TRACK_INDEX
				// refers to it.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setAutoPlay(true);
			}
			// Playing again: the PAUSED mark that pausePlayback left no longer holds.
			if((cacheService != null) && (cacheService.getItemState(getCurrentFile()) == CacheItem.CacheItemState.PAUSED))
				cacheService.setItemState(getCurrentFile(), CacheItem.CacheItemState.NONE);
			final AudioItem track = playlist.itemAt(trackIndex);
			if(track != null) {
				if(!track.isLocal() && !track.isDirectPlay()) {
					if(!track.isLive() && track.isDownloadable()) {
						if(cacheService != null) {
							if(cacheService.hasCacheEntry(track.url)) {
								Intent playIntent = new Intent("com.vellerio.minchawiqisarsouar.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								playIntent.putExtra("com.vellerio.minchawiqisarsouar.extra.TRACK_INDEX", trackIndex);
								playIntent.putExtra("com.vellerio.minchawiqisarsouar.extra.PLAYER_TYPE", 2);

								int position = getSeekProgress();
								playIntent.putExtra("com.vellerio.minchawiqisarsouar.extra.SEEK_TO", position);

								final String fromUri = track.url;
								cacheService.setProgress(fromUri, position);

								CacheItem.CacheItemState state = (audioService != null) && isCurrentFile(audioService.getCurrentItem().url) && audioService.isLocal() ? CacheItem.CacheItemState.STREAMING : CacheItem.CacheItemState.PLAYING;
								setStatusText(state);

								startAudioService(playIntent);
							}
							else if(mode == PlayMode.STREAM) {
								Intent playIntent = new Intent("com.vellerio.minchawiqisarsouar.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								playIntent.putExtra("com.vellerio.minchawiqisarsouar.extra.TRACK_INDEX", trackIndex);
								playIntent.putExtra("com.vellerio.minchawiqisarsouar.extra.PLAYER_TYPE", 2);

								int position = getSeekProgress();
								playIntent.putExtra("com.vellerio.minchawiqisarsouar.extra.SEEK_TO", position);

								final String fromUri = track.url;
								cacheService.setProgress(fromUri, position);

								CacheItem.CacheItemState state = (audioService != null) && isCurrentFile(audioService.getCurrentItem().url) && audioService.isStreaming() ? CacheItem.CacheItemState.PLAYING : CacheItem.CacheItemState.STREAMING;
								setStatusText(state);

								startAudioService(playIntent);
							}
							else if(canDownload(track.url)) {

								final String fromUri = track.url;
								if((fromUri != null) && (fromUri.length() > 0)) {
									// Downloading needs external storage; a download that fails to
									// start is reported by toast.
									if(NetworkChecker.isExternalStorageAvailable()) {
										cacheService.setProgress(track.url, getSeekProgress());
										if(!cacheService.downloadFile(fromUri, true))
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									}
									else
										Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
							}
						}
						else
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Intent playIntent = new Intent("com.vellerio.minchawiqisarsouar.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					playIntent.putExtra("com.vellerio.minchawiqisarsouar.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.vellerio.minchawiqisarsouar.extra.PLAYER_TYPE", 2);

					int position = getSeekProgress();
					playIntent.putExtra("com.vellerio.minchawiqisarsouar.extra.SEEK_TO", position);

					final String fromUri = track.url;
					if(cacheService != null)
						cacheService.setProgress(fromUri, position);

					setStatusText(CacheItem.CacheItemState.PLAYING);

					startAudioService(playIntent);
				}
			}
		}
	}

	/**
	 * 0 when the layout has no seek bar.
	 */
	private int getSeekProgress() {
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}

	final class PlayClickListener implements View.OnClickListener {
		@Override public void onClick(View view) {
			playWithMode(playMode);
			getActivityTitleForAnalytics();
		}
	}

	final class PauseClickListener implements View.OnClickListener {
		@Override public void onClick(View view) {
			pausePlayback();
		}
	}

	/**
	 * Pauses only when the player is on the shown episode. The PAUSED mark goes into the cache
	 * before the PAUSE intent, so status reads see it; playWithMode clears it again.
	 */
	private void pausePlayback() {
		if(!((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentPlaylistIndex == trackIndex)))
			return;

		if(cacheService != null) {
			final String fromUri = getCurrentFile();
			cacheService.setItemState(fromUri, CacheItem.CacheItemState.PAUSED);
		}

		startService(new Intent("com.vellerio.minchawiqisarsouar.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
	}

	/**
	 * Needs currentTimeText, which setCurrentTime finds on its first run; until then no blinking
	 * starts.
	 */
	private void startBlinking() {
		if(blinkHelper != null && (currentTimeText != null)) {
			blinkHelper.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	private void stopBlinking() {
		if(blinkHelper != null)
			blinkHelper.stop();
	}

	/**
	 * Each run flips the current time between visible and invisible; BlinkHelper decides the
	 * timing.
	 */
	private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {

		@Override public void run() {
			if(currentTimeText != null) {
				currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private void setCurrentTime(String timeString) {
		if(currentTimeText == null)
			currentTimeText = (TextView)findViewById(R.id.time_current);
		if(currentTimeText != null)
			currentTimeText.setText(timeString);
	}

	/**
	 * On connect, reconciles playlists. With a playlist of its own, the screen adopts the
	 * service's instance when both are the same playlist, and otherwise replaces the service's
	 * playlist only when it is not preparing, playing or paused. Without a playlist it takes the
	 * service's one when the player type is 2 and that playlist names this class, then loads its
	 * current item.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName classname, IBinder rawBinder) {
			ServiceBinder binder = (ServiceBinder)rawBinder;
			audioService = (AudioService)binder.serviceReference.get();
			// The binder holds a reference that may already be cleared; the connection is then not
			// marked bound.
			if(audioService == null)
				return;

			audioServiceBound = true;
			updateSeekBar();

			if(playlist != null) {
				Playlist remotePlaylist = audioService.getPlaylist();
				if((remotePlaylist != null) && (remotePlaylist.size() != 0)) {
					if(playlist.isSamePlaylist(remotePlaylist))
						playlist = remotePlaylist;
					else {
						AudioService.PlaybackState state = remotePlaylist.playerState;
						if((state != AudioService.PlaybackState.Preparing) && (state != AudioService.PlaybackState.Playing) && (state != AudioService.PlaybackState.Paused)) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				supportInvalidateOptionsMenu();

				// A paused player on the shown track stops the blinking.
				if((audioService != null) && (playlist.currentIndex() == trackIndex) && (audioService.state == AudioService.PlaybackState.Paused)) {
					final AudioItem currentTrack = playlist.currentItem();
					if((currentTrack != null) && currentTrack.isSameAs(audioService.getCurrentItem()))
						stopBlinking();
				}
				return;
			}

			final Playlist remotePlaylist = audioService.getPlaylist();
			if((remotePlaylist != null) && (remotePlaylist.size() > 0) && (audioService.getPlayerType() == 2)) {
				final String thisClassName = getClass().getName();
				// Matches by the full class name or by the stored suffix.
				if(thisClassName.equals(remotePlaylist.className) || thisClassName.contains(remotePlaylist.classNameSuffix)) {
					playlist = remotePlaylist;
					loadTrack(playlist.currentIndex());
				}
			}
		}

		// Clears the reference only; the pending flag stays until onStop.
		@Override
		public void onServiceDisconnected(ComponentName classname) {
			audioServiceBound = false;
			audioService = null;
		}
	};

	/**
	 * The PLAY intent is delivered by starting the service; an unbound player is then bound so the
	 * screen can follow the new playback, and a bound one just refreshes the seek bar.
	 */
	private void startAudioService(Intent intent) {
		startService(intent);

		if(!audioServiceBound) {
			audioBindPending = true;
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
		else
			updateSeekBar();
	}

	/**
	 * On connect, selects the shared cache, merges this podcast's cache file into it, then shows
	 * the episode's cache state and menus. The saved position is restored only when the player is
	 * not on this track, because then the live position comes from the player.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName classname, IBinder rawBinder) {
			ServiceBinder binder = (ServiceBinder)rawBinder;
			cacheService = (AudioCacheService)binder.serviceReference.get();
			cacheServiceBound = true;
			if(cacheService != null) {
				cacheService.selectCache("audio_cache.dat");
				cacheService.mergeCacheFile("Podcast20906_cache.dat");

				if(playlist != null) {
					final AudioItem track = playlist.itemAt(trackIndex);
					if(track != null) {
						final String fromUri = track.url;

						updateStatus(fromUri);

						boolean isThisPlayer = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentPlaylistIndex == trackIndex);
						if(!isThisPlayer)
							restoreProgress(fromUri);
					}

					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName classname) {
			// Cleared so the null checks elsewhere fall back to started intents or hide the
			// download entries.
			cacheServiceBound = false;
			cacheService = null;
		}
	};

}
