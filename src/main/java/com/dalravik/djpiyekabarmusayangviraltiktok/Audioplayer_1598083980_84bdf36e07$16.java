package com.dalravik.djpiyekabarmusayangviraltiktok;

/**
 * Passes a loaded result to the outer class together with the item it was requested for.
 */
final class Audioplayer_1598083980_84bdf36e07$16 implements TrackInfoLoader.TrackCallback {
	final AudioItem item;
	final AudioplayerActivity outer;

	Audioplayer_1598083980_84bdf36e07$16(AudioplayerActivity activity, AudioItem audioitem) {
		outer = activity;
		item = audioitem;
	}

	@Override
	public final void onResult(TrackResult trackresult) {
		outer.handleTrackResult(item, trackresult);
	}

	@Override
	public final void onMessage(String message, int code) {
		// Only codes -3 and -1 are kept in errorMessage. Every other failure code is ignored.
		if (code != -3 && code != -1) {
			return;
		} else {
			outer.errorMessage = message;
			return;
		}
	}
}
