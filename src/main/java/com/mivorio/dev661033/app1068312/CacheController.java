package com.mivorio.dev661033.app1068312;

/**
 * What a screen or its list adapter may ask of the audio cache: the status and the resume
 * position stored for a key (an audio uri). AudioCacheService implements it.
 */
public interface CacheController {

    /**
     * Told of every change of an entry's status.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }

    /**
     * @return the stored resume position of the key in milliseconds, or -1 when there is none.
     */
    int getProgress(String key);

    /**
     * @return the status of the key, NONE when the cache does not know it.
     */
    CacheItem.CacheState getStatus(String key);
}
