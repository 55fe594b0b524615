/*
 * Passes a successful track-info result, together with its AudioItem, to the activity's
 * handleGetTrackInfoResult. On error it only records the message.
 */
package com.talrotix.orabisamuliharda;

final class Audioplayer_1589167275_7e719c36aa_TrackInfoListener implements TrackInfoLoader.Listener {
  
  Audioplayer_1589167275_7e719c36aa_TrackInfoListener(final Audioplayer_1589167275_7e719c36aa activity, final AudioItem audioItem) {
	this.outer = activity;
	this.item = audioItem;
}

final Audioplayer_1589167275_7e719c36aa outer;
final AudioItem item;

  @Override
  public final void onTrackInfo(TrackInfo result) {
    outer.handleGetTrackInfoResult(item, result);
  }

  @Override
  public final void onError(String message, int errorCode) {
    // Only these two codes store the message; any other code leaves trackInfoError unchanged.
    if (errorCode == -3 || errorCode == -1) {
      outer.trackInfoError = message;
    }
  }
}
