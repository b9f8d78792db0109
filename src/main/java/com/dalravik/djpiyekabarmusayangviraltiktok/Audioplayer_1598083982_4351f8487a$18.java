package com.dalravik.djpiyekabarmusayangviraltiktok;

final class Audioplayer_1598083982_4351f8487a$18 implements Runnable {
	final /* synthetic */ AudioplayerActivity this$0;

	final /* synthetic */ AudioItem val$item;

	Audioplayer_1598083982_4351f8487a$18(AudioplayerActivity this$0,
			AudioItem item) {
		this.this$0 = this$0;
		this.val$item = item;
	}

	@Override
	public final void run() {
		// Ends in the same state as the track-info callback with null info. The difference is that
		// resetPlayer() runs before the fields are set, not after.
		this.this$0.removeDialog(3);
		this.this$0.release();
		this.this$0.resetPlayer();
		this.this$0.trackTitle = this.val$item.title;
		this.this$0.trackGenre = "";
		this.this$0.trackArtist = "";
		this.this$0.trackAlbum = "";
		this.this$0.trackComment = "";
		this.this$0.trackUrl = this.val$item.url;
		this.this$0.updateTrackInfo();
		this.this$0.trackInfoLoaded = true;
		this.this$0.showDialog(2);
	}
}
