package com.ZaltaBex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import com.ZaltaBex.player.ZaltaBexActivity;
import com.ZaltaBex.pushnotification.PushNotification;
import com.amazon.sdktestclient.AppstoreTestClient;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The Robolectric host's part in the tests: it launches the game, runs its main looper and the services started. */
public final class Host
{
	/**
	 * Must be the application id in the manifest, or getLaunchIntentForPackage returns null and
	 * launch fails.
	 */
	public static final String PACKAGE = "com.ZaltaBex.Cats";
	/** The Appstore test client on the device, if any. */
	public static AppstoreTestClient appstore;

	/** Launches the manifest's launcher activity as Android does in a new process: Unity has received nothing yet. */
	public static ZaltaBexActivity launch() throws Exception
	{
		// Static state outlives a launch, so Unity's messages, the Appstore client and the
		// PushNotification singleton are reset, as a new process would have them.
		UnityPlayer.messages.clear();
		appstore = null;
		Field push = PushNotification.class.getDeclaredField("instance");
		push.setAccessible(true);
		push.set(null, null);
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(PACKAGE);
		// The class comes from the manifest's launcher entry, so a manifest change is followed
		// here.
		Class<? extends Activity> activity = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		return (ZaltaBexActivity)Robolectric.buildActivity(activity, launch).setup().get();
	}

	/** A listener that writes each call it gets to calls, as "method(arg, ...)". */
	public static <T> T listener(Class<T> type, List<String> calls)
	{
		// equals and hashCode go by identity so a listener can be found again in a list or set.
		// Every other call, toString included, is recorded and returns null, so listener methods
		// must not return a primitive.
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			if (method.getName().equals("equals"))
				return proxy == args[0];
			if (method.getName().equals("hashCode"))
				return System.identityHashCode(proxy);
			String arguments = (args == null) ? "" : Arrays.toString(args);
			// Arrays.toString gives "[5, -1, x]"; the regex drops the outer brackets, giving
			// "handleResult(5, -1, x)".
			calls.add(method.getName() + "(" + arguments.replaceAll("^\\[|\\]$", "") + ")");
			return null;
		}));
	}

	/** Runs the main looper and each service started meanwhile until done holds (at most 20 s). */
	public static void await(BooleanSupplier done) throws Exception
	{
		// At most 2000 rounds of 10 ms sleep, about 20 s plus the work done.
		for (int i = 0; i < 2000 && !done.getAsBoolean(); i++)
		{
			runStartedServices();
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// Fails the test when done never held.
		assertTrue(done.getAsBoolean());
	}

	/** The app's IntentServices run their intent; requests to the Appstore test client go to it; binds are done. */
	public static void runStartedServices() throws Exception
	{
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
		{
			// Implicit intents such as binds have no component; intents the Appstore client
			// answers are consumed by it.
			if (intent.getComponent() == null || (appstore != null && appstore.answer(intent)))
				continue;
			Class<? extends IntentService> service = Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
			// onHandleIntent is protected; it runs here, on the test thread, instead of on the
			// service's worker thread.
			Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
			handle.setAccessible(true);
			handle.invoke(Robolectric.buildIntentService(service, intent).create().get(), intent);
		}
	}
}
