/*
 * Stands in for Android in the tests. It pops each service start that Robolectric recorded and
 * runs it as an IntentService to completion, then delivers what that left on the main looper. It
 * also finds recorded broadcasts by action, either at once or by polling while other threads work.
 */
package obvedor.malayalam.MappilaPattukal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays Android's part in the tests: starts services from their intents, lets an IntentService
 * handle its intent, and delivers the broadcasts.
 */
final class Host {

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Creates and starts an IntentService, waits until it has handled the intent, then destroys it
	 */
	static <T extends IntentService> void start(Class<T> type, Intent intent) {
		final ServiceController<T> controller = Robolectric.buildService(type, intent).create().startCommand(0, 1);
		// The service is destroyed only after its worker is idle, and the main looper is idled
		// last, so what the worker sent is delivered before the next service starts.
		awaitWorker(controller.get());
		controller.destroy();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Waits until the worker thread of an IntentService has handled its intents
	 */
	static void awaitWorker(IntentService service) {
		// The worker looper is read from the IntentService's private mServiceLooper field by
		// reflection; idling it runs every intent queued for the worker.
		shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
	}

	/**
	 * Starts each service that the code has asked for, until none is left
	 */
	@SuppressWarnings("unchecked")
	static void runStartedServices() throws ClassNotFoundException {
		Intent next;
		// The loop repeats because a service it runs may start another, as a cache switch starts a
		// saver and then a loader. Every recorded intent must name its class and be an
		// IntentService.
		while ((next = shadowOf(app()).getNextStartedService()) != null) {
			start((Class<IntentService>) Class.forName(next.getComponent().getClassName()), next);
		}
	}

	/**
	 * Runs the main looper until a broadcast of the action has been sent, for work on other threads
	 */
	static Intent await(String action) throws InterruptedException {
		// The loop tries up to 500 times with 10 ms sleeps, about 5 seconds, and then returns null
		// if the action was never sent.
		for (int i = 0; i < 500 && broadcast(action) == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return broadcast(action);
	}

	/**
	 * @return The last broadcast of the action, or null
	 */
	static Intent broadcast(String action) {
		Intent found = null;
		// Every recorded broadcast is scanned and later matches replace earlier ones, so the last
		// one with the action is returned.
		for (Intent sent : shadowOf(app()).getBroadcastIntents()) {
			if (action.equals(sent.getAction())) found = sent;
		}
		return found;
	}
}
