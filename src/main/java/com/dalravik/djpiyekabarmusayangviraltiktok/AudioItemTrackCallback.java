/*
 * Adapts track-loader callbacks for one AudioItem to the player activity: each result goes to
 * handleTrackResult together with the item, and a message is kept as the activity's error only for
 * codes -1 and -3.
 */
package com.dalravik.djpiyekabarmusayangviraltiktok;

final class AudioItemTrackCallback implements TrackInfoLoader.TrackCallback
{
    AudioItem audioItem;
    AudioplayerActivity activity;
    
    AudioItemTrackCallback( AudioplayerActivity audioplayer, AudioItem audioitem) {
    	activity = audioplayer;
    	audioItem = audioitem;    	
    }

    @Override
    public final void onResult( TrackResult trackResult)
    {
        activity.handleTrackResult( audioItem, trackResult);
    }

    @Override
    public final void onMessage( String message, int code)
    {
        if (code == -3 || code == -1)
        {
            activity.errorMessage = message;
        }
    }
}
