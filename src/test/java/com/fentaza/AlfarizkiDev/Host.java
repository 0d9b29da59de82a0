/*
 * Stands in for the Android host under Robolectric. app() resets all static state whenever
 * Robolectric supplies a new Application, so each test starts with no service instances, no
 * LocalBroadcastManager and no cache registry. Code asks for service starts; startNext and
 * runStartedServices deliver them to one cached controller per class, and idle drains loopers
 * between starts.
 */
package com.fentaza.AlfarizkiDev;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Android host's part under Robolectric, for the tests and AppExample: runs the services
 * that the code starts, one instance per class as Android keeps them, idles the loopers and
 * records local broadcasts.
 */
public final class Host
{
	/**
	 * Keyed by class name so every start of a class reaches the same instance, as Android keeps
	 * one per service.
	 */
	private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private static Application servicesApplication;
	/**
	 * Incremented per start so every onStartCommand gets a distinct start id.
	 */
	private static int startId;

	/** The application of this test; a new one starts the host afresh. */
	public static Application app()
	{
		Application application = RuntimeEnvironment.getApplication();
		if (servicesApplication != application)
		{
			servicesApplication = application;
			services.clear();
			// AsyncTask work runs at once, so that idle() finds its result queued.
			ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
			// A new process: no LocalBroadcastManager and no cache registered yet.
			ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
			ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
		}
		return application;
	}

	/** Runs what is queued on every looper, the services' worker threads included. */
	public static void idle()
	{
		// Four rounds let work that one looper posts to another already idled also run; chains
		// longer than that stay queued.
		for (int round = 0; round < 4; round++)
		{
			for (Looper looper : ShadowLooper.getAllLoopers())
			{
				if (looper.getThread().isAlive())
				{
					shadowOf(looper).idle();
				}
			}
		}
	}

	/** The running instance of a service, created on first use as Android creates it. */
	@SuppressWarnings("unchecked")
	static <T extends Service> ServiceController<T> controller(Class<T> serviceClass)
	{
		app();
		ServiceController<T> controller = (ServiceController<T>) services.get(serviceClass.getName());
		if (controller == null)
		{
			// create() runs onCreate once; later starts reuse the instance.
			controller = Robolectric.buildService(serviceClass).create();
			services.put(serviceClass.getName(), controller);
		}
		return controller;
	}

	/** Delivers an intent to its service's onStartCommand; its worker runs on. */
	public static <T extends Service> T start(Class<T> serviceClass, Intent intent)
	{
		return controller(serviceClass).withIntent(intent).startCommand(0, ++startId).get();
	}

	/** Lets bindService reach the service: the client gets what its onBind returns. */
	public static void offerBinding(Class<? extends Service> serviceClass)
	{
		Intent intent = new Intent(app(), serviceClass);
		// Registers what onBind returns for this component, so a later bindService hands that
		// binder to the connection.
		shadowOf(app()).setComponentNameAndServiceForBindService(intent.getComponent(),
				controller(serviceClass).get().onBind(intent));
	}

	/** Delivers the next service start that the code asked for, without running it. */
	public static Intent startNext()
	{
		// Removes the next queued start; when none is queued this is null and the next line
		// throws, so call it only with a start pending.
		Intent intent = shadowOf(app()).getNextStartedService();
		try
		{
			start(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent);
		}
		catch (ClassNotFoundException e)
		{
			throw new IllegalStateException(e);
		}
		return intent;
	}

	/** Starts every service that the code asked for, until none is asked for any more. */
	public static void runStartedServices()
	{
		idle();
		// Each start may queue more, so the loop goes on until the queue stays empty after idling.
		while (shadowOf(app()).peekNextStartedService() != null)
		{
			startNext();
			idle();
		}
	}

	/** Records the local broadcasts of the given actions. */
	public static final class Recorder extends BroadcastReceiver
	{
		public final List<Intent> intents = new ArrayList<>();

		public Recorder(String... actions)
		{
			IntentFilter filter = new IntentFilter();
			for (String action : actions)
			{
				filter.addAction(action);
			}
			// An intent matches only if all its categories are in the filter, so broadcasts sent
			// with CATEGORY_DEFAULT, as in the tests, need it here.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			LocalBroadcastManager.getInstance(app()).registerReceiver(this, filter);
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			intents.add(intent);
		}

		/** The last broadcast of that action, or null. */
		public Intent last(String action)
		{
			// Searches from the newest entry so the latest broadcast of the action is returned.
			for (int i = intents.size() - 1; i >= 0; i--)
			{
				if (action.equals(intents.get(i).getAction()))
				{
					return intents.get(i);
				}
			}
			return null;
		}

		public List<String> actions()
		{
			List<String> actions = new ArrayList<>();
			for (Intent intent : intents)
			{
				// Keeps only the part after the last dot, so BROADCAST + "SAVED" becomes "SAVED".
				actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
			}
			return actions;
		}
	}
}
