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
    MediaWatcher h = this.watcher;
    MediaController s = this.controller;
    try {
      PlaybackState state = s.getPlaybackState();
      MediaMetadata meta = s.getMetadata();
      if (state != null && meta != null) {
        h.reportProgress(s, state, meta);
      }
      // 3 is PlaybackState.STATE_PLAYING
      if (state != null && meta != null && state.getState() == 3) {
        // Prefers the watcher's own handler and falls back to mainHandler when it is null.
        Handler ph = h.handler != null ? h.handler : h.mainHandler;
        ph.postDelayed(this, 30000);
        return;
      }
    }
    catch (RuntimeException runtimeException) {
    }
    // Reached both when playback is not active and after a RuntimeException from the controller,
    // which is swallowed.
    h.recheckKeys.remove(this.key);
  }
}
