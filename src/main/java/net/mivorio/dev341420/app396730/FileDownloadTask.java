/*
 * Streams one HTTP response into a file. Unacceptable content types are rejected first, then the
 * body is copied in 8192-byte reads while the caller's ProgressCallback receives the total size,
 * sets the report step and may stop the copy. The connection and both streams are closed in
 * finally blocks, so every exit, an exception included, releases them.
 */
package net.mivorio.dev341420.app396730;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL into a file over HTTP, reporting progress once per chunk.
 */
public class FileDownloadTask {
    public interface ProgressCallback {
        void setTotalBytes(long totalBytes);

        /** Returns true to stop the download. */
        boolean onProgress(long downloadedBytes);

        int getChunkSize();
    }

    /**
     * A content type in unacceptableMimeTypes fails with an IOException naming it. A stopped
     * download deletes the partial file.
     */
    public static void download(String url, File file, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setInstanceFollowRedirects(true);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            InputStream in = connection.getInputStream();
            String contentType = connection.getContentType();
            // The type is compared without its parameters and in lower case, so "Text/HTML;
            // charset=utf-8" is checked as "text/html". The check runs after getInputStream, so
            // the response has already been received.
            if (contentType != null && unacceptableMimeTypes != null
                    && unacceptableMimeTypes.contains(contentType.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable content type " + contentType + " for " + url);
            }
            // An unknown length, which comes back as -1, is reported as 0.
            callback.setTotalBytes(Math.max(connection.getContentLength(), 0));
            int chunkSize = callback.getChunkSize();
            long downloaded = 0;
            // A report is due each time the running total reaches the next step, and nextReport
            // moves on one chunk per report. With chunkSize 10000 and full 8192-byte reads,
            // reports come at 16384 (next 20000), 24576 (next 30000) and 32768 (next 40000). A
            // chunkSize of 0 reports after every read.
            long nextReport = chunkSize;
            boolean stopped = false;
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    downloaded += count;
                    if (downloaded >= nextReport) {
                        nextReport += chunkSize;
                        if (callback.onProgress(downloaded)) {
                            stopped = true;
                            break;
                        }
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (stopped) {
                // Only a stopped download deletes the file; a read error propagates before this
                // check and leaves the partial file in place.
                file.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
