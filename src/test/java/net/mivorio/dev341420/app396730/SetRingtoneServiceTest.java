package net.mivorio.dev341420.app396730;

import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    static final String S = "net.mivorio.dev341420.app396730.SetRingtoneService.";

    @Test
    public void anAssetTrackBecomesTheRingtone() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(ctx, SetRingtoneService.class)
                .putExtra(S + "AUDIO_ITEM", new AudioItem("Tone A", "", "track_1.wav", AudioItem.TrackType.ASSET))
                .putExtra(S + "AUDIO_FOLDER", "Audioplayer_1625710868_47407e7c3b/playlist_5")
                .putExtra(S + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(ctx, RingtoneManager.TYPE_RINGTONE);
        try (Cursor c = ctx.getContentResolver().query(ringtone, new String[] {MediaStore.MediaColumns.DATA,
                MediaStore.Audio.AudioColumns.IS_RINGTONE}, null, null, null);
             AssetFileDescriptor asset = ctx.getAssets().openFd("Audioplayer_1625710868_47407e7c3b/playlist_5/track_1.wav")) {
            assertTrue(c.moveToFirst());
            File file = new File(c.getString(0));
            assertEquals("Ringtones", file.getParentFile().getName());
            assertEquals(asset.getLength(), file.length());
            assertEquals(1, c.getInt(1));
        }
    }
}
