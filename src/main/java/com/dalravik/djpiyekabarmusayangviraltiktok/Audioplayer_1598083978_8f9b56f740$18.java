package com.dalravik.djpiyekabarmusayangviraltiktok;

final class Audioplayer_1598083978_8f9b56f740$18
  implements Runnable
{
  final Audioplayer_1598083978_8f9b56f740 outer;
  final AudioItem item;

  Audioplayer_1598083978_8f9b56f740$18(Audioplayer_1598083978_8f9b56f740 activity, AudioItem audioItem)
  {
    this.outer = activity;
    this.item = audioItem;
  }

  @Override
  public final void run()
  {
    // Fallback that shows only the item's own title and description. The looked-up track fields
    // are set to empty strings.
    this.outer.removeDialog(3);
    Audioplayer_1598083978_8f9b56f740.access$5300(this.outer);
    Audioplayer_1598083978_8f9b56f740.access$5500(this.outer);
    this.outer.title = this.item.title;
    this.outer.artist = "";
    this.outer.album = "";
    this.outer.genre = "";
    this.outer.extra = "";
    this.outer.description = this.item.description;
    Audioplayer_1598083978_8f9b56f740.access$5100(this.outer);
    this.outer.showInfo = true;
    this.outer.showDialog(2);
  }
}
