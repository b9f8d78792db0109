package com.dalravik.djpiyekabarmusayangviraltiktok;

final class Audioplayer_1598083978_8f9b56f740$16
  implements TrackInfoLoader.TrackCallback
{
  final Audioplayer_1598083978_8f9b56f740 outer;
  final AudioItem item;

  Audioplayer_1598083978_8f9b56f740$16(Audioplayer_1598083978_8f9b56f740 activity, AudioItem audioItem)
  {
    this.outer = activity;
    this.item = audioItem;
  }

  @Override
  public final void onError(String message, int code)
  {
    // Only codes -3 and -1 keep their message. Every other error code is ignored.
    if ((code == -3) || (code == -1))
    {
      this.outer.errorMessage = message;
    }
  }

  @Override
  public final void onTrackResult(TrackResult result)
  {
    Audioplayer_1598083978_8f9b56f740.access$3300(this.outer, this.item, result);
  }
}
