package net.mivorio.dev341420.app396730;

import android.widget.Toast;

final class Audioplayer_1625710869_30f8ec60b9$19 implements Runnable {
    final Audioplayer_1625710869_30f8ec60b9 this$0;

  Audioplayer_1625710869_30f8ec60b9$19(Audioplayer_1625710869_30f8ec60b9 paramaudioplayer)
  {
    this.this$0 = paramaudioplayer;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
