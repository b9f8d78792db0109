/*
 * Ties track-info callbacks to one AudioItem of an AudioplayerActivity. Messages with code -3 or
 * -1 become the activity's errorMessage and other codes are ignored, while results go to
 * handleTrackResult with that item.
 */
package com.dalravik.djpiyekabarmusayangviraltiktok;

final class Audioplayer_1598083978_8f9b56f740$16
  implements TrackInfoLoader.TrackCallback
{
  final AudioplayerActivity outer;
  final AudioItem item;

  Audioplayer_1598083978_8f9b56f740$16(AudioplayerActivity activity, AudioItem audioItem)
  {
    this.outer = activity;
    this.item = audioItem;
  }

  @Override
  public final void onMessage(String message, int code)
  {
    if ((code == -3) || (code == -1))
    {
      this.outer.errorMessage = message;
    }
  }

  @Override
  public final void onResult(TrackResult result)
  {
    this.outer.handleTrackResult(this.item, result);
  }
}
