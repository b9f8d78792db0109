/*
 * Removes dialog 3 from the activity and shows the unable_to_get_track_info string as a long
 * toast, using the activity as the toast's context.
 */
package com.dalravik.djpiyekabarmusayangviraltiktok;

import android.widget.Toast;

final class Audioplayer_1598083978_8f9b56f740$19
  implements Runnable
{
  final AudioplayerActivity outer;

  Audioplayer_1598083978_8f9b56f740$19(AudioplayerActivity activity)
  {
    this.outer = activity;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
