package com.dalravik.djpiyekabarmusayangviraltiktok;

final class AudioItemRunnable implements Runnable
{
    AudioItem audioItem;
    AudioplayerActivity activity;
    
    AudioItemRunnable( AudioplayerActivity Audioplayer, AudioItem audioitem) {
    	activity = Audioplayer;
    	audioItem = audioitem;    	
    }

    /**
     * Same steps as AudioItemTrackInfoCallback with no track info, except resetPlayer() runs
     * before the track fields are set, not after.
     */
    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.release();
        activity.resetPlayer();
        activity.trackUrl = audioItem.url;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackGenre = "";
        activity.trackComment = "";
        activity.trackTitle = audioItem.title;
        activity.updateTrackInfo();
        activity.trackInfoLoaded = true;
        activity.showDialog(2);
    }
}
