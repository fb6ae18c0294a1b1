/*
 * Sets a track as a system sound on the IntentService worker thread, one intent at a time.
 * onHandleIntent reads the three extras and rejects a missing or live item. copyToMediaStore then
 * builds the collection entry: on Android 10 and later it writes through the entry itself, and on
 * older versions it writes a public file before registering it. open chooses the source stream by
 * kind of address, and copy drains it into the target and closes both streams. The new entry
 * becomes the default for the type, and finish reports the outcome both as a broadcast and as a
 * toast.
 */
package com.mivorio.dev661033.app1068312;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track (a bundled asset, a file or a web file) into the shared audio collection and
 * makes it the phone's ringtone, notification sound or alarm sound (RINGTONE_TYPE, a
 * RingtoneManager type). Tells the outcome by a local RINGTONE_SET or ERROR broadcast and a toast.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.mivorio.dev661033.app1068312.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String BROADCAST_ERROR = PREFIX + "ERROR";
    private static final int TIMEOUT_MILLIS = 15000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type extra means the phone ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // A stream has no end to copy, so live items are refused before any I/O. A null item still
        // gets an error message, with an empty title.
        if (item == null || item.type.isLive()) {
            finish(BROADCAST_ERROR, getString(R.string.unable_to_set_sound, item != null ? item.title : "", soundLabel(type)));
            return;
        }
        try {
            Uri sound = copyToMediaStore(item, folder, type);
            // The default can only point at the entry once its bytes are fully in place.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            finish(BROADCAST_RINGTONE_SET, getString(R.string.sound_set, item.title, soundLabel(type)));
        } catch (IOException | RuntimeException e) {
            finish(BROADCAST_ERROR, getString(R.string.unable_to_set_sound, item.title, soundLabel(type)));
        }
    }

    /** Adds the track to the audio collection, flagged for the sound type, and returns its entry. */
    private Uri copyToMediaStore(AudioItem item, String folder, int type) throws IOException {
        String name = fileName(item);
        ContentValues values = new ContentValues();
        // An untitled item is listed under its file name, e.g. "tone.wav".
        values.put(MediaStore.MediaColumns.TITLE, item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType(name));
        values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        // For the three known types exactly one flag is true. Any other type value leaves all
        // three false, while directory() and soundLabel() still treat it as a ringtone.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The collection owns the file: it is written through the new entry, hidden until done.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory(type));
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            Uri entry = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (entry == null) {
                throw new IOException("no media entry for " + name);
            }
            try {
                copy(open(item, folder), resolver.openOutputStream(entry));
            } catch (IOException e) {
                // A failed copy removes the half-written entry so that no broken sound stays
                // listed, then rethrows so that the error branch reports it.
                resolver.delete(entry, null, null);
                throw e;
            }
            ContentValues done = new ContentValues();
            done.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(entry, done, null, null);
            return entry;
        }
        // Before Android 10 the file is written straight into the public folder for the type, and
        // the collection is told its path afterwards.
        File dir = Environment.getExternalStoragePublicDirectory(directory(type));
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        File file = new File(dir, name);
        // The file is complete before the entry is inserted, so SIZE below reads its final length.
        copy(open(item, folder), new FileOutputStream(file));
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        // getContentUriForPath picks the collection that matches where the file lies.
        Uri entry = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        if (entry == null) {
            throw new IOException("no media entry for " + file);
        }
        return entry;
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Assets are read relative to the optional folder: folder "tones" and uri "low.ogg"
            // open "tones/low.ogg".
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        if (AudioItem.isWebAddress(item.uri)) {
            HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // getResponseCode sends the request. On anything but 200 the connection is closed
            // here, because no stream is returned for copy to close.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException(item.uri + ": HTTP " + code);
            }
            return connection.getInputStream();
        }
        return new FileInputStream(item.uri.startsWith("file:") ? Uri.parse(item.uri).getPath() : item.uri);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            // resolver.openOutputStream may give null. The check turns that into an IOException,
            // and the finally block still closes the input.
            if (out == null) {
                throw new IOException("no output");
            }
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            if (out != null) {
                out.close();
            }
        }
    }

    /** The last part of the track's address, e.g. "tone.wav" for "http://host/a/tone.wav?x=1". */
    private static String fileName(AudioItem item) {
        String path = Uri.parse(item.uri).getLastPathSegment();
        return path != null && path.length() > 0 ? path : "sound";
    }

    private static String mimeType(String name) {
        String type = URLConnection.guessContentTypeFromName(name);
        // The guess comes from the name's extension alone. A name with an unknown or absent
        // extension, such as "sound", is labelled audio/mpeg.
        return type != null ? type : "audio/mpeg";
    }

    /**
     * Follows the same type mapping as soundLabel, with the default branch covering TYPE_RINGTONE
     * and any unknown value.
     */
    private static String directory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    private String soundLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                return getString(R.string.ringtone);
        }
    }

    private void finish(String action, final String message) {
        // The broadcast carries only its action and the default category. Receivers learn which
        // track it was from nothing but the toast text.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action).addCategory(Intent.CATEGORY_DEFAULT));
        // onHandleIntent runs on a worker thread without a looper, so the toast is posted to the
        // main looper to be shown.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
