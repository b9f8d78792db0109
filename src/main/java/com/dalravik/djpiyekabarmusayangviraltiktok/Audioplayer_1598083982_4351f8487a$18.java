package com.dalravik.djpiyekabarmusayangviraltiktok;

final class Audioplayer_1598083982_4351f8487a$18 implements Runnable {
	final AudioplayerActivity outer;

	final AudioItem item;

	Audioplayer_1598083982_4351f8487a$18(AudioplayerActivity outer,
			AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		// Ends in the same state as the track-info callback with null info. The difference is that
		// resetPlayer() runs before the fields are set, not after.
		this.outer.removeDialog(3);
		this.outer.release();
		this.outer.resetPlayer();
		this.outer.trackTitle = this.item.title;
		this.outer.trackGenre = "";
		this.outer.trackArtist = "";
		this.outer.trackAlbum = "";
		this.outer.trackComment = "";
		this.outer.trackUrl = this.item.url;
		this.outer.updateTrackInfo();
		this.outer.trackInfoLoaded = true;
		this.outer.showDialog(2);
	}
}
