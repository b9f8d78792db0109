package com.dalravik.djpiyekabarmusayangviraltiktok;

final class Audioplayer_1598083982_4351f8487a$17 implements TrackInfoCallback {
	final /* synthetic */ Audioplayer_1598083982_4351f8487a this$0;

	final /* synthetic */ AudioItem val$item;

	Audioplayer_1598083982_4351f8487a$17(Audioplayer_1598083982_4351f8487a this$0,
			AudioItem item) {
		this.this$0 = this$0;
		this.val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown.
		this.this$0.removeDialog(3);
		Audioplayer_1598083982_4351f8487a.access$5300(this.this$0);
		this.this$0.itemTitle = this.val$item.title;
		// Without track info, the fields are set to empty strings, so values from an earlier item
		// are not shown.
		if (info != null) {
			this.this$0.trackTitle = info.title;
			this.this$0.trackArtist = info.artist;
			this.this$0.trackAlbum = info.album;
		} else {
			this.this$0.trackTitle = "";
			this.this$0.trackArtist = "";
			this.this$0.trackAlbum = "";
		}
		// The link is always cleared, whether or not info is null.
		this.this$0.trackLink = "";
		this.this$0.itemPath = this.val$item.path;
		Audioplayer_1598083982_4351f8487a.access$5100(this.this$0);
		this.this$0.showInfo = true;
		Audioplayer_1598083982_4351f8487a.access$5500(this.this$0);
		this.this$0.showDialog(2);
	}
}
