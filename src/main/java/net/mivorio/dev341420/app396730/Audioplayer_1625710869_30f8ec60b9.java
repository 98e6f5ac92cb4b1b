/*
 * Configures another player screen of Audioplayer_1625710869_bfb160fbc3 by overriding the base
 * class's per-screen methods. Playlist state and status checks are forwarded to static methods of
 * Audioplayer_1625710869_30f8ec60b9_PlaylistManager, so the playlist lives outside this activity
 * instance. The remaining overrides return this screen's array and layout ids, file names and
 * title id. They also build the four track-info helpers that call back into this activity.
 */
package net.mivorio.dev341420.app396730;

import android.content.Intent;

/**
 * The "Pings and feed" player screen: the screen of Audioplayer_1625710869_bfb160fbc3 with its own
 * PlaylistManager, playlist, files, title and track-info helpers.
 */
public class Audioplayer_1625710869_30f8ec60b9 extends Audioplayer_1625710869_bfb160fbc3 {
    /**
     * The class object and prefix must refer to the same manager. Here the prefix comes from
     * getActionPrefix.
     */
    @Override
    Class<?> getPlaylistManagerClass() { return Audioplayer_1625710869_30f8ec60b9_PlaylistManager.class; }
    @Override
    String getPlaylistManagerPrefix() { return Audioplayer_1625710869_30f8ec60b9_PlaylistManager.getActionPrefix(); }
    @Override
    Intent createPlaylistLoadIntent(String fileName) { return Audioplayer_1625710869_30f8ec60b9_PlaylistManager.createLoadIntent(this, fileName); }
    /**
     * These static calls pass no instance, so all instances of this screen share whatever playlist
     * the manager holds.
     */
    @Override
    Playlist getManagerPlaylist() { return Audioplayer_1625710869_30f8ec60b9_PlaylistManager.getCurrentPlaylist(); }
    @Override
    void setManagerPlaylist(Playlist playlist) { Audioplayer_1625710869_30f8ec60b9_PlaylistManager.setCurrentPlaylist(playlist); }
    @Override
    PlaylistStatus readPlaylistStatus() { return Audioplayer_1625710869_30f8ec60b9_PlaylistManager.readStatus(this); }
    /**
     * Here the loading and saving checks map to the manager's isBusyLoading and isBusySaving,
     * while the expanding check maps to isExpanding.
     */
    @Override
    boolean isPlaylistLoadingOrExpanding() { return Audioplayer_1625710869_30f8ec60b9_PlaylistManager.isBusyLoading(this); }
    @Override
    boolean isPlaylistExpanding() { return Audioplayer_1625710869_30f8ec60b9_PlaylistManager.isExpanding(this); }
    @Override
    boolean isPlaylistSavingOrExpanding() { return Audioplayer_1625710869_30f8ec60b9_PlaylistManager.isBusySaving(this); }
    @Override
    int getTrackFilesId() { return R.array.Audioplayer_1625710869_30f8ec60b9_track_files; }
    @Override
    int getTrackTitlesId() { return R.array.Audioplayer_1625710869_30f8ec60b9_track_titles; }
    @Override
    int getTrackDescriptionsId() { return R.array.Audioplayer_1625710869_30f8ec60b9_track_descriptions; }
    @Override
    int getTrackTypesId() { return R.array.Audioplayer_1625710869_30f8ec60b9_track_types; }
    @Override
    int getTrackRowLayoutId() { return R.layout.audio_list_row_audioplayer_1625710869_30f8ec60b9; }
    /**
     * These names carry this screen's class-name prefix, which keeps them apart from the other
     * screens' playlist, cache and folder names.
     */
    @Override
    String getPlaylistFileName() { return "Audioplayer_1625710869_30f8ec60b9_playlist.json"; }
    @Override
    String getCacheFileName() { return "Audioplayer_1625710869_30f8ec60b9_cache.dat"; }
    @Override
    String getPlaylistFolder() { return "Audioplayer_1625710869_30f8ec60b9/playlist_1"; }
    @Override
    int getTitleId() { return R.string.Audioplayer_1625710869_30f8ec60b9_activity_title; }
    /**
     * Each factory makes a fresh helper bound to this activity. All but the failure runnable also
     * hold the given item.
     */
    @Override
    TrackResolver.ItemInfoListener createStreamListener(AudioItem item) { return new Audioplayer_1625710869_30f8ec60b9_ItemInfoListener(this, item); }
    @Override
    DialogCallback createTagCallback(AudioItem item) { return new Audioplayer_1625710869_30f8ec60b9_DialogCallback(this, item); }
    @Override
    Runnable createTitleOnlyRunnable(AudioItem item) { return new Audioplayer_1625710869_30f8ec60b9_TrackInfoRunnable(this, item); }
    @Override
    Runnable createFailureRunnable() { return new Audioplayer_1625710869_30f8ec60b9_ErrorToastRunnable(this); }
}
