/*
 * Holds an AudioCacheService and a file's absolute path, and implements FileDeleteTask's result
 * callback, whose onResult receives the deletion's success flag.
 */
package net.mivorio.dev341420.app396730;

/**
 * Delete callback for a merged cache file, holding the service and absolute path.
 */
final class AudioCacheService_MergedFileDeleteCallback implements FileDeleteTask.FileDeleteCallback {
    final AudioCacheService service;
    final String absolutePath;

    AudioCacheService_MergedFileDeleteCallback(AudioCacheService service, String absolutePath) {
        this.service = service;
        this.absolutePath = absolutePath;
    }

    @Override
    public final void onResult(boolean success) {
    }
}
