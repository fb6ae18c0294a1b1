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
 * Records a finished download in a cache map that is not the current one (SET_DOWNLOADED with the
 * map's file name, the key and the path): the registered map or, if none, the map in its file is
 * marked and written back. Reports SAVED or ERROR with all extras of the request.
 */
public class AudioCacheUpdater extends IntentService {

    private final static String packageName = "com.mivorio.dev661033.app1068312";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_update_notification,
                AudioCacheSaver.savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The service's constant for this extra is private, so its value is spelled out here.
        String filename = intent.getStringExtra(packageName + ".extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        String result = ".AudioCacheUpdater.broadcast.ERROR";
        if ((packageName + ".AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction())
                && filename != null && filename.length() > 0 && key != null && key.length() > 0) {
            AtomicFile file = new AtomicFile(getFileStreamPath(filename));
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                    try {
                        FileInputStream stream = file.openRead();
                        try {
                            map.readFrom(new DataInputStream(stream));
                        } finally {
                            stream.close();
                        }
                    } catch (FileNotFoundException e) {
                        // A cache file not written yet starts with this entry.
                    }
                }
                map.setEntryFlag(key, true);
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                AudioCacheSaver.write(file, map);
                result = ".AudioCacheUpdater.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Intent broadcast = new Intent(packageName + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
