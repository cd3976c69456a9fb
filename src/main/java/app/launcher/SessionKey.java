/*
 * Lets MediaController instances act as keys in hash-based collections. Two keys are equal when
 * their controllers share a session token, even if they are different controller objects.
 */
package app.launcher;

import android.media.session.MediaController;

/**
 * Wraps a controller so that it compares and hashes by its session token.
 */
public final class SessionKey {
  public SessionKey(MediaController controller) {
    this.controller = controller;
  }

  @Override public final boolean equals(Object obj) {
    return obj instanceof SessionKey
      && ((SessionKey) obj).controller.getSessionToken().equals(this.controller.getSessionToken());
  }

  @Override public final int hashCode() {
    // Uses the same token as equals, so equal keys share a hash code.
    return this.controller.getSessionToken().hashCode();
  }
  public final MediaController controller;
}
