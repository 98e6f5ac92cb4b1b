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
    this.this$0.clearTrackInfo();
    this.this$0.trackInfoTitle = this.item.title;
    // Without track info the fields are blanked so values from an earlier track are not shown.
    if (paramTrackInfo != null)
    {
      this.this$0.trackInfoArtist = paramTrackInfo.artist;
      this.this$0.trackInfoAlbum = paramTrackInfo.album;
      this.this$0.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.item.description;
    this.this$0.refreshTrackInfoViews();
    // The flag is set before dialog 2 is shown. Dialog 3 was already removed above.
    this.this$0.showingTrackInfo = true;
    this.this$0.prepareTrackInfoDialog();
    this.this$0.showDialog(2);
  }
}
