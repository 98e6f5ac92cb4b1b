/*
 * Callback for a finished track-info lookup of one AudioItem on its owner activity. It rewrites
 * the activity's track-info fields from the item and the TrackInfo, refreshes the views, sets
 * showingTrackInfo and opens dialog 2.
 */
package net.mivorio.dev341420.app396730;

final class Audioplayer_1625710869_967768a9a8_DialogCallback implements DialogCallback {

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before the activity fields are refilled and dialog 2 is shown.
        activity.removeDialog(3);

        activity.clearTrackInfo();

        activity.trackInfoTitle = item.title;
        // Without track info, artist, album and year are blanked so values from a previously
        // shown item don't remain. The comment field is always cleared.
        if( trackInfo != null ) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        // On both paths the description comes from the captured item, read when the callback runs.
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }

    /**
     * Both fields are set once in the constructor and read only by onTrackInfo.
     */
    final Audioplayer_1625710869_967768a9a8 activity;
    final AudioItem item;

    Audioplayer_1625710869_967768a9a8_DialogCallback(Audioplayer_1625710869_967768a9a8 activity, AudioItem audioItem)
    {
        this.activity = activity;
        item = audioItem;
    }
}
