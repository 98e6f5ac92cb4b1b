package net.mivorio.dev341420.app396730;

import android.widget.Toast;

final class Audioplayer_1625710869_90664ada53$19 implements Runnable {
    final /* synthetic */ Audioplayer_1625710869_90664ada53 this$0;

    Audioplayer_1625710869_90664ada53$19(Audioplayer_1625710869_90664ada53 audioplayerActivity) {
        this$0 = audioplayerActivity;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed on failure as well as on success.
        this$0.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
