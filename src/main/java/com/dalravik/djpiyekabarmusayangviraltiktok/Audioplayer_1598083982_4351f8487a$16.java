/*
 * Track lookup callback tied to one AudioItem: a result goes to the activity's handleTrackResult
 * with that item, and only status codes -3 or -1 keep their message as errorMessage.
 */
package com.dalravik.djpiyekabarmusayangviraltiktok;

final class Audioplayer_1598083982_4351f8487a$16 implements TrackInfoLoader.TrackCallback {
	final AudioplayerActivity outer;

	final AudioItem item;

	Audioplayer_1598083982_4351f8487a$16(AudioplayerActivity outer,
			AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(TrackResult result) {
		this.outer.handleTrackResult(this.item, result);
	}

	@Override
	public final void onMessage(String message, int statusCode) {
		switch (statusCode) {
		case -3:
		case -1:
			this.outer.errorMessage = message;
		}
	}
}
