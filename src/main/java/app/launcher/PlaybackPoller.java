/*
 * Polls one media session while it plays. Each run reports progress when both state and metadata
 * are present, then re-posts itself, so polling repeats every 30 seconds. Once playback is no
 * longer active, or the controller throws, the run removes its key from the watcher's recheckKeys
 * and does not re-post, which ends the cycle.
 */
package app.launcher;

import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.PlaybackState;
import android.os.Handler;

import aura.tv.launcher.MediaWatcher;

/**
 * Reports playback progress and re-posts itself every 30 seconds while the
 * session is playing; otherwise drops its key from the watcher.
 */
public final class PlaybackPoller implements Runnable {
  public final MediaController controller;
  public final String key;
  public final MediaWatcher watcher;

  public PlaybackPoller(MediaWatcher h, MediaController c, String key) {
    this.watcher = h;
    this.controller = c;
    this.key = key;
  }

  @Override public final void run() {
    MediaWatcher watcher = this.watcher;
    MediaController controller = this.controller;
    try {
      PlaybackState state = controller.getPlaybackState();
      MediaMetadata meta = controller.getMetadata();
      if (state != null && meta != null) {
        watcher.reportProgress(controller, state, meta);
      }
      if (state != null && meta != null && state.getState() == PlaybackState.STATE_PLAYING) {
        // Prefers the watcher's own handler and falls back to mainHandler when it is null.
        Handler ph = watcher.handler != null ? watcher.handler : watcher.mainHandler;
        ph.postDelayed(this, 30000);
        return;
      }
    }
    catch (RuntimeException runtimeException) {
    }
    // Reached both when playback is not active and after a RuntimeException from the controller,
    // which is swallowed.
    watcher.recheckKeys.remove(this.key);
  }
}
