/*
 * When track info arrives, removes dialog 3, calls release on the activity and fills its track
 * fields from the item's title and URL and the info's artist, album and genre. It then updates the
 * display, marks the info loaded, resets the player and shows dialog 2.
 */
package com.dalravik.djpiyekabarmusayangviraltiktok;

final class Audioplayer_1598083978_8f9b56f740$17
  implements TrackInfoCallback
{
  final AudioplayerActivity outer;
  final AudioItem item;

  Audioplayer_1598083978_8f9b56f740$17(AudioplayerActivity activity, AudioItem audioItem)
  {
    this.outer = activity;
    this.item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.outer.removeDialog(3);
    this.outer.release();
    this.outer.trackTitle = this.item.title;
    // A null info still completes the sequence, with artist, album and genre set to empty strings.
    if (info != null)
    {
      this.outer.trackArtist = info.artist;
      this.outer.trackAlbum = info.album;
      this.outer.trackGenre = info.genre;
    }
    else
    {
      this.outer.trackArtist = "";
      this.outer.trackAlbum = "";
      this.outer.trackGenre = "";
    }
    this.outer.trackComment = "";
    this.outer.trackUrl = this.item.url;
    this.outer.updateTrackInfo();
    this.outer.trackInfoLoaded = true;
    this.outer.resetPlayer();
    this.outer.showDialog(2);
  }
}
