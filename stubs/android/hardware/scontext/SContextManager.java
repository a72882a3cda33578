// Stand-in for the Samsung framework's context manager (android.hardware.scontext.SContextManager),
// the client of the device's sensor-hub service, which only Samsung devices ship. As on the device,
// listeners registered through any manager of the process are kept in one list; postEvent() is the
// sensor hub's side: it hands an event to every listener registered for the event's service, on the
// looper of the manager it was registered with.
package android.hardware.scontext;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Iterator;

public class SContextManager {
	private static final ArrayList<Registration> sRegistrations = new ArrayList<Registration>();

	private final Handler mHandler;

	private static final class Registration {
		final SContextListener listener;
		final int service;
		final Handler handler;

		Registration(SContextListener listener, int service, Handler handler) {
			this.listener = listener;
			this.service = service;
			this.handler = handler;
		}
	}

	public SContextManager(Looper looper) {
		mHandler = new Handler(looper);
	}

	/**
	 * Level of a context service on this device: the stand-in delivers air motion (with its angle)
	 * at level 2 and no other service.
	 */
	public int getFeatureLevel(int service) {
		return service == SContext.TYPE_AIR_MOTION ? 2 : 0;
	}

	public boolean registerListener(SContextListener listener, int service) {
		if (listener == null || getFeatureLevel(service) == 0) {
			return false;
		}
		synchronized (sRegistrations) {
			sRegistrations.add(new Registration(listener, service, mHandler));
		}
		return true;
	}

	public void unregisterListener(SContextListener listener) {
		unregister(listener, -1);
	}

	public void unregisterListener(SContextListener listener, int service) {
		unregister(listener, service);
	}

	private static void unregister(SContextListener listener, int service) {
		synchronized (sRegistrations) {
			for (Iterator<Registration> it = sRegistrations.iterator(); it.hasNext();) {
				Registration r = it.next();
				if (r.listener == listener && (service == -1 || r.service == service)) {
					it.remove();
				}
			}
		}
	}

	/**
	 * Hands the event to each listener registered for its service; each gets it on its manager's
	 * looper.
	 */
	public static void postEvent(final SContextEvent event) {
		synchronized (sRegistrations) {
			for (final Registration r : sRegistrations) {
				if (r.service == event.scontext.getType()) {
					r.handler.post(new Runnable() {
						public void run() {
							r.listener.onSContextChanged(event);
						}
					});
				}
			}
		}
	}
}
