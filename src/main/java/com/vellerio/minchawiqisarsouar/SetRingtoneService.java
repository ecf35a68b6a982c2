/*
 * Runs queued intents one at a time on a worker thread. Each one reads a track from the app's
 * assets or the download cache, then inserts a media store audio row flagged for the chosen sound
 * type. The bytes are copied into that row and it becomes the phone's default sound of that type.
 * The result is reported as a local RINGTONE_SET or ERROR broadcast.
 */
package com.vellerio.minchawiqisarsouar;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the phone's ringtone (type 1), notification sound (2) or alarm sound (4): adds it
 * to the media store's shared storage as that kind of sound, copies it there and sets it as the
 * default one.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.vellerio.minchawiqisarsouar.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // With no type given, the track becomes the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Starts as ERROR and is replaced only after every step succeeds, so any failure
        // broadcasts ERROR.
        Intent result = new Intent(PREFIX + "ERROR");
        try (InputStream in = open(item, folder)) {
            // The alarm and notification types get their own folders; any other type, ringtone
            // included, goes to the ringtones folder.
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
            ContentValues values = new ContentValues();
            // The file name is the URL's last path segment, for example "sounds/bell.mp3" gives
            // "bell.mp3".
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, Uri.parse(item.url).getLastPathSegment());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            // Exactly one flag is true for types 1, 2 and 4; for any other type all three are
            // false.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (sound == null) {
                // Thrown so a failed insert takes the same ERROR path as a failed read or copy.
                throw new IOException("The media store took no " + item.url);
            }
            try (OutputStream out = getContentResolver().openOutputStream(sound)) {
                in.transferTo(out);
            }
            // Reached only when the whole file has been copied, so the default never points at a
            // partly written row.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            result = new Intent(PREFIX + "RINGTONE_SET");
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** The track's bytes: from the app's assets, else from its downloaded file. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // A non-empty folder is joined in front of the asset name: folder "tones" with url
            // "bell.mp3" opens "tones/bell.mp3".
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
        }
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        // A track that is neither an asset nor in the download cache cannot be read, so it ends in
        // the ERROR broadcast.
        if (cache == null || !cache.isCached(item.url)) {
            throw new IOException(item.url + " is not downloaded");
        }
        return new FileInputStream(cache.getPath(item.url));
    }
}
