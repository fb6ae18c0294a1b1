package com.mivorio.dev661033.app1068312;

import android.content.Context;

/**
 * One entry of the audio cache: what is known about one audio uri. Instances handed out by
 * AudioCacheMap.getItem are copies, so reading their fields needs no lock.
 */
public class CacheItem {

    public enum CacheState {
        NONE(R.string.status_none),
        READY(R.string.status_ready),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error),
        PLAYING(R.string.status_playing),
        STREAMING(R.string.status_streaming),
        STOPPED(R.string.status_stopped),
        PAUSED(R.string.status_paused);

        private final int labelId;

        CacheState(int labelId) {
            this.labelId = labelId;
        }

        /**
         * @return the text a screen shows for this status.
         */
        public CharSequence getLabel(Context context) {
            return context.getText(labelId);
        }
    }

    /** Whether the file of this entry has been downloaded into the cache directory. */
    public boolean downloaded;
    /** Name of the entry's file inside the cache directory. */
    public String fileName;
    public CacheState state = CacheState.NONE;
    /** Resume position in milliseconds, -1 for none. */
    int progress = -1;
    /** Where a download of this entry is written before it is complete. */
    String tempPath;

    CacheItem(String fileName) {
        this.fileName = fileName;
    }

    CacheItem copy() {
        CacheItem item = new CacheItem(fileName);
        item.downloaded = downloaded;
        item.state = state;
        item.progress = progress;
        item.tempPath = tempPath;
        return item;
    }

    public static CacheItem empty() {
        return new CacheItem("");
    }
}
