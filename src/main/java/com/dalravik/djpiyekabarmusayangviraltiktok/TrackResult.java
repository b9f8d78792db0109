/*
 * The two fields give three cases: info set and not failed, info null and not failed, or info null
 * and failed.
 */
package com.dalravik.djpiyekabarmusayangviraltiktok;

/**
 * What TrackInfoLoader got from a track: its info, no info (null) when it has nothing to read, or
 * a failure to read it.
 */
final class TrackResult
{
    final TrackInfo info;
    final boolean failed;

    TrackResult(TrackInfo info, boolean failed)
    {
        this.info = info;
        this.failed = failed;
    }
}
