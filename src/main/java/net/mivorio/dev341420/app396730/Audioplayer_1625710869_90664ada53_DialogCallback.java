/*
 * Applies the result of a track-info lookup for one AudioItem to its owner activity. Dialog 3 is
 * removed, the owner's track-info fields are rewritten from the item and the TrackInfo, the views
 * are refreshed and dialog 2 is opened.
 */
package net.mivorio.dev341420.app396730;

final class Audioplayer_1625710869_90664ada53_DialogCallback implements DialogCallback {
    final Audioplayer_1625710869_90664ada53 owner;
    final AudioItem item;

    Audioplayer_1625710869_90664ada53_DialogCallback(Audioplayer_1625710869_90664ada53 audioplayerActivity, AudioItem audioItem) {
        owner = audioplayerActivity;
        item = audioItem;
    }

    /**
     * Every info field is overwritten, so nothing from a previous track remains. A null TrackInfo
     * leaves artist, album and year empty rather than null.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        // Title and description come from the captured item rather than the result, so they still
        // appear when trackInfo is null.
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        // Set only after all fields are filled, before dialog 2 is shown.
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
