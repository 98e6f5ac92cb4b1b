package net.mivorio.dev341420.app396730;

final class Audioplayer_1625710869_30f8ec60b9$17 implements DialogCallback {
    final Audioplayer_1625710869_30f8ec60b9 this$0;

    final AudioItem item;

  Audioplayer_1625710869_30f8ec60b9$17(Audioplayer_1625710869_30f8ec60b9 paramaudioplayer, AudioItem paramAudioItem)
  {
    this.this$0 = paramaudioplayer;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.this$0.removeDialog(3);
    Audioplayer_1625710869_30f8ec60b9.access$5400(this.this$0);
    this.this$0.infoTitle = this.item.title;
    // Without track info the fields are blanked so values from an earlier track are not shown.
    if (paramTrackInfo != null)
    {
      this.this$0.infoArtist = paramTrackInfo.artist;
      this.this$0.infoAlbum = paramTrackInfo.album;
      this.this$0.infoGenre = paramTrackInfo.year;
    }
    else
    {
      this.this$0.infoArtist = "";
      this.this$0.infoAlbum = "";
      this.this$0.infoGenre = "";
    }
    this.this$0.infoComment = "";
    this.this$0.infoPath = this.item.path;
    Audioplayer_1625710869_30f8ec60b9.access$5100(this.this$0);
    // The flag is set before dialog 2 is shown. Dialog 3 was already removed above.
    this.this$0.trackInfoLoaded = true;
    Audioplayer_1625710869_30f8ec60b9.access$5600(this.this$0);
    this.this$0.showDialog(2);
  }
}
