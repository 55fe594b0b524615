/*
 * Runs to show track info built only from the AudioItem's title and description, with artist,
 * album, year and comment blanked. It closes dialog 3 and then opens dialog 2.
 */
package com.talrotix.orabisamuliharda;

final class Audioplayer_1589167275_7e719c36aa_ShowTitleAndDescription implements Runnable {
  
  Audioplayer_1589167275_7e719c36aa_ShowTitleAndDescription(final Audioplayer_1589167275_7e719c36aa activity, final AudioItem audioItem) {
	this.outer = activity;
	this.item = audioItem;
}

final Audioplayer_1589167275_7e719c36aa outer;
final AudioItem item;

  @Override
  public final void run() {
    outer.removeDialog(3);
    outer.removeTrackInfo();
    outer.loadTrackInfoLayout();
    outer.trackTitle = item.title;
    outer.trackArtist = "";
    outer.trackAlbum = "";
    outer.trackYear = "";
    outer.trackComment = "";
    outer.trackDescription = item.description;
    outer.setTrackInfo();
    // The ready flag is set before showDialog, so the dialog opens with the fields already filled.
    outer.trackInfoReady = true;
    outer.showDialog(2);
  }
}
