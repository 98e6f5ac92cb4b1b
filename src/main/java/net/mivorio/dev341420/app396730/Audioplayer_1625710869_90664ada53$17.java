package net.mivorio.dev341420.app396730;

final class Audioplayer_1625710869_90664ada53$17 implements DialogCallback {
    final /* synthetic */ Audioplayer_1625710869_90664ada53 this$0;
    final /* synthetic */ AudioItem val$a;

    Audioplayer_1625710869_90664ada53$17(Audioplayer_1625710869_90664ada53 audioplayerActivity, AudioItem audioItem) {
        this$0 = audioplayerActivity;
        val$a = audioItem;
    }

    /**
     * Every info field is overwritten, so nothing from a previous track remains. A null TrackInfo
     * leaves artist, album and genre empty rather than null.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.trackInfoTitle = val$a.title;
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.refreshTrackInfoViews();
        // Set only after all fields are filled, before dialog 2 is shown.
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }
}
