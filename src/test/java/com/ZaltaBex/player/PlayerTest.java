/*
 * Tests the game activity and the OS and logger helpers under Robolectric. The activity tests
 * check lifecycle forwarding to event listeners, immersive system UI, activity results kept for
 * polling, advertising ID fetching, memory events sent to Unity, call state and new intents. The
 * OS tests change the installer, the build manufacturer and model, the telephony device ID and the
 * file system stats, then check what the helpers report. Listener proxies from Host record calls
 * into the shared calls list.
 */
package com.ZaltaBex.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;

import com.ZaltaBex.Host;
import com.ZaltaBex.iap.InAppPurchasing;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest
{
	/**
	 * The full set of system UI flags for sticky immersive fullscreen. Tests compare the decor
	 * view's flags with this exact value.
	 */
	static final int IMMERSIVE = View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
		| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
	final List<String> calls = new Vector<String>();

	/**
	 * Reads the flags from the window's decor view, which is where the activity sets them.
	 */
	static int uiFlags(Activity activity)
	{
		return activity.getWindow().getDecorView().getSystemUiVisibility();
	}

	/**
	 * Changes the recorded installer of the game package. The OS helpers judge the store from it,
	 * as the tests below show.
	 */
	static void setInstaller(String installer)
	{
		RuntimeEnvironment.getApplication().getPackageManager().setInstallerPackageName(Host.PACKAGE, installer);
	}

	@Test
	public void lifecycleReachesEventListenersAndHidesTheSystemUi() throws Exception
	{
		// Built directly rather than through Host.launch, so Unity messages and the
		// PushNotification singleton are not reset here.
		ActivityController<ZaltaBexActivity> controller = Robolectric.buildActivity(ZaltaBexActivity.class).setup();
		ZaltaBexActivity activity = controller.get();
		// The flags are still clear right after setup and reach IMMERSIVE only after the looper
		// runs, so the change is posted rather than made inline.
		assertEquals(0, uiFlags(activity));
		Host.await(() -> uiFlags(activity) == IMMERSIVE);

		ActivityEventListener listener = Host.listener(ActivityEventListener.class, calls);
		// Adding the listener calls onAdded on it. The pause, resume and configuration change then
		// reach it once each, and after removal the second pause and resume reach nothing.
		activity.AddEventListener(listener);
		Configuration change = new Configuration();
		controller.pause().resume().configurationChange(change);
		activity.RemoveEventListener(listener);
		controller.pause().resume();
		assertEquals("[onAdded(), onPause(), onResume(), onConfigurationChanged(" + change + ")]", calls.toString());

		// On an Amazon device with model KFTT the flags are IMMERSIVE right after setup, without
		// running the looper.
		ShadowBuild.setManufacturer("Amazon");
		ShadowBuild.setModel("KFTT");
		assertEquals(IMMERSIVE, uiFlags(Robolectric.buildActivity(ZaltaBexActivity.class).setup().get()));
	}

	@Test
	public void activityResultsReachTheirListenerOrWaitToBePopped() throws Exception
	{
		ZaltaBexActivity activity = Host.launch();
		Intent data = new Intent("result");
		// A listener registered for request code 5 gets the result directly. The -1 in the
		// recorded line is RESULT_OK.
		activity.AddActivityListener(5, Host.listener(ActivityResultListener.class, calls));
		shadowOf(activity).callOnActivityResult(5, Activity.RESULT_OK, data);
		assertEquals("[handleResult(5, -1, " + data + ")]", calls.toString());

		activity.RemoveActivityListener(5);
		// With the listener removed, the result is kept instead. Popping returns it once, then the
		// defaults 0 and null.
		shadowOf(activity).callOnActivityResult(5, Activity.RESULT_CANCELED, data);
		assertEquals(1, calls.size());
		assertEquals(Activity.RESULT_CANCELED, activity.PopResultCode(5));
		assertSame(data, activity.PopIntent(5));
		assertEquals(0, activity.PopResultCode(5));
		assertNull(activity.PopIntent(5));
	}

	@Test
	public void advertisingIdComesFromPlayServicesWhenPresent() throws Exception
	{
		ZaltaBexActivity without = Host.launch();
		// Waits until fetching is over and an ID string is set. Without Play services that string
		// is the text PlayServicesUnavailable.
		Host.await(() -> !without.IsFetchingAdvertisingId() && !without.GetAdvertisingId().isEmpty());
		assertEquals("PlayServicesUnavailable", without.GetAdvertisingId());

		GooglePlayServicesUtil.install();
		// With limit_ad_tracking set, IsAdTrackingEnabled is false. The ID equals the
		// advertising_id from secure settings and is 36 characters long.
		Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), "limit_ad_tracking", 1);
		ZaltaBexActivity with = Host.launch();
		Host.await(() -> !with.IsFetchingAdvertisingId() && !with.GetAdvertisingId().isEmpty());
		assertEquals(Settings.Secure.getString(with.getContentResolver(), "advertising_id"), with.GetAdvertisingId());
		assertEquals(36, with.GetAdvertisingId().length());
		assertFalse(with.IsAdTrackingEnabled());
	}

	@Test
	public void memoryEventsReachUnityOnceEnabled() throws Exception
	{
		ZaltaBexActivity activity = Host.launch();
		// Before EnableUnityMemoryEvents, a trim event sends Unity nothing. Afterwards, trim and
		// low memory each send one message, and the trim call carries the value passed in.
		activity.onTrimMemory(15);
		assertEquals(0, UnityPlayer.messages.size());
		activity.EnableUnityMemoryEvents();
		activity.onTrimMemory(15);
		activity.onLowMemory();
		assertEquals(Arrays.asList("KIAndroidMemoryEventListener.HandleTrimMemory(15)", "KIAndroidMemoryEventListener.HandleLowMemory()"), UnityPlayer.messages);
	}

	@Test
	public void callStateChangesReachTheListener() throws Exception
	{
		ZaltaBexActivity activity = Host.launch();
		activity.InitAndroidCallStateListener(Host.listener(AndroidCallStateListener.class, calls));
		// Setting the telephony call state to RINGING reaches the listener as
		// onCallStateChanged(1). Only the last recorded call is checked, so any earlier calls do
		// not matter.
		shadowOf((TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertEquals("onCallStateChanged(1)", calls.get(calls.size() - 1));
	}

	@Test
	public void newIntentBecomesTheActivityIntent() throws Exception
	{
		ZaltaBexActivity activity = Host.launch();
		Intent intent = new Intent("notification");
		// onNewIntent replaces what getIntent returns, so later reads see the newest intent.
		activity.onNewIntent(intent);
		assertSame(intent, activity.getIntent());
	}

	@Test
	public void osFactsTellTheDeviceAndItsStore() throws Exception
	{
		Host.launch();
		assertEquals(Build.DEVICE, OS.GetOSDeviceName());
		assertEquals(Build.VERSION.RELEASE, OS.GetOSVersion());
		assertEquals("USA", OS.GetCountryCode());

		// With no installer set, the app counts as sideloaded. SetSideload("Amazon") makes it
		// count as installed from Amazon. After SetSideload("Google"), the installer decides
		// again: the Amazon installer gives true and the Play Store installer gives false.
		assertTrue(OS.IsSideloaded());
		assertFalse(OS.InstalledFromAmazon());
		InAppPurchasing.Instance().SetSideload("Amazon");
		assertTrue(OS.InstalledFromAmazon());
		InAppPurchasing.Instance().SetSideload("Google");
		setInstaller("com.amazon.venezia");
		assertFalse(OS.IsSideloaded());
		assertTrue(OS.InstalledFromAmazon());
		setInstaller("com.android.vending");
		assertFalse(OS.InstalledFromAmazon());

		// A manufacturer of Amazon is not enough to count as a Kindle. Model AFTS is not a Kindle,
		// while "Kindle Fire" and KFTT are. A Kindle counts as installed from Amazon even while
		// the Play Store installer is set.
		ShadowBuild.setManufacturer("Amazon");
		ShadowBuild.setModel("AFTS");
		assertFalse(OS.IsKindle());
		ShadowBuild.setModel("Kindle Fire");
		assertTrue(OS.IsKindle());
		ShadowBuild.setModel("KFTT");
		assertTrue(OS.IsKindle());
		assertTrue(OS.InstalledFromAmazon());
	}

	@Test
	public void deviceIdIsMadeFromTheDeviceIdsOnceThenKept() throws Exception
	{
		ZaltaBexActivity activity = Host.launch();
		TelephonyManager telephony = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
		// With a telephony device ID present, the generated ID is 16 to 32 lowercase hex digits
		// and is stored under com.zaltabex.deviceID.
		shadowOf(telephony).setDeviceId("356938035643809");
		String id = OS.GetOSDeviceId();
		assertTrue(id.matches("[0-9a-f]{16,32}"));
		assertEquals(id, activity.getSharedPreferences("com.zaltabex", Context.MODE_PRIVATE).getString("com.zaltabex.deviceID", null));
		// A later change to the telephony ID leaves the result unchanged because the stored value
		// is returned. Clearing the preferences makes a new, different ID.
		shadowOf(telephony).setDeviceId("490154203237518");
		assertEquals(id, OS.GetOSDeviceId());

		activity.getSharedPreferences("com.zaltabex", Context.MODE_PRIVATE).edit().clear().commit();
		assertNotEquals(id, OS.GetOSDeviceId());
	}

	@Test
	public void filesAndMemoryAnswerFromTheDevice() throws Exception
	{
		ZaltaBexActivity activity = Host.launch();
		// A missing file reports size 0 rather than failing.
		assertEquals(30, OS.GetOSFileSize("cats.bin"));
		assertEquals(0, OS.GetOSFileSize("missing.bin"));
		assertEquals(activity.getFilesDir().getPath(), OS.GetInternalFilesDirectory());
		assertEquals(activity.getExternalFilesDir(null).getPath(), OS.GetExternalFilesDirectory());
		// The registered stats give 10 available blocks, and the expected result is 10 times a
		// 4096-byte block size.
		ShadowStatFs.registerStats(OS.GetInternalFilesDirectory(), 100, 20, 10);
		assertEquals(10L * 4096, OS.GetFreeStorageBytes(OS.GetInternalFilesDirectory()));
		// Resident size is non-negative and no larger than virtual size.
		assertTrue(OS.GetResidentSize() >= 0 && OS.GetVirtualSize() >= OS.GetResidentSize());
	}

	@Test
	public void appStorePageOpensInTheStoreTheAppCameFrom() throws Exception
	{
		ZaltaBexActivity activity = Host.launch();
		OS.OpenAppStore(Host.PACKAGE);
		Intent page = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("market://details?id=com.ZaltaBex.Cats", page.getDataString());

		setInstaller("com.amazon.venezia");
		OS.OpenAppStore(Host.PACKAGE);
		assertEquals("amzn://apps/android?p=com.ZaltaBex.Cats", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void loggerWritesEachLevel()
	{
		// Each helper logs at its own Android priority, with critical mapped to ASSERT. The log
		// items appear in call order.
		AndroidLogger.LogCritical("Cats", "critical");
		AndroidLogger.LogDebug("Cats", "debug");
		AndroidLogger.LogError("Cats", "error");
		AndroidLogger.LogInfo("Cats", "info");
		AndroidLogger.LogVerbose("Cats", "verbose");
		AndroidLogger.LogWarning("Cats", "warning");
		StringBuilder logged = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Cats"))
			logged.append(item.type).append(item.msg).append(' ');
		assertEquals(Log.ASSERT + "critical " + Log.DEBUG + "debug " + Log.ERROR + "error " + Log.INFO + "info "
			+ Log.VERBOSE + "verbose " + Log.WARN + "warning ", logged.toString());
	}
}
