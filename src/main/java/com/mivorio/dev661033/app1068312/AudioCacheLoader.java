/*
 * Loads a saved cache map on the service's worker thread, hands it to AudioCacheService only once
 * fully read, and answers each request with a local broadcast whose action names the outcome.
 */
package com.mivorio.dev661033.app1068312;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.AtomicFile;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a cache map file from the app's files folder, registers the map under the file name with
 * AudioCacheService.registerCacheMap and reports LOADED, FILE_NOT_FOUND or ERROR. The file name
 * and the merge flag of the request go back with the result.
 */
public class AudioCacheLoader extends IntentService {

    private final static String packageName = "com.mivorio.dev661033.app1068312";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // ERROR is the default, so a blank file name or a read failure reports it.
        String result = ".AudioCacheLoader.broadcast.ERROR";
        if (filename != null && filename.length() > 0) {
            // Default capacity, no delete listener: trimming in readFrom drops extra idle entries
            // and their files without any report.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
            try {
                FileInputStream stream = new AtomicFile(getFileStreamPath(filename)).openRead();
                try {
                    map.readFrom(new DataInputStream(stream));
                } finally {
                    stream.close();
                }
                // Reached only after readFrom succeeded, so a half-read map is never registered.
                AudioCacheService.registerCacheMap(filename, map);
                result = ".AudioCacheLoader.broadcast.LOADED";
            } catch (FileNotFoundException e) {
                result = ".AudioCacheLoader.broadcast.FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Intent broadcast = new Intent(packageName + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        // The request's merge flag is echoed back, false when absent.
        broadcast.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,
                intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
