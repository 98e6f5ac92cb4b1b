/*
 * Fills the owning activity's track info fields from an AudioItem and an optional TrackInfo, then
 * removes dialog 3 and shows dialog 2.
 */
package net.mivorio.dev341420.app396730;

final class Audioplayer_1625710868_f29d1b5c8e_DialogCallback
        implements DialogCallback {
    final Audioplayer_1625710868_f29d1b5c8e owner;

    final AudioItem item;

    Audioplayer_1625710868_f29d1b5c8e_DialogCallback(
            Audioplayer_1625710868_f29d1b5c8e activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null TrackInfo leaves artist, album and year blank; title and description always come
        // from the item.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The views are refreshed before the dialog is prepared and shown.
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
