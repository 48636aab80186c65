/*
 * Stands in for the system when tests run the app's services. bound keeps one instance per service
 * class, and bindable registers its binder so that every bindService to that class connects to it.
 * runServices takes the started intents one by one and delivers each to the matching service. The
 * main looper is idled between requests, so the broadcasts and posted work of one request are
 * handled before the next starts. startId counts across all services.
 */
package net.TaltaDex.LaguTembangKenangan80_90an;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the part of the system for the app's services under Robolectric: bound services are
 * created once and handed to bindService, started IntentServices run their requests, and the
 * main looper delivers the broadcasts that follow.
 */
final class AppDriver {
	final Application app = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, Service> bound = new HashMap<Class<?>, Service>();
	private int startId;

	/** Creates the service and lets every bindService to it connect. */
	@SuppressWarnings("unchecked")
	<S extends Service> S bindable(Class<S> serviceClass) {
		// The binder is registered only when the service is first created, so later calls return
		// the same instance.
		S service = (S) bound.get(serviceClass);
		if (service == null) {
			service = Robolectric.setupService(serviceClass);
			bound.put(serviceClass, service);
			Intent intent = new Intent(app, serviceClass);
			shadowOf(app).setComponentNameAndServiceForBindService(
					new ComponentName(app, serviceClass), service.onBind(intent));
		}
		return service;
	}

	/**
	 * Runs every request started so far, and those they start in turn, then idles the main
	 * looper: a bound service gets it in onStartCommand, an IntentService in onHandleIntent.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	void runServices() throws Exception {
		idle();
		// getNextStartedService removes each intent it returns. Requests that a service starts
		// while handling one are picked up by the same loop.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			Class<?> serviceClass = Class.forName(intent.getComponent().getClassName());
			Service service = bound.get(serviceClass);
			if (service != null) {
				service.onStartCommand(intent, 0, ++startId);
			} else if (IntentService.class.isAssignableFrom(serviceClass)) {
				// Every intent gets a fresh IntentService that is created, runs the intent and is
				// destroyed, so no state carries over between requests.
				Robolectric.buildIntentService((Class) serviceClass, intent).create().handleIntent().destroy();
			} else {
				// Any other service is created and registered on its first request, so later
				// requests reach the same instance.
				bindable((Class) serviceClass).onStartCommand(intent, 0, ++startId);
			}
			idle();
		}
	}

	/**
	 * The DataSource that Robolectric's MediaPlayer and MediaMetadataRetriever see for a bundled
	 * file opened with openFd: each asset is told apart by its offset in the resource apk.
	 */
	DataSource asset(String path) throws IOException {
		// With this transform each asset's data source reads "asset@" followed by its offset, so
		// two assets in the same apk stay apart.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		AssetFileDescriptor descriptor = app.getAssets().openFd(path);
		try {
			return DataSource.toDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
		} finally {
			// Closing the descriptor is safe here because the DataSource keeps only the
			// transformed string.
			descriptor.close();
		}
	}

	static void idle() {
		ShadowLooper.idleMainLooper();
	}
}
