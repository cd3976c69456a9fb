/*
 * Forwards every change in the active media sessions to the media watcher, which registers
 * controllers for the new session list with false as the second argument.
 */
package app.launcher;

import aura.tv.launcher.MediaWatcher;

public final class SessionsListener implements android.media.session.MediaSessionManager.OnActiveSessionsChangedListener {
    public final MediaWatcher watcher;

    public SessionsListener(MediaWatcher watcher) {
        this.watcher = watcher;
    }

    @Override
    public final void onActiveSessionsChanged(java.util.List list) {
        watcher.registerControllers(list, false);
    }
}
