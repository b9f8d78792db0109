package com.dalravik.djpiyekabarmusayangviraltiktok;

final class Audioplayer_1598083978_8f9b56f740$17
  implements TrackInfoCallback
{
  final Audioplayer_1598083978_8f9b56f740 outer;
  final AudioItem item;

  Audioplayer_1598083978_8f9b56f740$17(Audioplayer_1598083978_8f9b56f740 activity, AudioItem audioItem)
  {
    this.outer = activity;
    this.item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.outer.removeDialog(3);
    Audioplayer_1598083978_8f9b56f740.access$5300(this.outer);
    this.outer.title = this.item.title;
    if (info != null)
    {
      this.outer.artist = info.artist;
      this.outer.album = info.album;
      this.outer.genre = info.genre;
    }
    else
    {
      // Blanks artist, album and genre when no info came back, so values from an earlier item do
      // not remain.
      this.outer.artist = "";
      this.outer.album = "";
      this.outer.genre = "";
    }
    this.outer.extra = "";
    this.outer.description = this.item.description;
    Audioplayer_1598083978_8f9b56f740.access$5100(this.outer);
    this.outer.showInfo = true;
    Audioplayer_1598083978_8f9b56f740.access$5500(this.outer);
    this.outer.showDialog(2);
  }
}
