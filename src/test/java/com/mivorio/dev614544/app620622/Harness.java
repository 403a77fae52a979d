package com.mivorio.dev614544.app620622;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Map;

/**
 * Plays the host's part for the app's services under Robolectric: each service the app starts is
 * created once and handed its intents (an IntentService's work runs at once, on this thread), bound
 * services connect to the real instance, every media source is playable, and AsyncTasks run on
 * this thread and deliver on the main looper.
 */
public class Harness {
	public final Application app = RuntimeEnvironment.getApplication();
	public final AudioService audioService;
	private final Map<String, Service> services = new HashMap<String, Service>();
	private int startId;

	public Harness() {
		// The support library keeps one LocalBroadcastManager for the process; the screens of an
		// earlier test must not hear this test's broadcasts.
		try {
			Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
		audioService = (AudioService) service(new ComponentName(app, AudioService.class));
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				audioService.onBind(null));
	}

	/** The running instance of a service, created on first use. */
	public Service service(ComponentName component) {
		Service service = services.get(component.getClassName());
		if (service == null) {
			try {
				@SuppressWarnings("unchecked")
				Class<? extends Service> type = (Class<? extends Service>) Class.forName(component.getClassName());
				service = Robolectric.buildService(type).create().get();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			services.put(component.getClassName(), service);
		}
		return service;
	}

	/**
	 * Delivers every started service intent and every pending main-thread message, until none is
	 * left. The intents started together reach their services first, then the services' worker
	 * threads run, as they would on a device.
	 */
	public void run() {
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			Set<Service> started = new LinkedHashSet<Service>();
			for (Intent intent = shadowOf(app).getNextStartedService(); intent != null;
					intent = shadowOf(app).getNextStartedService()) {
				Service service = service(intent.getComponent());
				service.onStartCommand(intent, 0, ++startId);
				started.add(service);
			}
			if (started.isEmpty()) {
				return;
			}
			for (Service service : started) {
				if (service instanceof IntentService) {
					// Waits for the intents queued to the worker thread, then ends the service once
					// it has stopped itself, as the system would.
					try {
						Field looper = IntentService.class.getDeclaredField("mServiceLooper");
						looper.setAccessible(true);
						shadowOf((Looper) looper.get(service)).idle();
					} catch (ReflectiveOperationException e) {
						throw new IllegalStateException(e);
					}
					if (shadowOf(service).isStoppedBySelf()) {
						service.onDestroy();
						services.remove(service.getClass().getName());
					}
				}
			}
		}
	}
}
