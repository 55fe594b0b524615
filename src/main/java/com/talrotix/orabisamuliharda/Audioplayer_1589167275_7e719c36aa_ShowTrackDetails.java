/*
 * Receives track details for an AudioItem and fills the activity's track fields from them,
 * together with the item's title and description. It then closes dialog 3 and opens dialog 2.
 */
package com.talrotix.orabisamuliharda;

final class Audioplayer_1589167275_7e719c36aa_ShowTrackDetails implements TrackDetailsListener {
  
  Audioplayer_1589167275_7e719c36aa_ShowTrackDetails(final Audioplayer_1589167275_7e719c36aa activity, final AudioItem audioItem) {
	this.outer = activity;
	this.item = audioItem;
}

final Audioplayer_1589167275_7e719c36aa outer;
final AudioItem item;

  @Override
  public final void onTrackDetails(TrackDetails info) {
    outer.removeDialog(3);
    outer.removeTrackInfo();
    outer.trackTitle = item.title;
    // With null details, artist, album and year are set to empty strings rather than keeping
    // earlier values.
    if (info != null) {
      outer.trackArtist = info.artist;
      outer.trackAlbum = info.album;
      outer.trackYear = info.year;
    } else {
      outer.trackArtist = "";
      outer.trackAlbum = "";
      outer.trackYear = "";
    }
    outer.trackComment = "";
    outer.trackDescription = item.description;
    outer.setTrackInfo();
    outer.trackInfoReady = true;
    outer.loadTrackInfoLayout();
    outer.showDialog(2);
  }
}
