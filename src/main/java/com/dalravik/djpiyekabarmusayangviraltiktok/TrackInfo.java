/*
 * An immutable holder; when TrackInfoLoader builds one, each missing field is already "", so none
 * of the three is null.
 */
package com.dalravik.djpiyekabarmusayangviraltiktok;

/**
 * A track's artist, album and genre as read from its metadata.
 */
final class TrackInfo
{
    final String artist;
    final String album;
    final String genre;

    TrackInfo(String artist, String album, String genre)
    {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
