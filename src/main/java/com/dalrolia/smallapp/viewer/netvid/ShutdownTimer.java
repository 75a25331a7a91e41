/*
 * A sleep timer that finishes the viewer when its countdown ends. On each tick it writes the
 * remaining time into the timer menu item's title, using the viewer's timeFormat, whenever that
 * item exists.
 */
package com.dalrolia.smallapp.viewer.netvid;

import android.os.CountDownTimer;

import com.dalrolia.smallapp.viewer.R;
import com.dalrolia.util.Logger;

import java.util.Date;

class ShutdownTimer extends CountDownTimer {

  final NetVideoReceiver receiver;

  ShutdownTimer(final NetVideoReceiver receiver, final long millisInFuture,
      final long countDownInterval) {
    super(millisInFuture, countDownInterval);
    this.receiver = receiver;
  }

  @Override
  public void onFinish() {
    Logger.debug("TSHUT: Finish Small App!");
    receiver.viewer.finish();
  }

  @Override
  public void onTick(final long millisUntilFinished) {
    Logger.debug("TSHUT: Timer shutdown " + millisUntilFinished);
    synchronized (receiver.viewer) {
      if (receiver.viewer.timerMenuItem != null) {
        // The remaining milliseconds become a Date counted from the epoch, so 90000 is 00:01:30 in
        // UTC. What shows depends on timeFormat's pattern and time zone.
        final Date date = new Date(millisUntilFinished);
        final String dateText = receiver.viewer.timeFormat.format(date);
        receiver.viewer.timerMenuItem
            .setTitle(receiver.viewer.getString(R.string.end_timer, dateText));
      }
    }
  }

}
