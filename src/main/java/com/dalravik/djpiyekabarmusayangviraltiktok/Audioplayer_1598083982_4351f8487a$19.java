package com.dalravik.djpiyekabarmusayangviraltiktok;

import android.widget.Toast;

final class Audioplayer_1598083982_4351f8487a$19 implements Runnable {
	final /* synthetic */ AudioplayerActivity this$0;

	Audioplayer_1598083982_4351f8487a$19(AudioplayerActivity this$0) {
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		// Only removes dialog 3 and shows a long toast. No info fields change, and dialog 2 is not
		// shown.
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
