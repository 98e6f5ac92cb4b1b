/*
 * Reads the artist, album and year tags of one URL off the main thread. doInBackground points a
 * MediaMetadataRetriever at the URL with an empty header map, copies the three tags into a new
 * TrackInfo through tags, and always frees the retriever through release. It gives null when the
 * retriever throws a RuntimeException.
 */
package net.mivorio.dev341420.app396730;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of the track at a URL.
 */
final class UrlInfoTask extends TrackInfoTask<String, TrackInfo> {

    UrlInfoTask(Callback<TrackInfo> callback) {
        super(callback);
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first argument is read; any further URLs are ignored.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return tags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            // A null result is what the callback receives for a URL that cannot be read.
            return null;
        } finally {
            release(retriever);
        }
    }

    static TrackInfo tags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // release declares IOException from API 29 on; there is nothing left to free.
        }
    }
}
