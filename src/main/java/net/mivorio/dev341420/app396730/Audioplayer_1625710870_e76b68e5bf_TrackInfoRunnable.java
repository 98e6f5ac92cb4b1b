/*
 * Returned by createTitleOnlyRunnable for when no tag data is used: apart from title and
 * description, every field of the owner's track info is set to an empty string.
 */
package net.mivorio.dev341420.app396730;

/**
 * Fallback that shows track info with only the item's title and description. Unlike the
 * DialogCallback, it prepares the dialog before filling the fields.
 */
final class Audioplayer_1625710870_e76b68e5bf_TrackInfoRunnable implements Runnable {

    final Audioplayer_1625710870_e76b68e5bf audioplayer;

    final AudioItem audioItem;

    Audioplayer_1625710870_e76b68e5bf_TrackInfoRunnable(Audioplayer_1625710870_e76b68e5bf audioplayer, AudioItem audioItem) {
        this.audioplayer = audioplayer;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.audioplayer.removeDialog(3);
        this.audioplayer.clearTrackInfo();
        // prepareTrackInfoDialog sees the cleared fields, not the item's, because the fields are
        // assigned only after it.
        this.audioplayer.prepareTrackInfoDialog();
        this.audioplayer.trackInfoTitle = this.audioItem.title;
        this.audioplayer.trackInfoArtist = "";
        this.audioplayer.trackInfoAlbum = "";
        this.audioplayer.trackInfoYear = "";
        this.audioplayer.trackInfoShoutcast = "";
        this.audioplayer.trackInfoDescription = this.audioItem.description;
        this.audioplayer.refreshTrackInfoViews();
        // showingTrackInfo is already true when showDialog(2) runs.
        this.audioplayer.showingTrackInfo = true;
        this.audioplayer.showDialog(2);
    }
}
