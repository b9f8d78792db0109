package com.dalravik.djpiyekabarmusayangviraltiktok;

final class Audioplayer_1598083982_4351f8487a$16 implements TrackInfoLoader.TrackCallback {
	final /* synthetic */ AudioplayerActivity this$0;

	final /* synthetic */ AudioItem val$item;

	Audioplayer_1598083982_4351f8487a$16(AudioplayerActivity this$0,
			AudioItem item) {
		this.this$0 = this$0;
		this.val$item = item;
	}

	@Override
	public final void onResult(TrackResult result) {
		// The item captured when this callback was created is passed along with the result.
		this.this$0.handleTrackResult(this.val$item, result);
	}

	@Override
	public final void onMessage(String message, int statusCode) {
		// Only codes -3 and -1 store the message. Every other code is ignored.
		switch (statusCode) {
		case -3:
		case -1:
			this.this$0.errorMessage = message;
		}
	}
}
