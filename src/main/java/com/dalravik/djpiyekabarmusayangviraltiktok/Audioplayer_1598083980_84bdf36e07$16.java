package com.dalravik.djpiyekabarmusayangviraltiktok;

/**
 * Passes a loaded result to the outer class together with the item it was requested for.
 */
final class Audioplayer_1598083980_84bdf36e07$16 implements TrackInfoLoader.TrackInfoListener {
	final AudioItem item;
	final Audioplayer_1598083980_84bdf36e07 outer;

	Audioplayer_1598083980_84bdf36e07$16(Audioplayer_1598083980_84bdf36e07 audiolabel, AudioItem audioitem) {
		outer = audiolabel;
		item = audioitem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackResult trackresult) {
		Audioplayer_1598083980_84bdf36e07.access$3300(outer, item, trackresult);
	}

	@Override
	public final void onTrackInfoFailed(String s, int i) {
		// Only codes -3 and -1 are kept in trackInfoError. Every other failure code is ignored.
		if (i != -3 && i != -1) {
			return;
		} else {
			outer.trackInfoError = s;
			return;
		}
	}
}
