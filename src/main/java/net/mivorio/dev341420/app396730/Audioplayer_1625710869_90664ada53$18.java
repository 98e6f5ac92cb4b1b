package net.mivorio.dev341420.app396730;

final class Audioplayer_1625710869_90664ada53$18 implements Runnable {
    final /* synthetic */ Audioplayer_1625710869_90664ada53 this$0;
    final /* synthetic */ AudioItem val$a;

    Audioplayer_1625710869_90664ada53$18(Audioplayer_1625710869_90664ada53 audioplayerActivity, AudioItem audioItem) {
        this$0 = audioplayerActivity;
        val$a = audioItem;
    }

    /**
     * Same field values as a null TrackInfo: only title and description are kept, and the rest are
     * emptied.
     */
    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.prepareTrackInfoDialog();
        this$0.trackInfoTitle = val$a.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.refreshTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
