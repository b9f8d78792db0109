/*
 * Track-info callback for one AudioItem that closes dialog 3, releases the player, fills the
 * activity's track fields from the info or with blanks when it is null, then refreshes the
 * display, marks info loaded, resets the player and shows dialog 2.
 */
package com.dalravik.djpiyekabarmusayangviraltiktok;

final class Audioplayer_1598083982_4351f8487a$17 implements TrackInfoCallback {
	final AudioplayerActivity outer;

	final AudioItem item;

	Audioplayer_1598083982_4351f8487a$17(AudioplayerActivity outer,
			AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.outer.removeDialog(3);
		this.outer.release();
		this.outer.trackTitle = this.item.title;
		if (info != null) {
			this.outer.trackGenre = info.genre;
			this.outer.trackArtist = info.artist;
			this.outer.trackAlbum = info.album;
		} else {
			this.outer.trackGenre = "";
			this.outer.trackArtist = "";
			this.outer.trackAlbum = "";
		}
		// The comment is always cleared, whether or not info is null.
		this.outer.trackComment = "";
		// Title and URL come from the item even when info is null.
		this.outer.trackUrl = this.item.url;
		this.outer.updateTrackInfo();
		this.outer.trackInfoLoaded = true;
		this.outer.resetPlayer();
		this.outer.showDialog(2);
	}
}
