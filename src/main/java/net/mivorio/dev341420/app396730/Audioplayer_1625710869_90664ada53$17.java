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
        Audioplayer_1625710869_90664ada53.access$5400(this$0);
        this$0.infoTitle = val$a.title;
        if (trackInfo != null) {
            this$0.infoArtist = trackInfo.artist;
            this$0.infoAlbum = trackInfo.album;
            this$0.infoGenre = trackInfo.year;
        } else {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
        }
        this$0.infoComment = "";
        this$0.infoLocation = val$a.location;
        Audioplayer_1625710869_90664ada53.access$5100(this$0);
        // Set only after all fields are filled, before dialog 2 is shown.
        this$0.trackInfoReady = true;
        Audioplayer_1625710869_90664ada53.access$5600(this$0);
        this$0.showDialog(2);
    }
}
