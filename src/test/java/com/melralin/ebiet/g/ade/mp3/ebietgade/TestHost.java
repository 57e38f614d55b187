package com.melralin.ebiet.g.ade.mp3.ebietgade;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;


/**
 * The host's part under Robolectric: external storage is mounted, binds reach the real AudioService
 * and AudioCacheService, and the services the app starts are run as Android would run them.
 */
final class TestHost {
	static final String PREFIX = "com.melralin.ebiet.g.ade.mp3.ebietgade.";

	{
		// Instance initializers run in textual order, so storage is mounted before the services
		// below are created.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	final Application app = RuntimeEnvironment.getApplication();
	final AudioCacheService cacheService = bind(AudioCacheService.class, "AudioCache.action.START");
	final AudioService audioService = bind(AudioService.class, "audio.action.START");

	private <T extends Service> T bind(Class<T> type, String action) {
		Intent intent = new Intent(PREFIX + action, null, app, type);
		T service = Robolectric.buildService(type, intent).create().get();
		// Registers the service's own binder, so binding with this intent reaches this same
		// instance.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
				service.onBind(intent));
		return service;
	}

	/** Runs the main looper and every service start until nothing more is started. */
	void run() {
		ShadowLooper.idleMainLooper();
		// Idles after each start, since a start may post work or start further services. The loop
		// ends when no start is left.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ShadowLooper.idleMainLooper()) {
			Class<? extends Service> type = ReflectionHelpers.loadClass(getClass().getClassLoader(),
					intent.getComponent().getClassName()).asSubclass(Service.class);
			if (type == AudioService.class) {
				// Starts go to the bound instances so started and bound state live in one object.
				audioService.onStartCommand(intent, 0, 1);
			} else if (type == AudioCacheService.class) {
				cacheService.onStartCommand(intent, 0, 1);
			} else if (IntentService.class.isAssignableFrom(type)) {
				// onHandleIntent is called directly so the work finishes before run returns,
				// rather than on a worker thread.
				handle(Robolectric.buildService(type.asSubclass(IntentService.class), intent).create().get(), intent);
			} else {
				Robolectric.buildService(type, intent).create().get().onStartCommand(intent, 0, 1);
			}
		}
	}

	/** Hands an IntentService one intent, as its worker thread would. */
	static void handle(IntentService service, Intent intent) {
		// Called by reflection because onHandleIntent is protected.
		ReflectionHelpers.callInstanceMethod(service, "onHandleIntent",
				ReflectionHelpers.ClassParameter.from(Intent.class, intent));
	}
}
