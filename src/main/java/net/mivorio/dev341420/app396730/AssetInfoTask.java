/*
 * Background task that reads an audio asset's metadata through MediaMetadataRetriever and passes
 * its callback on to TrackInfoTask.
 */
package net.mivorio.dev341420.app396730;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset, which it closes when done.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

    AssetInfoTask(Callback<TrackInfo> callback) {
        super(callback);
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only files[0] is read, and the offset and length confine the retriever to the
            // asset's slice of the file; a failure here or while tagging yields null.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return UrlInfoTask.tags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on success and on failure, so the retriever is always released and the asset
            // descriptor closed.
            UrlInfoTask.release(retriever);
            try {
                files[0].close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
