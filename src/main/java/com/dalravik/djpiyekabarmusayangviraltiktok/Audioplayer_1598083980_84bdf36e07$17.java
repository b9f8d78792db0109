package com.dalravik.djpiyekabarmusayangviraltiktok;

final class Audioplayer_1598083980_84bdf36e07$17 implements TrackInfoCallback {
	final AudioItem item;
	final Audioplayer_1598083980_84bdf36e07 outer;

	Audioplayer_1598083980_84bdf36e07$17(Audioplayer_1598083980_84bdf36e07 audiolabel, AudioItem audioitem) {
		outer = audiolabel;
		item = audioitem;
	}

	@Override
	public final void onTrackInfoReceived(TrackInfo trackinfo) {
		// Dialog 3 is closed before dialog 2 opens. A null trackinfo leaves artist, album and
		// details blank instead of null.
		outer.removeDialog(3);
		Audioplayer_1598083980_84bdf36e07.access$5300(outer);
		outer.dialogTitle = item.title;
		if (trackinfo != null) {
			outer.dialogArtist = trackinfo.artist;
			outer.dialogAlbum = trackinfo.album;
			outer.dialogDetails = trackinfo.details;
		} else {
			outer.dialogArtist = "";
			outer.dialogAlbum = "";
			outer.dialogDetails = "";
		}
		outer.dialogComment = "";
		outer.dialogLocation = item.location;
		Audioplayer_1598083980_84bdf36e07.access$5100(outer);
		// trackInfoReady is set before showDialog(2), so dialog 2 is built with the fields filled
		// above.
		outer.trackInfoReady = true;
		Audioplayer_1598083980_84bdf36e07.access$5500(outer);
		outer.showDialog(2);
	}
}
