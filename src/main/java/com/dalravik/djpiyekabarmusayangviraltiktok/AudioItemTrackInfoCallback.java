/*
 * Applies fetched track info for one AudioItem to the player activity. It closes dialog 3,
 * releases the player, and copies the item's URL and title plus any artist, album and genre into
 * the activity, using empty strings when info is null. It then refreshes the display, marks info
 * as loaded, restarts the player and shows dialog 2.
 */
package com.dalravik.djpiyekabarmusayangviraltiktok;

final class AudioItemTrackInfoCallback implements TrackInfoCallback
{
    AudioItem audioItem;
    AudioplayerActivity activity;
    
    AudioItemTrackInfoCallback( AudioplayerActivity audioplayer, AudioItem audioitem) {
    	activity = audioplayer;
    	audioItem = audioitem;
    }

    @Override
    public final void onTrackInfo( TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.release();
        activity.trackUrl = audioItem.url;

        if (trackinfo != null) {
	        activity.trackArtist = trackinfo.artist;
	        activity.trackAlbum = trackinfo.album;
	        activity.trackGenre = trackinfo.genre;
        } else {
        	// Avoid null values when no track info is available
	        activity.trackArtist = "";
	        activity.trackAlbum = "";
	        activity.trackGenre = "";
        }

        activity.trackComment = "";
        activity.trackTitle = audioItem.title;
        activity.updateTrackInfo();
        activity.trackInfoLoaded = true;
        activity.resetPlayer();
        activity.showDialog(2);
    }
}
