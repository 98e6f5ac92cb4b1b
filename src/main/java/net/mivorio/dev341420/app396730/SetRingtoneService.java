/*
 * Handles one request per intent on the IntentService worker thread. onHandleIntent reads the
 * track, asset folder and type extras, store copies the track into shared storage and inserts its
 * MediaStore entry, and the returned content uri becomes the default sound for that type. copy
 * does the byte transfer for both storage paths and closes the stream it is handed. A null uri, an
 * IOException or a SecurityException all end in the ERROR broadcast; only a default that was
 * actually set sends RINGTONE_SET.
 */
package net.mivorio.dev341420.app396730;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the ringtone, notification sound or alarm sound: copies it (an asset of the given
 * folder, or a URL) into the shared Ringtones, Notifications or Alarms folder, adds it to the
 * MediaStore and sets it as the default of that type. Then it broadcasts RINGTONE_SET, or ERROR.
 */
public class SetRingtoneService extends IntentService {

    static final String PREFIX = "net.mivorio.dev341420.app396730.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type extra means the ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Starts as ERROR so every path that does not reach the setter reports failure.
        String result = BROADCAST_ERROR;
        try {
            Uri uri = store(item, folder, type);
            if (uri != null) {
                // Writing the system default needs the write-settings permission; without it the
                // SecurityException lands in the catch below and ERROR is sent.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = BROADCAST_RINGTONE_SET;
            }
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Copies the track under its own file name into the shared folder of the type and adds it to
     * the MediaStore. Before Android 10 the file is written by path and its path inserted; from 10
     * on the MediaStore places the file and the copy goes through the inserted entry.
     */
    private Uri store(AudioItem item, String folder, int type) throws IOException {
        // Picks the shared folder from the type, e.g. TYPE_ALARM gives Alarms; any type other than
        // notification or alarm falls to Ringtones.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The target name is the uri's last segment, e.g. "tones/bell.mp3" gives "bell.mp3", so
        // tracks with the same name in different folders share one target file.
        String name = Uri.parse(item.uri).getLastPathSegment();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // Exactly one of the three role flags is true, matching the folder chosen above, and the
        // copy is not marked as music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // Creates the folder when absent; if that fails, the FileOutputStream below throws an
            // IOException.
            dir.mkdirs();
            File file = new File(dir, name);
            copy(item, folder, new FileOutputStream(file));
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            return resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        }
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        // From Android 10 the MediaStore places the file from DISPLAY_NAME and RELATIVE_PATH, and
        // the trailing slash marks the folder.
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
        Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri != null) {
            try {
                copy(item, folder, resolver.openOutputStream(uri));
            } catch (IOException e) {
                // Removes the half-made entry so a failed copy leaves no empty track behind, then
                // rethrows so the caller sends ERROR.
                resolver.delete(uri, null, null);
                throw e;
            }
        }
        return uri;
    }

    /** Copies the track (an asset of the folder, or a URL) to out and closes out. */
    private void copy(AudioItem item, String folder, OutputStream out) throws IOException {
        try {
            InputStream in;
            // Assets are opened at folder, "/", then the item's uri, e.g. folder "tones" and uri
            // "bell.mp3" give "tones/bell.mp3"; any other item is fetched from its URL.
            if (item.isAsset()) {
                in = getAssets().open(folder + "/" + item.uri);
            } else {
                URLConnection connection = new URL(item.uri).openConnection();
                // Connecting and reading each give up after 15 seconds with an IOException rather
                // than holding the worker thread.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                in = connection.getInputStream();
            }
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
        } finally {
            // out is closed even when opening the input fails, so callers hand it over and never
            // close it themselves.
            out.close();
        }
    }
}
