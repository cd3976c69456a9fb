/*
 * A deferred toggle of HomeKeyService key filtering, tagged with the serial the caller passed in
 * when it was scheduled.
 */
package app.launcher;

import aura.tv.launcher.HomeKeyService;

public final class HomeKeyTask implements Runnable {
	public final HomeKeyService   service;
	public final int             expected;
	public final boolean         force;
	public HomeKeyTask(HomeKeyService svc, int serial, boolean enable) {
		service         = svc;
		expected   = serial;
		force = enable; }
	@Override public final void run() {
		// Only the last scheduled toggle may run, otherwise the newer state is overwritten.
		HomeKeyService svc = service;
		// Example: if tasks with serials 4 and 5 are queued and filterSerial has become 5, only
		// the second one applies.
		if (expected == svc.filterSerial)
			svc.setKeyFiltering(force, true);
	}
}
