package com.mivorio.dev661033.app1068312;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the tags of a track bundled in the assets; the descriptor is closed afterwards. */
public class AssetInfoTask extends InfoLoadTask<AssetFileDescriptor> {

    public AssetInfoTask(DialogListener listener) {
        super(listener);
    }

    @Override
    protected ShoutcastInfo load(AssetFileDescriptor asset) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            return LocalInfoTask.readTags(retriever);
        } finally {
            retriever.release();
            asset.close();
        }
    }
}
