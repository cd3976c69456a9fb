/*
 * Forwards one media session's change notifications to the watcher so it can re-evaluate that
 * session. Each instance is bound to a single controller, and both playback-state and metadata
 * changes end in the same checkSession call with false as its second argument.
 */
package app.launcher;

import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.PlaybackState;

import aura.tv.launcher.MediaWatcher;

/**
 * Re-checks the session whenever its metadata or playback state changes.
 */
public final class MediaControllerCallback extends MediaController.Callback {
  public final MediaWatcher watcher;
  public final MediaController controller;

  public MediaControllerCallback(MediaWatcher h, MediaController c) {
    this.watcher = h;
    this.controller = c;
  }

  @Override public final void onPlaybackStateChanged(PlaybackState state) {
    this.watcher.checkSession(this.controller, false);
  }

  @Override public final void onMetadataChanged(MediaMetadata metadata) {
    this.watcher.checkSession(this.controller, false);
  }
}
