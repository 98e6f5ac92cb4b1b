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
    // Same as the result callback when no track info exists: only the title and description are kept, and
    // every other field is cleared before dialog 2 is shown.
    this.this$0.removeDialog(3);
    this.this$0.clearTrackInfo();
    this.this$0.prepareTrackInfoDialog();
    this.this$0.trackInfoTitle = this.item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.item.description;
    this.this$0.refreshTrackInfoViews();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
