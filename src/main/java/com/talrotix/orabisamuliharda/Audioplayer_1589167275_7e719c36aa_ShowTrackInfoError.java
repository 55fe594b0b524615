/*
 * Closes dialog 3 and shows a long toast with the track-info error string.
 */
package com.talrotix.orabisamuliharda;

import android.widget.Toast;

final class Audioplayer_1589167275_7e719c36aa_ShowTrackInfoError implements Runnable {
  
  Audioplayer_1589167275_7e719c36aa_ShowTrackInfoError(final Audioplayer_1589167275_7e719c36aa activity) {
	this.outer = activity;
}

final Audioplayer_1589167275_7e719c36aa outer;

  @Override
  public final void run() {
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
