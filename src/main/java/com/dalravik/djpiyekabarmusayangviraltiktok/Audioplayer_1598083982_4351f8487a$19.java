/*
 * Runnable that closes the activity's dialog 3 and shows a long toast that track info could not be
 * fetched, leaving every track field as it was.
 */
package com.dalravik.djpiyekabarmusayangviraltiktok;

import android.widget.Toast;

final class Audioplayer_1598083982_4351f8487a$19 implements Runnable {
	final AudioplayerActivity outer;

	Audioplayer_1598083982_4351f8487a$19(AudioplayerActivity outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
