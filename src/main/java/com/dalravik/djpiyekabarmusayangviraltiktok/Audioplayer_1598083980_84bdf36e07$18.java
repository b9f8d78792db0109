package com.dalravik.djpiyekabarmusayangviraltiktok;

final class Audioplayer_1598083980_84bdf36e07$18 implements Runnable {
	final AudioItem item;
	final Audioplayer_1598083980_84bdf36e07 outer;

	Audioplayer_1598083980_84bdf36e07$18(Audioplayer_1598083980_84bdf36e07 audiolabel, AudioItem audioitem) {
		outer = audiolabel;
		item = audioitem;
	}

	@Override
	public final void run() {
		// Opens dialog 2 with only the item's title and location. Every other dialog field is
		// blanked.
		outer.removeDialog(3);
		Audioplayer_1598083980_84bdf36e07.access$5300(outer);
		Audioplayer_1598083980_84bdf36e07.access$5500(outer);
		outer.dialogTitle = item.title;
		outer.dialogArtist = "";
		outer.dialogAlbum = "";
		outer.dialogDetails = "";
		outer.dialogComment = "";
		outer.dialogLocation = item.location;
		Audioplayer_1598083980_84bdf36e07.access$5100(outer);
		outer.trackInfoReady = true;
		outer.showDialog(2);
	}
}
