/*
 * Runs queued download requests one at a time on a worker thread. Each request is checked for a
 * pending cancel and skipped when its target already exists; otherwise it is fetched over HTTP and
 * streamed to the target path while progress is broadcast. onStartCommand sees every intent as it
 * arrives and records CANCEL requests in a shared set, which the worker consumes before and during
 * a download. Every broadcast carries the request's URI, path, cache filename and autoplay extras,
 * so a receiver can match it to its request.
 */
package com.vellerio.minchawiqisarsouar;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time, and reports each step by local
 * broadcast. A CANCEL for FROM_URI stops its download, queued or running, and removes the partial
 * file.
 */
public class FileDownloader extends IntentService {
    private static final String BROADCAST = "com.vellerio.minchawiqisarsouar.FileDownloader.broadcast.";
    private static final String EXTRA = "com.vellerio.minchawiqisarsouar.extra.";
    private static final String ACTION_CANCEL = "com.vellerio.minchawiqisarsouar.FileDownloader.action.CANCEL";

    /**
     * The main thread adds to it and the worker thread removes from it; a URI stays there until a
     * request for that URI consumes the cancel.
     */
    private static final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs as the intent arrives, before it waits behind the current download, so a cancel
        // takes effect in the middle of a transfer.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (fromUri != null) {
                cancelled.add(fromUri);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private Intent report(Intent request, String name) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        for (String extra : new String[] {"FROM_URI", "TO_PATH", "AUDIO_CACHE_FILENAME"}) {
            intent.putExtra(EXTRA + extra, request.getStringExtra(EXTRA + extra));
        }
        intent.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        intent.putExtra(EXTRA + "AUTOPLAY_INTENT", (android.os.Parcelable) request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // The superclass still queues the cancel intent, but its work was already done on arrival.
        if (ACTION_CANCEL.equals(request.getAction())) {
            return;
        }
        String fromUri = request.getStringExtra(EXTRA + "FROM_URI");
        File target = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        // Removing the URI consumes the cancel, so the next request for the same URI downloads
        // normally.
        if (cancelled.remove(fromUri)) {
            send(report(request, "CANCELLED"));
            return;
        }
        // An existing file is reported as downloaded without any network request unless OVERWRITE
        // is set.
        if (target.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            send(report(request, "DOWNLOADED"));
            return;
        }
        send(report(request, "DOWNLOADING"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException(getString(R.string.error_download_status, status));
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null) {
                // Parameters are dropped before the check. Example: "audio/mpeg; charset=UTF-8"
                // gives "audio/mpeg".
                String mimeType = type.split(";")[0].trim();
                if (unacceptable.contains(mimeType)) {
                    throw new IOException(getString(R.string.error_download_type, mimeType));
                }
            }
            // This is -1 when the server sends no length; receivers get that value unchanged in
            // TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long done = 0;
            target.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // Cancel is checked after each read of up to 16384 bytes, and the partial file
                    // is removed before reporting.
                    if (cancelled.remove(fromUri)) {
                        out.close();
                        target.delete();
                        send(report(request, "CANCELLED"));
                        return;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // A progress broadcast goes out for every chunk written.
                    Intent progress = report(request, "PROGRESS");
                    progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
                    progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                    send(progress);
                }
            }
            send(report(request, "DOWNLOADED"));
        } catch (IOException e) {
            // When an OVERWRITE request fails, this also removes the file that existed before it.
            target.delete();
            Intent error = report(request, "ERROR");
            error.putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage());
            send(error);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
