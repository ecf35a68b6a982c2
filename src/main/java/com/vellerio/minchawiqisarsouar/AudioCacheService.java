/*
 * Keeps one audio cache map as the current cache and coordinates the services that fill and
 * persist it: FileDownloader fetches files, AudioCacheLoader and AudioCacheSaver read and write
 * metadata files, and AudioCacheUpdater records downloads that belong to another metadata file.
 * Their results come back as local broadcasts to four inner receivers, which update the map and
 * re-broadcast AudioCache actions for the rest of the app. The filename fields currentFilename,
 * loadingFilename and savingFilename decide which results belong to this instance and stop
 * duplicate loads and saves. pendingDownloads and foregroundCount keep the service in the
 * foreground while downloads run. The static cacheMaps registry lets maps outlive a switch between
 * files.
 */
package com.vellerio.minchawiqisarsouar;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Background service to handle all audio cache (downloads, loading/saving files)
 *
 * This uses a foreground service and notification while downloading, and
 * leaves the foreground when no more downloads are pending.
 */
public class AudioCacheService extends Service
    implements AudioCacheInterface {

    // Current filename for audio cache metadata
    private String currentFilename = "";

    // Pending filename to be loaded next (after current save has finished)
    private String pendingFilename = "";

    // Filename currently being loaded
    private String loadingFilename;

    // Filename of cache data file currently being saved
    private String savingFilename;

    // Broadcast manager
    LocalBroadcastManager broadcastManager;

    // Receiver for status updates from audio downloader
    public class FileDownloaderReceiver
        extends BroadcastReceiver {
        /**
         * Dispatches on the downloader's action. A broadcast is handled for this cache when its
         * AUDIO_CACHE_FILENAME equals currentFilename or the current map already holds the URI.
         * DOWNLOADING and ERROR fall through to the end of the method, while the other actions
         * return early. DOWNLOADED, CANCELLED and ERROR are terminal: for a tracked download each
         * removes the URI from pendingDownloads and lowers foregroundCount.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Used only by the ERROR branch, to forward an error that carries a message.
            Intent aintent;
            String action;
            action = intent.getAction();

            String intentFilename =
                intent.getStringExtra(
                    "com.vellerio.minchawiqisarsouar.extra.AUDIO_CACHE_FILENAME");

            // A missing extra gives false, so a null never matches. Before any cache is selected,
            // both this extra and currentFilename are empty strings, so downloads started then
            // still count as current. For example, with currentFilename "a" a broadcast tagged "b"
            // gives false, and the item is then handled only if cache.contains reports its URI.
            boolean currentFilenameIntent =
                (intentFilename != null
                 && intentFilename.equals(currentFilename));

            // For the DOWNLOADING message, update the state of the item in
            // the cache, track it as a pending download and forward it
            if ("com.vellerio.minchawiqisarsouar.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // Marks the item DOWNLOADING and tracks its URI. The set ignores a URI that
                // downloadFileWithAutoplay has already added. foregroundCount is not raised here,
                // because the count is raised only when a download is started.
                String fromUri = intent.getStringExtra(
                    "com.vellerio.minchawiqisarsouar.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && (currentFilenameIntent || cache.contains(fromUri))) {
                    String toPath = intent.getStringExtra(
                        "com.vellerio.minchawiqisarsouar.extra.TO_PATH");

                    // Set downloading status
                    cache.setState(
                        fromUri, CacheItem.CacheItemState.DOWNLOADING);

                    // Add pending download so it can be cancelled
                    addPendingDownload(fromUri);

                    // Broadcast the message
                    Intent downloadingIntent = new Intent();
                    // Re-sent under the AudioCache action so that listeners see a single source of
                    // download events, with the same FROM_URI and TO_PATH extras.
                    downloadingIntent.setAction(
                        "com.vellerio.minchawiqisarsouar.AudioCache.broadcast.DOWNLOADING");
                    // Every broadcast this class sends carries CATEGORY_DEFAULT. A receiver's
                    // filter has to list that category or it will not match.
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra(
                        "com.vellerio.minchawiqisarsouar.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra(
                        "com.vellerio.minchawiqisarsouar.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            // Update the progress notification for items of this cache
            if ("com.vellerio.minchawiqisarsouar.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(
                    "com.vellerio.minchawiqisarsouar.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && (currentFilenameIntent || cache.contains(fromUri))) {
                    // Both sizes default to 0 when absent. Passing max 0 with indeterminate false
                    // to setProgress shows no progress bar, so a download of unknown size still
                    // posts a notification that names its file.
                    long progressBytes = intent.getLongExtra(
                        "com.vellerio.minchawiqisarsouar.extra.PROGRESS_BYTES", 0l);
                    long totalBytes = intent.getLongExtra(
                        "com.vellerio.minchawiqisarsouar.extra.TOTAL_BYTES", 0l);
                    String toPath =
                        intent.getStringExtra("com.vellerio.minchawiqisarsouar.extra.TO_PATH");

                    // Show only the file name part of the target path
                    String fileName = "";
                    // Keeps only the text after the last separator. For example "/x/y/song.mp3"
                    // gives "song.mp3". A backslash is tried only when there is no forward slash,
                    // and a path with neither separator is shown whole.
                    if (toPath != null) {
                        fileName = toPath;
                        int delimPos = fileName.lastIndexOf('/');
                        if (delimPos < 0)
                            delimPos = fileName.lastIndexOf('\\');
                        if (delimPos >= 0)
                            fileName = fileName.substring(delimPos + 1);
                    }

                    // Post an updated notification using the progress
                    NotificationCompat.Builder notificationBuilder =
                        getNotificationBuilder();
                    // Reuses the shared builder, so this content text stays on it until
                    // downloadFileWithAutoplay resets it to "" for the next download.
                    Notification notification =
                        notificationBuilder
                        .setContentText(fileName)
                        .setProgress(
                            (int) totalBytes, (int) progressBytes, false)
                        .build();
                    // Uses the same id that startForeground was given, so the foreground
                    // notification is updated in place instead of a second one being added.
                    notificationManager.notify(
                        R.id.audio_download_notification, notification);
                }
                return;
            }

            // DOWNLOADED has two independent parts. The first updates the current map if it owns
            // the item. The second hands the result to AudioCacheUpdater when the download was
            // tagged with another file. Both parts run when the URI is in the current map but the
            // tag names a different file.
            if ("com.vellerio.minchawiqisarsouar.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // Mark the item as downloaded
                String fromUri =
                    intent.getStringExtra("com.vellerio.minchawiqisarsouar.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // For downloads in the current cache, update the
                    // downloaded state and leave the foreground if done
                    if (currentFilenameIntent || cache.contains(fromUri)) {
                        String toPath =
                            intent.getStringExtra("com.vellerio.minchawiqisarsouar.extra.TO_PATH");
                        // Sets the downloaded flag first and then the state, so any listener that
                        // reacts to the state change already sees the item as downloaded.
                        cache.setDownloaded(fromUri, true);
                        cache.setState(
                            fromUri, CacheItem.CacheItemState.DOWNLOADED);

                        // Autoplay fires here only for items of the current map. Downloads for
                        // other files are played, if at all, from the updater's SAVED broadcast.
                        boolean autoPlay =
                            intent.getBooleanExtra(
                                "com.vellerio.minchawiqisarsouar.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent autoPlayIntent =
                                intent.getParcelableExtra(
                                    "com.vellerio.minchawiqisarsouar.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    // A PendingIntent cancelled by its creator throws
                                    // CanceledException. That exception is swallowed, so playback
                                    // is skipped without affecting the bookkeeping below.
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException ex) {}
                            }
                        }

                        // Computed before the URI is removed from the set, because
                        // isPendingDownload would return false afterwards.
                        boolean wasForegroundDownload =
                            (currentFilenameIntent
                             || isPendingDownload(fromUri));

                        // Remove pending download
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            // The set is dropped when empty, so isPendingDownload short-circuits
                            // on null. addPendingDownload creates the set again when it is needed.
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);

                        // Update foreground count, and stop foreground/clear
                        // notification if needed
                        if (wasForegroundDownload) {
                            // Decrements first and then clamps. For example, a count of 1 drops to
                            // 0, which saves pending changes and leaves the foreground. A stray
                            // terminal event at 0 would give -1 and is reset to 0, so a later
                            // download starts counting from 1.
                            if (--foregroundCount <= 0) {
                                foregroundCount = 0;
                                // The save is started before leaving the foreground, so it is
                                // requested while the service still holds foreground status.
                                saveIfChanged();
                                // Passing true also removes the download notification.
                                stopForeground(true);
                            }
                        }
                    }

                    // For a download from a different audio cache file, let
                    // the AudioCacheUpdater update that file
                    if (!currentFilenameIntent) {
                        String toPath =
                            intent.getStringExtra("com.vellerio.minchawiqisarsouar.extra.TO_PATH");
                        String filename = intentFilename;
                        Intent updaterIntent;
                        // Forwarding needs a non-empty target filename, URI and path. If any of
                        // them is missing, the result for that other file is dropped.
                        if (filename != null && filename.length() > 0
                            && fromUri != null && fromUri.length() > 0
                            && toPath != null && toPath.length() > 0) {

                            // Started with startForegroundService, so on API 26 and later the
                            // updater is expected to call startForeground soon after it starts.
                            updaterIntent =
                                new Intent(
                                    "com.vellerio.minchawiqisarsouar.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);

                            // Copy any extras that were supplied
                            if (intent != null)
                                updaterIntent.putExtras(intent.getExtras());

                            // Put the required extras
                            updaterIntent.putExtra(
                                "com.vellerio.minchawiqisarsouar.extra.AUDIO_CACHE_FILENAME",
                                filename);
                            // KEY and PATH are the names the AudioCacheUpdater receiver below
                            // reads back. The copied extras carry AUTOPLAY and AUTOPLAY_INTENT
                            // along with them.
                            updaterIntent.putExtra(
                                "com.vellerio.minchawiqisarsouar.extra.KEY", fromUri);
                            updaterIntent.putExtra(
                                "com.vellerio.minchawiqisarsouar.extra.PATH", toPath);

                            // Start the updater service
                            ContextCompat.startForegroundService(
                                AudioCacheService.this, updaterIntent);
                        }
                    }
                }
                return;
            }
            // CANCELLED updates state and foreground bookkeeping but sends no AudioCache broadcast
            // of its own. Listeners learn of it through the status change that setState triggers.
            if ("com.vellerio.minchawiqisarsouar.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Mark the item as cancelled
                String fromUri =
                    intent.getStringExtra("com.vellerio.minchawiqisarsouar.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentFilenameIntent || cache.contains(fromUri)) {
                        cache.setState(fromUri,
                                      CacheItem.CacheItemState.CANCELLED);

                        // Only downloads started for the current file, or tracked in
                        // pendingDownloads, lower the foreground count, which matches the earlier
                        // increment.
                        if (currentFilenameIntent
                            || isPendingDownload(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            // Update foreground count, and stop foreground/clear
                            // notification if needed
                            if (--foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }

            // ERROR stores the state, forwards an error broadcast, and then applies the same
            // pending and foreground cleanup as CANCELLED.
            if ("com.vellerio.minchawiqisarsouar.FileDownloader.broadcast.ERROR".equals(action)) {
                // Store the error status
                String fromUri =
                    intent.getStringExtra("com.vellerio.minchawiqisarsouar.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentFilenameIntent || cache.contains(fromUri)) {
                        cache.setState(fromUri, CacheItem.CacheItemState.ERROR);

                        // Forward the error
                        String errorMessage =
                            intent.getStringExtra(
                                "com.vellerio.minchawiqisarsouar.extra.ERROR_MESSAGE");
                        // A non-empty message is sent with the URI. Without a message,
                        // broadcastError sends an empty FILE.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            aintent = new Intent();
                            aintent.setAction(
                                "com.vellerio.minchawiqisarsouar.AudioCache.broadcast.ERROR");
                            aintent.addCategory(Intent.CATEGORY_DEFAULT);
                            // This branch puts the URI under FROM_URI. broadcastErrorMessage puts
                            // a URI under FILE, so listeners of AudioCache ERROR may find the URI
                            // under either key.
                            aintent.putExtra(
                                "com.vellerio.minchawiqisarsouar.extra.ERROR_MESSAGE", errorMessage);
                            aintent.putExtra(
                                "com.vellerio.minchawiqisarsouar.extra.FROM_URI", fromUri);
                            broadcastManager.sendBroadcast(aintent);
                        } else {
                            broadcastError();
                        }

                        // Update foreground count and stop the foreground if
                        // needed
                        if (currentFilenameIntent
                            || isPendingDownload(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            if (--foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Null means unregistered. onCreate registers the receiver only when this is null, and
     * onDestroy unregisters it and sets it back to null.
     */
    private FileDownloaderReceiver downloaderReceiver;

    // Receiver for status updates from cache saver task
    public class AudioCacheSaverReceiver
        extends BroadcastReceiver {
        /**
         * Reacts only to results for savingFilename, so results for other saves are ignored. Each
         * outcome clears savingFilename so that startSaver will accept the same file again. If a
         * load was held back in pendingFilename, it is then started.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.vellerio.minchawiqisarsouar.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename =
                    intent.getStringExtra("com.vellerio.minchawiqisarsouar.extra.FILENAME");
                if (filename != null
                    && filename.equals(savingFilename)) {
                    // Stamped only on success. After CANCELLED or ERROR, hasUnsavedChanges still
                    // reports the earlier changes, so the next saveIfChanged tries again.
                    lastSavedTime = System.currentTimeMillis();

                    // Broadcast the message
                    Intent aintent = new Intent();
                    aintent.setAction(
                        "com.vellerio.minchawiqisarsouar.AudioCache.broadcast.SAVED");
                    aintent.addCategory(Intent.CATEGORY_DEFAULT);
                    aintent.putExtra(
                        "com.vellerio.minchawiqisarsouar.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(aintent);
                    savingFilename = "";

                    // Start the new file load as soon as this has finished
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        // The load is started before pendingFilename is cleared. loadCacheFile
                        // also clears pendingFilename when the names match.
                        loadCacheFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
                return;
            }
            if ("com.vellerio.minchawiqisarsouar.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename =
                    intent.getStringExtra("com.vellerio.minchawiqisarsouar.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Tells listeners which metadata file's save was cancelled.
                    broadcastCancelled(filename);
                    savingFilename = "";

                    // Start the new file load as soon as this has finished
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCacheFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
                return;
            }
            if ("com.vellerio.minchawiqisarsouar.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename =
                    intent.getStringExtra("com.vellerio.minchawiqisarsouar.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // An error broadcast from this service carries only an empty FILE extra, so
                    // listeners cannot tell which save failed.
                    broadcastError();
                    savingFilename = "";

                    // Start the new file load even though the save failed...
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCacheFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
                return;
            }
        }
    }
    private AudioCacheSaverReceiver saverReceiver;

    // Receiver for status updates from cache loader task
    public class AudioCacheLoaderReceiver
        extends BroadcastReceiver {
        /**
         * Handles two kinds of load. In merge mode (MERGE_AND_DELETE, requested by
         * mergeCacheFile), another file's items are folded into the current cache and that file is
         * deleted. In a plain load (requested by loadCacheFile), switchCache(filename, true) picks
         * up the map registered under the current filename. When that map differs from the current
         * one, the current items are merged into it.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.vellerio.minchawiqisarsouar.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename =
                    intent.getStringExtra("com.vellerio.minchawiqisarsouar.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra(
                            "com.vellerio.minchawiqisarsouar.extra.MERGE_AND_DELETE", false)) {
                        // Stays false unless a registered map was found for the file. In that case
                        // nothing is merged, the file is kept, and no LOADED broadcast is sent.
                        boolean merged = false;
                        if (filename.length() > 0
                                && !filename.equals(currentFilename)) {
                            // Look up the loaded cache
                            AudioCacheMap newCache =
                                AudioCacheService.getCacheMap(filename);

                            // Switch to the cache and merge the current
                            // cache into it, if it's not the same
                            if (newCache != null) {
                                if (newCache != null) {
                                    // The listeners move to the loaded map so that status and
                                    // delete events from it keep reaching this service.
                                    newCache.deleteListener = deleteListener;
                                    newCache.statusListener = statusListener;
                                    // The current items are merged into the loaded map, not the
                                    // other way round, and the result becomes the current cache.
                                    if (newCache != cache && cache != null)
                                        newCache.mergeFrom(cache);
                                    cache = newCache;
                                    // Registered under currentFilename, not under the merged
                                    // file's name, so the merged data is saved into the current
                                    // file.
                                    registerCacheMap(currentFilename, cache);
                                }

                                // Remove the file
                                File cacheFile = getFileStreamPath(filename);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete runs asynchronously, and its
                                // callback ignores the result.
                                String oldFilename = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    FileDeleteTask task =
                                        new FileDeleteTask(
                                            new FileDeleteTask.
                                            DeleteCallback() {
                                                @Override
                                                public void onComplete(boolean ok) {
                                                }
                                            });
                                    task.execute(oldFilename);
                                }

                                // Prevent reloading the file again unnecessarily
                                markNotFound(AudioCacheService.this, filename);

                                // Remove the cache from the collection since it
                                // is no longer needed
                                if (filename.length() > 0
                                    && cacheMaps != null) {
                                    // Dropping the entry means getCacheMap no longer returns the
                                    // merged map under the old file's name.
                                    cacheMaps.remove(filename);
                                }

                                merged = true;
                            }
                        }
                        // The change stamp makes hasUnsavedChanges true, so the next saveIfChanged
                        // writes the merged data to currentFilename.
                        if (merged) {
                            // Mark as changed so it is saved later
                            lastChangeTime = System.currentTimeMillis();

                            // Broadcast the message
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // Load the new file, merging in the old one
                        switchCache(filename, true);
                        // A plain LOADED for a name other than currentFilename is ignored. This
                        // happens if the selection moved on while the load was running.
                        if (filename.equals(pendingFilename))
                            pendingFilename = "";

                        // Mark as changed
                        lastChangeTime = System.currentTimeMillis();

                        // Broadcast the message
                        broadcastLoaded(filename);
                        // Cleared only here, so loadCacheFile can request the same file again. A
                        // plain LOADED for a file that is no longer current leaves loadingFilename
                        // set.
                        loadingFilename = "";
                    }
                }
                return;
            }
            if ("com.vellerio.minchawiqisarsouar.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename =
                    intent.getStringExtra("com.vellerio.minchawiqisarsouar.extra.FILENAME");
                // Merge loads never set loadingFilename, so their cancellations do not match here.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
                return;
            }
            if ("com.vellerio.minchawiqisarsouar.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename =
                    intent.getStringExtra(
                        "com.vellerio.minchawiqisarsouar.extra.FILENAME");
                // In merge mode, a missing file is recorded in preferences so that mergeCacheFile
                // will not request it again. A missing file in a plain load only reports an error.
                if (intent.getBooleanExtra(
                        "com.vellerio.minchawiqisarsouar.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
                return;
            }
            if ("com.vellerio.minchawiqisarsouar.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename =
                    intent.getStringExtra("com.vellerio.minchawiqisarsouar.extra.FILENAME");
                // Errors from merge loads are dropped without a broadcast. Errors from the current
                // plain load are reported.
                if (intent.getBooleanExtra(
                        "com.vellerio.minchawiqisarsouar.extra.MERGE_AND_DELETE", false)) {
                    return;
                }
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
                return;
            }
        }
    }
    private AudioCacheLoaderReceiver loaderReceiver;

    // Receiver for status updates from the audio cache updater
    public class AudioCacheUpdaterReceiver
        extends BroadcastReceiver {
        /**
         * Handles the updater's results for downloads tagged with another metadata file, keyed by
         * KEY. SAVED always broadcasts DOWNLOADED and fires autoplay when requested. All three
         * actions lower foregroundCount only for URIs still in pendingDownloads, so a URI that the
         * DOWNLOADED handler already cleared is not counted twice.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.vellerio.minchawiqisarsouar.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri =
                    intent.getStringExtra(
                        "com.vellerio.minchawiqisarsouar.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath =
                        intent.getStringExtra("com.vellerio.minchawiqisarsouar.extra.PATH");
                    boolean autoPlay =
                        intent.getBooleanExtra(
                            "com.vellerio.minchawiqisarsouar.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent autoPlayIntent =
                            intent.getParcelableExtra(
                                "com.vellerio.minchawiqisarsouar.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {}
                        }
                    }

                    // Remove pending download
                    if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);

                        // Update foreground count, and stop foreground/clear
                        // notification if needed
                        if (--foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // Not our pending download, just notify
                        broadcastDownloaded(
                            fromUri, toPath);
                    }
                }
                return;
            }
            if ("com.vellerio.minchawiqisarsouar.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri =
                    intent.getStringExtra(
                        "com.vellerio.minchawiqisarsouar.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    // Remove pending download
                    if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        // Update foreground count, and stop foreground/clear
                        // notification if needed
                        if (--foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            if ("com.vellerio.minchawiqisarsouar.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri =
                    intent.getStringExtra(
                        "com.vellerio.minchawiqisarsouar.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    // Remove pending download
                    if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        // Update foreground count, and stop foreground/clear
                        // notification if needed
                        if (--foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    private AudioCacheUpdaterReceiver updaterReceiver;

    // Cache item state change listener, this will remain registered
    private AudioCacheInterface.StatusListener externalListener;
    /**
     * Attached to the current map, so every item status change stamps lastChangeTime. That makes
     * hasUnsavedChanges true until the next successful save. The change is then broadcast as
     * STATUS_CHANGE, with the enum name under STATUS and the URI under FILE, before it is passed
     * to externalListener when that is set.
     */
    private AudioCacheInterface.StatusListener statusListener =
        new AudioCacheInterface.StatusListener() {

        @Override
        public void onStatusChange(
                final String uri,
                CacheItem.CacheItemState state) {
            lastChangeTime = System.currentTimeMillis();

            // Broadcast the status change
            Intent aintent = new Intent();
            aintent.setAction(
                "com.vellerio.minchawiqisarsouar.AudioCache.broadcast.STATUS_CHANGE");
            aintent.addCategory(Intent.CATEGORY_DEFAULT);
            aintent.putExtra(
                "com.vellerio.minchawiqisarsouar.extra.STATUS", state.name());
            aintent.putExtra("com.vellerio.minchawiqisarsouar.extra.FILE", uri);
            broadcastManager.sendBroadcast(aintent);

            // Pass through status change to external listener
            if (externalListener != null)
                externalListener.onStatusChange(
                    uri, state);
        }
    };

    // Registered cache metadata by filename
    private static Map<String, AudioCacheMap> cacheMaps;

    // Modification and save times, used to detect unsaved changes
    private long lastChangeTime;
    /**
     * Both times start at 0, so a new instance reports no unsaved changes until the first status
     * change or merge stamps lastChangeTime.
     */
    private long lastSavedTime;

    // Foreground service and notification
    private int foregroundCount;
    /**
     * Assigned in onCreate and used for progress updates, which are posted under the foreground
     * notification's id.
     */
    private NotificationManager notificationManager;
    /**
     * Built lazily by getNotificationBuilder and shared by every notification this service posts,
     * so content text set on it persists between builds.
     */
    private NotificationCompat.Builder notificationBuilder;

    // Pending downloads, a set of source URIs
    private Set<String> pendingDownloads;

    // Default capacity for audio cache map, for both clean and new cache files
    static int getDefaultCapacity() {
        // Used for the initial map, for the map onCreate creates when it needs one, and for each
        // map that switchCache creates.
        return 1024;
    }

    // Delete listener
    private AudioCacheMap.DeleteListener deleteListener =
        new AudioCacheMap.DeleteListener() {
        // Declared above the cache field, so it is already assigned when that field's initializer
        // passes it to the AudioCacheMap constructor. Java runs field initializers in textual
        // order. On success it broadcasts DELETED. On failure it broadcasts ERROR with a localized
        // message that contains the path.
        @Override
        public void onDeleted(final String key,
                                      String path,
                                      boolean ok) {
            if (ok) {
                broadcastDeleted(key, path);
            } else {
                // Format the error message
                broadcastErrorMessage(
                    key,
                    getString(
                        R.string.unable_to_delete_file, path));
            }
        }
    };

    // Cache loaded from file
    private AudioCacheMap cache =
        new AudioCacheMap(getDefaultCapacity(), deleteListener);

    // Start foreground service notification
    private void startForegroundWithNotification(Notification notification) {
        // Raised once per started download. The terminal handlers lower it, and the service leaves
        // the foreground when it reaches 0. Each call passes the same notification id, so the
        // posted notification is replaced, not duplicated.
        ++foregroundCount;
        startForeground(
            R.id.audio_download_notification, notification);
    }

    // Save the cache if it changed, either directly through the running
    // service or by starting the service
    static void requestSave(Context context, AudioCacheService service) {
        // With a live instance, the save is requested directly. Otherwise a SAVE_CACHE intent with
        // ONLY_IF_CHANGED is sent. If that intent creates a new instance, both times are 0 and
        // nothing is saved.
        if (service != null) {
            service.saveIfChanged();
            return;
        }
        Intent intent = new Intent(
            "com.vellerio.minchawiqisarsouar.AudioCache.action.SAVE_CACHE", null,
            context.getApplicationContext(), AudioCacheService.class);
        intent.putExtra("com.vellerio.minchawiqisarsouar.extra.ONLY_IF_CHANGED", true);
        context.startService(intent);
    }

    // Broadcast error message
    final void broadcastError() {
        Intent aintent = new Intent();
        aintent.setAction(
            "com.vellerio.minchawiqisarsouar.AudioCache.broadcast.ERROR");
        aintent.addCategory(Intent.CATEGORY_DEFAULT);
        // FILE is an empty string and no ERROR_MESSAGE extra is added, so listeners cannot tell
        // which item failed.
        aintent.putExtra("com.vellerio.minchawiqisarsouar.extra.FILE", "");
        broadcastManager.sendBroadcast(aintent);
    }

    // Broadcast error message with a description
    final void broadcastErrorMessage(
            String fromUri, String errorMessage) {
        Intent aintent = new Intent();
        aintent.setAction(
            "com.vellerio.minchawiqisarsouar.AudioCache.broadcast.ERROR");
        aintent.addCategory(Intent.CATEGORY_DEFAULT);
        aintent.putExtra(
            "com.vellerio.minchawiqisarsouar.extra.ERROR_MESSAGE",
            errorMessage);
        // The URI goes under FILE here, unlike the FROM_URI key used by the downloader receiver's
        // forwarded error.
        aintent.putExtra("com.vellerio.minchawiqisarsouar.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(aintent);
    }
    // Broadcast cancel message
    final void broadcastCancelled(String filename) {
        Intent aintent = new Intent();
        aintent.setAction(
            "com.vellerio.minchawiqisarsouar.AudioCache.broadcast.CANCELLED");
        aintent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sent for both cancelled saves and cancelled loads, identified only by the metadata
        // filename.
        aintent.putExtra(
            "com.vellerio.minchawiqisarsouar.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(aintent);
    }

    // Broadcast loaded message
    final void broadcastLoaded(String filename) {
        Intent aintent = new Intent();
        aintent.setAction(
            "com.vellerio.minchawiqisarsouar.AudioCache.broadcast.LOADED");
        aintent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sent after a plain load of the current file and after a successful merge. In the merge
        // case the filename is that of the merged file.
        aintent.putExtra(
            "com.vellerio.minchawiqisarsouar.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(aintent);
    }

    // Broadcast deleted message
    final void broadcastDeleted(String fromUri, String path) {
        Intent aintent = new Intent();
        aintent.setAction(
            "com.vellerio.minchawiqisarsouar.AudioCache.broadcast.DELETED");
        aintent.addCategory(Intent.CATEGORY_DEFAULT);
        // Shared by the delete listener and deleteItem's async callback, with the original URI and
        // the deleted path.
        aintent.putExtra(
            "com.vellerio.minchawiqisarsouar.extra.FROM_URI", fromUri);
        aintent.putExtra(
            "com.vellerio.minchawiqisarsouar.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(aintent);
    }

    // Broadcast downloaded message
    final void broadcastDownloaded(String fromUri, String path) {
        // Used for the current map's downloads and for results the updater returns for other
        // files.
        Intent aintent = new Intent();
        aintent.setAction(
            "com.vellerio.minchawiqisarsouar.AudioCache.broadcast.DOWNLOADED");
        aintent.addCategory(Intent.CATEGORY_DEFAULT);
        aintent.putExtra(
            "com.vellerio.minchawiqisarsouar.extra.FROM_URI", fromUri);
        aintent.putExtra(
            "com.vellerio.minchawiqisarsouar.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(aintent);
    }

    // Broadcast already-in-cache message
    private void broadcastAlreadyInCache(
            String fromUri, String path) {
        // Sent instead of starting a download when the cached file already exists on disk.
        Intent aintent = new Intent();
        aintent.setAction(
            "com.vellerio.minchawiqisarsouar.AudioCache.broadcast.ALREADY_IN_CACHE");
        aintent.addCategory(Intent.CATEGORY_DEFAULT);
        aintent.putExtra(
            "com.vellerio.minchawiqisarsouar.extra.FROM_URI", fromUri);
        aintent.putExtra(
            "com.vellerio.minchawiqisarsouar.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(aintent);
    }

    // Save the cache if it has changed
    private void saveIfChanged() {
        // When currentFilename is still empty, startSaver ignores the request, so nothing is saved
        // before a cache is selected.
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, cache);
        }
    }

    // Save the cache unconditionally
    private void saveCurrent() {
        // Registers the current map under currentFilename before saving, so that switching back to
        // this file later finds it in cacheMaps and reuses it without reloading.
        registerCacheMap(currentFilename, cache);
        saveCacheFile(currentFilename);
    }

    // Add pending download
    private void addPendingDownload(String uri) {
        // Created lazily. The set ignores duplicates, so adding a URI from both
        // downloadFileWithAutoplay and the DOWNLOADING broadcast leaves one entry.
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<String>();
        pendingDownloads.add(uri);
    }

    // Test for pending download
    final boolean isPendingDownload(String uri) {
        // False for a null URI or when no downloads are tracked, which includes the period after
        // the set has been dropped as empty.
        return (pendingDownloads != null && uri != null
                && pendingDownloads.contains(uri));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a ServiceBinder constructed with this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again after
        // all have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Get local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Assigned here, before any download or delete request reaches
        // NetworkChecker.isNetworkAvailable.
        NetworkChecker.context = getApplicationContext();

        // Get notification manager
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. The id "audio_cache" has to match the one
        // used in getNotificationBuilder. Creating a channel that already exists leaves it in
        // place.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Low importance, hidden on the lock screen, and with no badge, lights or vibration,
            // which keeps the download notification quiet.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Create cache object if needed
        if (cache == null
            || cache == AudioCacheMap.EMPTY)
            cache =
                new AudioCacheMap(
                    getDefaultCapacity(), deleteListener);
        // The status listener is attached here and not in the field initializer, so status changes
        // broadcast only after the broadcast manager is available.
        cache.statusListener = statusListener;

        // Create receivers and register listeners
        // Downloader
        if (downloaderReceiver == null) {
            IntentFilter downloaderIntentFilter = new IntentFilter();
            downloaderIntentFilter.addAction(
                "com.vellerio.minchawiqisarsouar.FileDownloader.broadcast.DOWNLOADED");
            downloaderIntentFilter.addAction(
                "com.vellerio.minchawiqisarsouar.FileDownloader.broadcast.DOWNLOADING");
            downloaderIntentFilter.addAction(
                "com.vellerio.minchawiqisarsouar.FileDownloader.broadcast.PROGRESS");
            downloaderIntentFilter.addAction(
                "com.vellerio.minchawiqisarsouar.FileDownloader.broadcast.CANCELLED");
            downloaderIntentFilter.addAction(
                "com.vellerio.minchawiqisarsouar.FileDownloader.broadcast.ERROR");
            // Needed because the downloader's broadcasts carry CATEGORY_DEFAULT, and a filter
            // matches only if it lists every category on the intent.
            downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver,
                    downloaderIntentFilter);
        }

        // Saver
        if (saverReceiver == null) {
            IntentFilter saverIntentFilter = new IntentFilter();
            saverIntentFilter.addAction(
                "com.vellerio.minchawiqisarsouar.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction(
                "com.vellerio.minchawiqisarsouar.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction(
                "com.vellerio.minchawiqisarsouar.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverIntentFilter);
                // Starting from "" rather than null keeps the equals checks in startSaver and the
                // saver receiver comparing against empty.
                savingFilename = "";
            }
        }

        // Loader
        if (loaderReceiver == null) {
            IntentFilter loaderIntentFilter = new IntentFilter();
            loaderIntentFilter.addAction(
                "com.vellerio.minchawiqisarsouar.AudioCacheLoader.broadcast.LOADED");
            loaderIntentFilter.addAction(
                "com.vellerio.minchawiqisarsouar.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderIntentFilter.addAction(
                "com.vellerio.minchawiqisarsouar.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction(
                "com.vellerio.minchawiqisarsouar.AudioCacheLoader.broadcast.ERROR");
            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderIntentFilter);
                // Starting from "" means no load counts as in progress, so the first loadCacheFile
                // call is not skipped.
                loadingFilename = "";
            }
        }

        // Updater
        if (updaterReceiver == null) {
            IntentFilter updaterIntentFilter = new IntentFilter();
            updaterIntentFilter.addAction(
                "com.vellerio.minchawiqisarsouar.AudioCacheUpdater.broadcast.SAVED");
            updaterIntentFilter.addAction(
                "com.vellerio.minchawiqisarsouar.AudioCacheUpdater.broadcast.CANCELLED");
            updaterIntentFilter.addAction(
                "com.vellerio.minchawiqisarsouar.AudioCacheUpdater.broadcast.ERROR");
            updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver,
                    updaterIntentFilter);
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Receivers are unregistered first, so no callbacks reach a half-released service. The save is
     * requested before cache is nulled because it needs the map. The saver's result broadcast
     * arrives after the saver receiver is gone, so lastSavedTime is not updated.
     */
    @Override
    public void onDestroy() {
        // Unregister receivers
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // If the data has changed at all, save the data
        saveIfChanged();

        // Release objects
        if (cache != null) {
            // Detaching the listeners stops the map from calling back into this instance if it
            // stays referenced in cacheMaps.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        // With cache null, the public accessors return their defaults and the setters do nothing.
        cache = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent action. Actions that match no branch, and SET_ITEM, do nothing.
        String action = intent.getAction();

        if (action.equals("com.vellerio.minchawiqisarsouar.AudioCache.action.START")) {
            // Nothing to do, the service just gets started

        } else if (action.equals("com.vellerio.minchawiqisarsouar.AudioCache.action.SAVE_CACHE")) {

            String filename =
                intent.getStringExtra("com.vellerio.minchawiqisarsouar.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFilename. If both are empty,
            // startSaver rejects the empty name and nothing is saved.
            if ((filename == null || filename.length() == 0)
                    && currentFilename != null
                    && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            // With ONLY_IF_CHANGED, the save happens only when lastChangeTime is later than
            // lastSavedTime. Without it, the named file is always requested.
            if (intent.getBooleanExtra(
                    "com.vellerio.minchawiqisarsouar.extra.ONLY_IF_CHANGED", false)) {
                // Only save when there are unsaved changes
                if (hasUnsavedChanges())
                    saveCacheFile(filename);
            } else {
                saveCacheFile(filename);
            }

        } else if (action.equals("com.vellerio.minchawiqisarsouar.AudioCache.action.LOAD_CACHE")) {

            String filename =
                intent.getStringExtra("com.vellerio.minchawiqisarsouar.extra.FILENAME");
            // The same fallback as SAVE_CACHE applies. loadCacheFile then ignores an empty name or
            // one that is already loading.
            if ((filename == null || filename.length() == 0)
                    && currentFilename != null
                    && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            loadCacheFile(filename);

        } else if (action.equals(
                       "com.vellerio.minchawiqisarsouar.AudioCache.action.SET_ITEM")) {

            // Not handled

        } else if (action.equals(
                       "com.vellerio.minchawiqisarsouar.AudioCache.action.DOWNLOAD")) {

            // A missing AUTOPLAY_INTENT extra gives null, which the download then omits. The
            // boolean result of the download is not used here.
            String fromUri =
                intent.getStringExtra(
                    "com.vellerio.minchawiqisarsouar.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra(
                "com.vellerio.minchawiqisarsouar.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra(
                "com.vellerio.minchawiqisarsouar.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent =
                intent.getParcelableExtra(
                    "com.vellerio.minchawiqisarsouar.extra.AUTOPLAY_INTENT");
            downloadFileWithAutoplay(
                fromUri, overwrite, autoPlay, autoPlayIntent);

        } else if (action.equals(
                       "com.vellerio.minchawiqisarsouar.AudioCache.action.DELETE")) {

            // Delete the file
            String fromUri =
                intent.getStringExtra(
                    "com.vellerio.minchawiqisarsouar.extra.FROM_URI");
            // The boolean result is ignored, so a refused delete (for example, with no network) is
            // silent here.
            deleteItem(fromUri);
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the service
        // until a new intent arrives.
        return START_NOT_STICKY;
    }

    /**
     * Each setter delegates to the current map and does nothing once onDestroy has cleared it.
     */
    public final void setProgress(String key, int progress) {
        if (cache != null)
            cache.setProgress(key, progress);
    }
    public final void setItemState(
            String key, CacheItem.CacheItemState state) {
        if (cache != null)
            cache.setState(key, state);
    }
    public final void setItemDownloaded(String key, boolean state) {
        if (cache != null)
            cache.setDownloaded(key, state);
    }
    public final void setItemProgressAndState(
            String key, int progress, CacheItem.CacheItemState state) {
        if (cache != null)
            cache.setProgressAndState(key, progress, state);
    }

    /**
     * Queries isCached, while isDownloaded below queries contains on the map.
     */
    public final boolean hasCacheEntry(String uri) {
        return (cache != null ? cache.isCached(uri) : false);
    }
    public final boolean isDownloaded(String uri) {
        return (cache != null ? cache.contains(uri) : false);
    }
    @Override
    public final CacheItem.CacheItemState getItemState(String uri) {
        return (cache != null
                ? cache.getState(uri)
                : CacheItem.CacheItemState.NONE);
    }
    @Override
    public final int getProgress(String uri) {
        // Gives -1 when there is no map, which separates that case from any progress value the map
        // reports.
        return (cache != null ? cache.getProgress(uri) : -1);
    }
    public final String getCachePath(String key) {
        // Empty-string defaults let callers work with the result without checking for null after
        // onDestroy.
        return (cache != null ? cache.getPath(key) : "");
    }
    public final String getCacheFileName(String key) {
        return (cache != null ? cache.getFileName(key) : "");
    }
    public final CacheItem getCacheItem(String uri) {
        return (cache != null
                ? cache.getItem(uri) : CacheItem.empty());
    }
    public final String getCacheDirectory() {
        return (cache != null ? cache.getDirectory() : "");
    }

    // Save current cache file
    private void saveCacheFile(String filename) {
        // Unlike saveIfChanged, this saves the named file whether or not anything changed. It is
        // still subject to startSaver's checks for an empty name and a duplicate save.
        startSaver(filename, cache);
    }

    // Check if the cache has unsaved changes
    private boolean hasUnsavedChanges() {
        // The comparison is strict: a change and a save stamped in the same millisecond count as
        // saved. For example, a change at 500 and a save at 500 give false.
        if (lastChangeTime > lastSavedTime) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Built once on the "audio_cache" channel with a fixed title, the download icon and ongoing
     * status. Callers set only the content text and progress.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                new NotificationCompat.Builder(
                    getApplicationContext(),
                    "audio_cache")
                .setContentTitle(
                    getString(
                        R.string.status_downloading))
                .setCategory(
                    Notification.CATEGORY_SERVICE)
                .setSmallIcon(
                    android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    // Download file
    public final boolean downloadFile(
            String uri, boolean autoPlay) {
        // Never overwrites, and passes no autoplay intent.
        return downloadFileWithAutoplay(uri, false, autoPlay, null);
    }

    /**
     * Returns true when the URI is already pending, when a cached file exists on disk, or when a
     * download has been started. It returns false when there is no map, the URI is empty, or there
     * is no network. The pending check comes first, so a repeated request for a running download
     * succeeds without doing anything.
     */
    public final boolean downloadFileWithAutoplay(
            String fromUri, boolean overwrite,
            boolean autoPlay, PendingIntent autoPlayIntent) {

        // Don't attempt to download it if it's already pending
        if (isPendingDownload(fromUri))
            return true;

        // Check with the audio cache to see if it's already in the cache
        if (cache == null
            || fromUri == null || fromUri.length() <= 0)
            return false;

        // The cached shortcut applies only when the file is still on disk. A cached entry whose
        // file is missing falls through to a new download.
        if (!overwrite
            && cache.isCached(fromUri)) {
            String toPath =
                cache.getPath(fromUri);

            // Check if the path exists
            if (new File(toPath).exists()) {
                // Update item state to trigger a refresh for this entry
                cache.setState(fromUri, CacheItem.CacheItemState.READY);

                // Broadcast the message and return
                broadcastAlreadyInCache(fromUri, toPath);
                // No download is started and the foreground count is unchanged, so no terminal
                // broadcast is expected for this call.
                return true;
            }
            // file does not exist so we'll go ahead and attempt to
            // download it
        }

        // Make sure we have the network and start the download
        if (NetworkChecker.isNetworkAvailable()) {
            // Mark item as in the queue
            cache.setState(
                fromUri, CacheItem.CacheItemState.QUEUED);

            // Make sure cache directory exists
            (new File(cache.getDirectory())).mkdirs();

            // Create the target path for the URL and store it
            String toPath = cache.createPath(fromUri);
            // Stored before the intent is built, so cache.getPath below returns this new path.
            cache.setPath(fromUri, toPath);

            // Start the downloader service
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra(
                "com.vellerio.minchawiqisarsouar.extra.FROM_URI", fromUri);
            intent.putExtra(
                "com.vellerio.minchawiqisarsouar.extra.TO_PATH",
                cache.getPath(fromUri));
            intent.putExtra(
                "com.vellerio.minchawiqisarsouar.extra.ACCEPT_HEADER",
                "audio/*");
            intent.putExtra(
                "com.vellerio.minchawiqisarsouar.extra.AUTOPLAY", autoPlay);
            // Tags the download with the file that is current at start time. If the selection
            // changes before completion, the receiver hands the result to AudioCacheUpdater for
            // that tagged file.
            intent.putExtra(
                "com.vellerio.minchawiqisarsouar.extra.AUDIO_CACHE_FILENAME",
                currentFilename);
            intent.putExtra(
                "com.vellerio.minchawiqisarsouar.extra.TIMESTAMP",
                System.currentTimeMillis());
            if (autoPlayIntent != null)
                intent.putExtra(
                    "com.vellerio.minchawiqisarsouar.extra.AUTOPLAY_INTENT",
                    autoPlayIntent);
            // The downloader always receives OVERWRITE false. The overwrite argument only decides
            // whether the cached-file shortcut above is skipped.
            intent.putExtra(
                "com.vellerio.minchawiqisarsouar.extra.OVERWRITE", false);
            ArrayList<String> badMimeTypes =
                new ArrayList<String>();
            // Downloads served as text/html are listed as unacceptable.
            badMimeTypes.add("text/html");
            intent.putStringArrayListExtra(
                "com.vellerio.minchawiqisarsouar.extra.UNACCEPTABLE_MIME_TYPES",
                badMimeTypes);
            // Add to foreground
            Notification notification =
                getNotificationBuilder()
                .setContentText("")
                .build();
            // The foreground starts before the downloader does, and the count rises by one for
            // this download. The terminal broadcasts lower it again.
            startForegroundWithNotification(notification);

            startService(intent);

            // Add pending download so it can be cancelled
            addPendingDownload(fromUri);
            return true;
        } else {
            return false;
        }
    }

    // Cancel a queued or running download
    public final void cancelDownload(String fromUri) {
        // Only QUEUED or DOWNLOADING items get a CANCEL request. State, pending set and foreground
        // count change later, when the downloader's CANCELLED broadcast arrives.
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheItemState state = cache.getState(fromUri);
            if (state == CacheItem.CacheItemState.QUEUED
                    || state == CacheItem.CacheItemState.DOWNLOADING) {
                Intent intent = new Intent(
                    "com.vellerio.minchawiqisarsouar.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
                intent.putExtra(
                    "com.vellerio.minchawiqisarsouar.extra.FROM_URI", fromUri);
                intent.putExtra(
                    "com.vellerio.minchawiqisarsouar.extra.TIMESTAMP",
                    System.currentTimeMillis());
                // The file tag lets the downloader's cancellation broadcast be matched against
                // currentFilename again.
                intent.putExtra(
                    "com.vellerio.minchawiqisarsouar.extra.AUDIO_CACHE_FILENAME",
                    currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Delete item
     * (the file is deleted asynchronously, this returns once it is scheduled)
     *
     * @param fromUri  name of the media file etc
     */
    public final boolean deleteItem(final String fromUri) {
        // Check that the cache is ready
        if (cache == null) {
            return false;
        }
        // Check parms and network status
        if (fromUri == null || fromUri.length() <= 0
                || !NetworkChecker.isNetworkAvailable()) {
            // A missing network connection also refuses the delete, even though the file is local.
            return false;
        }

        // Check if the item is in the cache, or we would have nothing to
        // delete
        if (!cache.isCached(fromUri)) {
            return false;
        }

        final String delPath =
            cache.getPath(fromUri);
        // An entry with no stored path counts as deleted and returns true without changing
        // anything.
        if (delPath == null || delPath.length() <= 0) {
            return true;
        }

        // When the file exists, the delete runs asynchronously, and state and broadcasts follow in
        // the callback. When it is missing, the item is reset at once and no DELETED broadcast is
        // sent.
        if (new File(delPath).exists()) {
            FileDeleteTask task =
                new FileDeleteTask(
                    new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onComplete(boolean ok) {
                            if (ok) {
                                // The callback reads the cache field when it runs, so it updates
                                // whichever map is current at that moment.
                                cache.setDownloaded(
                                    fromUri, false);
                                cache.setState(fromUri,
                                    CacheItem.CacheItemState.READY);

                                broadcastDeleted(fromUri, delPath);
                            } else {
                                // Could not delete file
                                broadcastErrorMessage(
                                    fromUri,
                                    getString(
                                        R.string.unable_to_delete_file, delPath));
                            }
                        }
                    });
            task.execute(delPath);
        } else {
            // If the file doesn't exist, just reset the item state
            cache.setDownloaded(fromUri, false);
            cache.setState(
                fromUri, CacheItem.CacheItemState.READY);
        }

        // True means the delete was scheduled or the item was reset. It does not report the
        // outcome of the asynchronous delete.
        return true;
    }

    /**
     * Merge another cache file
     *
     * @param filename  name of metadata file
     */
    public final void mergeCacheFile(String filename) {
        // filename must be non-null because length() is called on it. Names that are empty, marked
        // not-found, or equal to the current file are skipped.
        if (filename.length() > 0) {
            if (!isNotFound(this, filename)) {
                if (!filename.equals(currentFilename)) {
                    // Start the loader (and tell it to remove this file later)
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra(
                        "com.vellerio.minchawiqisarsouar.extra.FILENAME",
                        filename);
                    // MERGE_AND_DELETE sends the loader's results to the merge path of the loader
                    // receiver. loadingFilename is not set, so a merge does not block a plain
                    // load.
                    intent.putExtra(
                        "com.vellerio.minchawiqisarsouar.extra.MERGE_AND_DELETE",
                        true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Select cache and load it, saving the current cache if
     * necessary
     *
     * @param filename  name of metadata file
     */
    public final void selectCache(String filename) {
        // Selecting the current file does nothing. With a current file, the current map is saved
        // and registered, and then the new file is switched to without merging. With no file
        // selected yet, the switch merges, so items gathered before any selection are kept. For
        // example, with currentFilename "" and three items, selectCache("x") gives a map for "x"
        // that holds those three items. filename must be non-null.
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFilename))
                    return;

                // Save the current cache under the current filename; if no
                // file is selected yet, merge the current cache instead
                if ((currentFilename != null
                        && currentFilename.length() > 0)) {
                    // Save current data
                    saveCurrent();
                } else {
                    switchCache(filename, true);
                    return;
                }
                switchCache(filename, false);
            } else {
                // Without a map there is nothing to save or merge.
                switchCache(filename, false);
            }
        }
    }

    /**
     * Switch current cache
     *
     * @param filename  name of metadata file
     */
    private void switchCache(final String filename, boolean autosave) {
        // A map registered under filename means the file was selected, saved or loaded earlier, so
        // it is reused.
        AudioCacheMap newCache = AudioCacheService.getCacheMap(filename);

        // With no registered map, the service switches at once to a new map registered under
        // filename, holding the current items when autosave is set, and the file content arrives
        // later through the loader's LOADED broadcast.
        if (newCache == null) {
            // Create a new cache now and load the file in the background
            AudioCacheMap oldCache = cache;
            cache =
                new AudioCacheMap(
                    getDefaultCapacity(), deleteListener);
            // Only the new map gets the listeners. The old map keeps its own listeners.
            if (autosave && oldCache != null)
                cache.mergeFrom(oldCache);
            cache.statusListener = statusListener;
            // Registered before the load starts, so the plain LOADED handler's switchCache finds
            // this map under the same name.
            registerCacheMap(filename, cache);
            loadCacheFile(filename);
        } else {
            // The registered map may have had its listeners cleared in onDestroy or never set, so
            // they are attached again before it becomes current.
            newCache.deleteListener = deleteListener;
            newCache.statusListener = statusListener;

            // Merge in the items of the current cache
            if (autosave && cache != null && newCache != cache) {
                newCache.mergeFrom(cache);
            }

            // Replace cache
            cache = newCache;
        }
        // Set in both branches after the map is in place. The LOADED broadcast for this file is
        // handled only while its name equals currentFilename.
        currentFilename = filename;
    }

    // Load the file
    final void loadCacheFile(String filename) {
        // Skips empty names and the file already being loaded. For example, two LOAD_CACHE
        // requests for "x" start one loader, until a result clears loadingFilename.
        if (filename != null
                && filename.length() > 0
                && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.vellerio.minchawiqisarsouar.extra.FILENAME", filename);
            // Set before the service starts, so a second call made before any result arrives sees
            // the load as already running.
            loadingFilename = filename;
            startService(intent);

            // Clear the pending file if it is the one now being loaded
            if (filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    // Start the saver
    private void startSaver(final String filename, AudioCacheMap cache) {
        // Skip if the same file is already being saved
        if (filename != null && filename.length() > 0
                && cache != null
                && !filename.equals(savingFilename)) {
            // Skips empty names, a null map, and a file whose save is still running. The parameter
            // cache shadows the field, so a caller can save any map under any name.
            Intent intent =
                new Intent(this, AudioCacheSaver.class);

            // Store new map reference
            registerCacheMap(filename, cache);

            intent.putExtra("com.vellerio.minchawiqisarsouar.extra.FILENAME", filename);
            // Set before starting, so a second request for the same file is skipped until the
            // saver receiver clears it.
            savingFilename = filename;
            // Started as a foreground service, so on API 26 and later the saver is expected to
            // call startForeground soon after it starts.
            ContextCompat.startForegroundService(
                this, intent);
        }
    }

    // Register cache metadata
    public static void registerCacheMap(String filename, AudioCacheMap map) {
       // Null or empty names are ignored, and a null map removes the entry. The registry is
       // static, so entries outlive any single service instance.
       if (filename != null && filename.length() > 0) {
           // Created on first registration. ConcurrentHashMap rejects null keys and values, which
           // the checks here keep out.
           if (cacheMaps == null) cacheMaps =
               new ConcurrentHashMap<String, AudioCacheMap> ();
           if (cacheMaps != null) {
               if (map != null) {
                   cacheMaps.put(filename, map);
               } else {
                   cacheMaps.remove(filename);
               }
           }
       }
    }

    // Get registered cache metadata
    public static AudioCacheMap getCacheMap(String filename) {
       // Returns null for a null or empty name, before any map is registered, or when no map is
       // registered under the name.
       AudioCacheMap map = null;
       if (filename != null && filename.length() > 0) {
          if (cacheMaps != null) {
             map = cacheMaps.get(filename);
          }
       }
       return map;
    }

    // Mark an entry as not found
    private static void markNotFound(Context context, String filename) {
        // Stores "notfound_" plus the filename as true in the private "AudioCacheService"
        // preferences. Nothing in this class clears the flag.
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs =
                context.getSharedPreferences(
                    "AudioCacheService",
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    // apply updates the in-memory preferences at once and writes to disk in the
                    // background, so isNotFound sees the flag straight away.
                    editor.apply();
                }
            }
        }
    }

    // Test if an entry is not found
    private static boolean isNotFound(Context context, String filename) {
        // Defaults to false, so an empty name or a name that was never marked is treated as
        // present and can be merged.
        boolean notFound = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs =
                context.getSharedPreferences(
                    "AudioCacheService",
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound =
                    prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return notFound;
    }
}
