package com.d.a.a.a.mp4;

import android.media.MediaPlayer;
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
      case DashManager.MSG_PREPARE:
        DashManager.dispatchParseMpd(manager, msg);
        break;
      case DashManager.MSG_REFRESH:
        manager.scheduleNextUpdate();
        break;
      case DashManager.MSG_DOWNLOAD:
        // A loader's state: arg1 0 = all loaded, 1 = error, 2 = the seek landed; obj its type.
        TrackType type = (TrackType) msg.obj;
        TrackBuffer queue = (TrackBuffer) manager.trackQueues.get(type);
        if (msg.arg1 == 0) {
          manager.activeLoaders.remove(type);
          queue.setResult(SampleHolder.NOTHING_READ);
        } else if (msg.arg1 == 1) {
          manager.activeLoaders.remove(type);
          manager.mainHandler.obtainMessage(1, MediaPlayer.MEDIA_ERROR_IO, 0).sendToTarget();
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
      case DashManager.MSG_UPDATE_LOADERS:
        DashManager.dispatchUpdateLoaders(manager, msg.arg1);
        break;
      case DashManager.MSG_SEEKTO:
        DashManager.dispatchReseek(manager, (Long) msg.obj);
        break;
      case DashManager.MSG_RELEASE:
        // Ends the worker thread once the messages already due are handled.
        manager.activeLoaders.clear();
        manager.workerThread.quitSafely();
        break;
      case DashManager.MSG_SELECT_TRACK:
        manager.switchTrack(msg.arg1, (TrackType) msg.obj);
        break;
      default:
        break;
    }
  }
}
