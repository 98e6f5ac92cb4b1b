/*
 * Implemented per screen and handed out by createTagCallback, one per AudioItem.
 */
package net.mivorio.dev341420.app396730;

/**
 * Shows the track info dialog for the tags found, or without tags when info is null.
 */
interface DialogCallback {
    void onTrackInfo(TrackInfo info);
}
