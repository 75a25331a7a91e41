package com.d.a.a.a.mp4;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.d.a.a.player.media.SampleHolder;
import com.media.sdk.core.TrackType;
import com.media.sdk.core.player.sample.queue.TrackBuffer;

import java.lang.ref.WeakReference;

/**
 * Runs the DASH manager's work on its worker thread, one message at a time in arrival order.
 */
final class LoaderHandler extends Handler {
  private final WeakReference managerRef;

  LoaderHandler(WeakReference managerRef, Looper looper) {
    super(looper);
    this.managerRef = managerRef;
  }

  @Override
  public void handleMessage(Message msg) {
    DashManager manager = (DashManager) managerRef.get();
    // A manager that is gone has nothing left to load.
    if (manager == null) {
      return;
    }
    switch (msg.what) {
      case 0:
        DashManager.access$300(manager, msg);
        break;
      case 1:
        manager.scheduleNextUpdate();
        break;
      case 2:
        // A loader's state: arg1 0 = all loaded, 1 = error, 2 = the seek landed; obj its type.
        TrackType type = (TrackType) msg.obj;
        TrackBuffer queue = (TrackBuffer) manager.trackQueues.get(type);
        if (msg.arg1 == 0) {
          manager.activeLoaders.remove(type);
          queue.setResult(SampleHolder.NOTHING_READ);
        } else if (msg.arg1 == 1) {
          manager.activeLoaders.remove(type);
          manager.mainHandler.obtainMessage(1, -1004, 0).sendToTarget();
          queue.setResult(SampleHolder.ERROR);
        } else if (msg.arg1 == 2) {
          // Video landed: audio and subtitles start where it did.
          long timeUs = msg.getData().getLong("timeus", 0);
          manager.seeking = false;
          TrackInfo audio = manager.mpd.getTrackInfo(TrackType.AUDIO);
          if (audio != null) {
            manager.startLoader(TrackType.AUDIO, audio, timeUs);
          }
          TrackInfo subtitle = manager.mpd.getTrackInfo(TrackType.SUBTITLE);
          if (subtitle != null) {
            manager.startLoader(TrackType.SUBTITLE, subtitle, timeUs);
          }
        }
        break;
      case 3:
        DashManager.access$200(manager, msg.arg1);
        break;
      case 4:
        DashManager.access$1000(manager, (Long) msg.obj);
        break;
      case 5:
        // Ends the worker thread once the messages already due are handled.
        manager.activeLoaders.clear();
        manager.workerThread.quitSafely();
        break;
      case 6:
        manager.switchTrack(msg.arg1, (TrackType) msg.obj);
        break;
      default:
        break;
    }
  }
}
