package com.dalravik.djpiyekabarmusayangviraltiktok;

final class Audioplayer_1598083982_4351f8487a$18 implements Runnable {
	final /* synthetic */ Audioplayer_1598083982_4351f8487a this$0;

	final /* synthetic */ AudioItem val$item;

	Audioplayer_1598083982_4351f8487a$18(Audioplayer_1598083982_4351f8487a this$0,
			AudioItem item) {
		this.this$0 = this$0;
		this.val$item = item;
	}

	@Override
	public final void run() {
		// Ends in the same state as the track-info callback with null info. The difference is that
		// access$5500 runs before the fields are set, not after.
		this.this$0.removeDialog(3);
		Audioplayer_1598083982_4351f8487a.access$5300(this.this$0);
		Audioplayer_1598083982_4351f8487a.access$5500(this.this$0);
		this.this$0.itemTitle = this.val$item.title;
		this.this$0.trackTitle = "";
		this.this$0.trackArtist = "";
		this.this$0.trackAlbum = "";
		this.this$0.trackLink = "";
		this.this$0.itemPath = this.val$item.path;
		Audioplayer_1598083982_4351f8487a.access$5100(this.this$0);
		this.this$0.showInfo = true;
		this.this$0.showDialog(2);
	}
}
