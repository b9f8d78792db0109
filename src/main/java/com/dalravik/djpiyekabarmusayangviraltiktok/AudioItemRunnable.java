package com.dalravik.djpiyekabarmusayangviraltiktok;

final class AudioItemRunnable implements Runnable
{
    AudioItem audioItem;
    AudioplayerActivity activity;
    
    AudioItemRunnable( AudioplayerActivity audioplayer, AudioItem audioitem) {
    	activity = audioplayer;
    	audioItem = audioitem;    	
    }

    /**
     * Same steps as AudioItemTrackInfoCallback with no track info: resetPlayer() runs only after
     * all track fields are set, so the tapped track plays.
     */
    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.release();
        activity.trackUrl = audioItem.url;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackGenre = "";
        activity.trackComment = "";
        activity.trackTitle = audioItem.title;
        activity.updateTrackInfo();
        activity.trackInfoLoaded = true;
        activity.resetPlayer();
        activity.showDialog(2);
    }
}
