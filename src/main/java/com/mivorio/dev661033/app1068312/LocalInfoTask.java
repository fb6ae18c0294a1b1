/*
 * Reads a track's tags on the InfoLoadTask worker thread. load picks the data-source form from the
 * address, and readTags copies five tags into a ShoutcastInfo, which the base class passes to its
 * listener.
 */
package com.mivorio.dev661033.app1068312;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.HashMap;

/** Reads the tags of a track file, given as a path, a file: URI or an http(s) address. */
public class LocalInfoTask extends InfoLoadTask<String> {

    public LocalInfoTask(DialogListener listener) {
        super(listener);
    }

    @Override
    protected ShoutcastInfo load(String uri) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Web addresses go through the overload that takes request headers, here an empty map.
            // A file: URI is cut down to its path, and anything else is taken as a plain path.
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else if (uri.startsWith("file:")) {
                retriever.setDataSource(Uri.parse(uri).getPath());
            } else {
                retriever.setDataSource(uri);
            }
            return readTags(retriever);
        } finally {
            // Release runs even when setDataSource throws, so the retriever's native resources are
            // freed on every outcome.
            retriever.release();
        }
    }

    /** The title, artist, album, year and genre tags of the retriever's source. */
    static ShoutcastInfo readTags(MediaMetadataRetriever retriever) {
        ShoutcastInfo info = new ShoutcastInfo();
        info.setSongTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        return info;
    }
}
