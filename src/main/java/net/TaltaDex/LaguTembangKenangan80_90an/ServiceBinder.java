/*
 * Clients call serviceReference.get(), which answers null once the service has been collected, so
 * every use needs a null check.
 */
package net.TaltaDex.LaguTembangKenangan80_90an;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to its clients; it holds the service weakly so a binder kept
 * by the system does not keep the service alive.
 */
public class ServiceBinder<S> extends Binder {
	public final WeakReference<S> serviceReference;

	public ServiceBinder(S service) {
		serviceReference = new WeakReference<S>(service);
	}
}
