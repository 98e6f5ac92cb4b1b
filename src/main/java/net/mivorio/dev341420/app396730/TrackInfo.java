/*
 * Holds the artist, album and year of a track as plain strings.
 */
package net.mivorio.dev341420.app396730;

/**
 * The tags of a track; a tag it lacks is null.
 */
final class TrackInfo {
    String artist;
    String album;
    String year;
}
