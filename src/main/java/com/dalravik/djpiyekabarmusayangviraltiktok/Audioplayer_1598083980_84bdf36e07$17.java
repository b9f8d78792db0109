package com.dalravik.djpiyekabarmusayangviraltiktok;

final class Audioplayer_1598083980_84bdf36e07$17 implements TrackInfoCallback {
	final AudioItem item;
	final AudioplayerActivity outer;

	Audioplayer_1598083980_84bdf36e07$17(AudioplayerActivity activity, AudioItem audioitem) {
		outer = activity;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		// Dialog 3 is closed before dialog 2 opens. A null trackinfo leaves artist, album and
		// genre blank instead of null.
		outer.removeDialog(3);
		outer.release();
		outer.trackTitle = item.title;
		if (trackinfo != null) {
			outer.trackArtist = trackinfo.artist;
			outer.trackAlbum = trackinfo.album;
			outer.trackGenre = trackinfo.genre;
		} else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackGenre = "";
		}
		outer.trackComment = "";
		outer.trackUrl = item.url;
		outer.updateTrackInfo();
		// trackInfoLoaded is set before showDialog(2), so dialog 2 is built with the fields filled
		// above.
		outer.trackInfoLoaded = true;
		outer.resetPlayer();
		outer.showDialog(2);
	}
}
