/*
 * A single-method hand-off of a TrackInfo to whatever shows it.
 */
package com.dalravik.djpiyekabarmusayangviraltiktok;

/**
 * Receives a track's info once it has been read; the screen's callbacks show it.
 */
interface TrackInfoCallback
{
    void onTrackInfo(TrackInfo info);
}
