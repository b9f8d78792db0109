package com.dalravik.djpiyekabarmusayangviraltiktok;

final class Audioplayer_1598083982_4351f8487a$17 implements TrackInfoCallback {
	final /* synthetic */ AudioplayerActivity this$0;

	final /* synthetic */ AudioItem val$item;

	Audioplayer_1598083982_4351f8487a$17(AudioplayerActivity this$0,
			AudioItem item) {
		this.this$0 = this$0;
		this.val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown.
		this.this$0.removeDialog(3);
		this.this$0.release();
		this.this$0.trackTitle = this.val$item.title;
		// Without track info, the fields are set to empty strings, so values from an earlier item
		// are not shown.
		if (info != null) {
			this.this$0.trackGenre = info.genre;
			this.this$0.trackArtist = info.artist;
			this.this$0.trackAlbum = info.album;
		} else {
			this.this$0.trackGenre = "";
			this.this$0.trackArtist = "";
			this.this$0.trackAlbum = "";
		}
		// The comment is always cleared, whether or not info is null.
		this.this$0.trackComment = "";
		this.this$0.trackUrl = this.val$item.url;
		this.this$0.updateTrackInfo();
		this.this$0.trackInfoLoaded = true;
		this.this$0.resetPlayer();
		this.this$0.showDialog(2);
	}
}
