package com.dalravik.djpiyekabarmusayangviraltiktok;

final class Audioplayer_1598083978_8f9b56f740$18
  implements Runnable
{
  final AudioplayerActivity outer;
  final AudioItem item;

  Audioplayer_1598083978_8f9b56f740$18(AudioplayerActivity activity, AudioItem audioItem)
  {
    this.outer = activity;
    this.item = audioItem;
  }

  @Override
  public final void run()
  {
    // Fallback that shows only the item's own title and URL. The looked-up track fields
    // are set to empty strings.
    this.outer.removeDialog(3);
    this.outer.release();
    this.outer.resetPlayer();
    this.outer.trackTitle = this.item.title;
    this.outer.trackArtist = "";
    this.outer.trackAlbum = "";
    this.outer.trackGenre = "";
    this.outer.trackComment = "";
    this.outer.trackUrl = this.item.url;
    this.outer.updateTrackInfo();
    this.outer.trackInfoLoaded = true;
    this.outer.showDialog(2);
  }
}
