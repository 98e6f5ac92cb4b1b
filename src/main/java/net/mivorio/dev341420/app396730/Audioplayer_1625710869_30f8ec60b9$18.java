package net.mivorio.dev341420.app396730;

final class Audioplayer_1625710869_30f8ec60b9$18 implements Runnable {
    final Audioplayer_1625710869_30f8ec60b9 this$0;

    final AudioItem item;

  Audioplayer_1625710869_30f8ec60b9$18(Audioplayer_1625710869_30f8ec60b9 paramaudioplayer, AudioItem paramAudioItem)
  {
    this.this$0 = paramaudioplayer;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    // Same as the result callback when no track info exists: only the title and path are kept, and
    // every other field is cleared before dialog 2 is shown.
    this.this$0.removeDialog(3);
    Audioplayer_1625710869_30f8ec60b9.access$5400(this.this$0);
    Audioplayer_1625710869_30f8ec60b9.access$5600(this.this$0);
    this.this$0.infoTitle = this.item.title;
    this.this$0.infoArtist = "";
    this.this$0.infoAlbum = "";
    this.this$0.infoGenre = "";
    this.this$0.infoComment = "";
    this.this$0.infoPath = this.item.path;
    Audioplayer_1625710869_30f8ec60b9.access$5100(this.this$0);
    this.this$0.trackInfoLoaded = true;
    this.this$0.showDialog(2);
  }
}
