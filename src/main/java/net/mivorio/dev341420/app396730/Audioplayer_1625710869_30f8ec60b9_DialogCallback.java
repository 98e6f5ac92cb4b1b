/*
 * Callback run when a track-info lookup for one AudioItem ends. It removes dialog 3, rewrites the
 * owner activity's track-info fields from the item and the TrackInfo, refreshes the views and
 * opens dialog 2.
 */
package net.mivorio.dev341420.app396730;

final class Audioplayer_1625710869_30f8ec60b9_DialogCallback implements DialogCallback {
    final Audioplayer_1625710869_30f8ec60b9 owner;

    final AudioItem item;

  Audioplayer_1625710869_30f8ec60b9_DialogCallback(Audioplayer_1625710869_30f8ec60b9 activity, AudioItem audioItem)
  {
    this.owner = activity;
    this.item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.owner.removeDialog(3);
    this.owner.clearTrackInfo();
    // The title comes from the captured item, not from the result, so it is set even when info is
    // null.
    this.owner.trackInfoTitle = this.item.title;
    // Without track info the fields are blanked so values from an earlier track are not shown.
    if (info != null)
    {
      this.owner.trackInfoArtist = info.artist;
      this.owner.trackInfoAlbum = info.album;
      this.owner.trackInfoYear = info.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    // The shoutcast field is blanked on both paths; no value for it is read from TrackInfo.
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.refreshTrackInfoViews();
    // The flag is set before dialog 2 is shown. Dialog 3 was already removed above.
    this.owner.showingTrackInfo = true;
    this.owner.prepareTrackInfoDialog();
    this.owner.showDialog(2);
  }
}
