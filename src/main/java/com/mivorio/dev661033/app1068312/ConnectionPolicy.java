package com.mivorio.dev661033.app1068312;

import android.os.Environment;

/**
 * Decides what the audio cache may do with the storage it lives on (see AudioCacheMap.getDirectory):
 * cached files can be played while the storage is readable, and files can be downloaded or deleted
 * only while it is writable.
 */
public final class ConnectionPolicy {

    private ConnectionPolicy() {
    }

    /**
     * @return true when files already in the cache can be read.
     */
    public static boolean isStorageAvailable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * @return true when files may be downloaded into the cache or deleted from it.
     */
    public static boolean isDownloadAllowed() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
