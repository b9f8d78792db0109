/*
 * Run when track info cannot be fetched: closes dialog 3, the one the track-info callbacks close,
 * and shows a long toast about the failure.
 */
package com.dalravik.djpiyekabarmusayangviraltiktok;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
    AudioplayerActivity activity;

    TrackInfoErrorRunnable( AudioplayerActivity audioplayer) {
    	activity = audioplayer;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText( activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
