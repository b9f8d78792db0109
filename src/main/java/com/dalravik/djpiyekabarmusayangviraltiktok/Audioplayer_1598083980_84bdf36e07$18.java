package com.dalravik.djpiyekabarmusayangviraltiktok;

final class Audioplayer_1598083980_84bdf36e07$18 implements Runnable {
	final AudioItem item;
	final AudioplayerActivity outer;

	Audioplayer_1598083980_84bdf36e07$18(AudioplayerActivity activity, AudioItem audioitem) {
		outer = activity;
		item = audioitem;
	}

	@Override
	public final void run() {
		// Opens dialog 2 with only the item's title and URL. Every other dialog field is
		// blanked.
		outer.removeDialog(3);
		outer.release();
		outer.resetPlayer();
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackGenre = "";
		outer.trackComment = "";
		outer.trackUrl = item.url;
		outer.updateTrackInfo();
		outer.trackInfoLoaded = true;
		outer.showDialog(2);
	}
}
