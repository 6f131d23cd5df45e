package com.ZaltaBex;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.ZaltaBex.iap.InAppPurchasing;
import com.ZaltaBex.player.OS;
import com.ZaltaBex.pushnotification.PushNotification;
import com.android.vending.billing.PlayStoreBillingService;
import com.android.vending.billing.PlayStoreBillingService.Product;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: Unity's part and no more. Android (Robolectric) launches the game's activity from the manifest, then
 * the plugin is called as the game's scripts call it; each listener answer and each message Unity gets is printed.
 * Run: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
	/**
	 * Each await below counts the answers so far, so the calls must keep this order.
	 */
	final List<String> answers = new ArrayList<String>();

	void answer(String line)
	{
		answers.add(line);
		System.out.println("listener: " + line);
	}

	@Test
	public void playTheGame() throws Exception
	{
		// The device: a Play Store install with Google Play services and the Play Store's billing service.
		Application app = RuntimeEnvironment.getApplication();
		GooglePlayServicesUtil.install();
		// The Play Store installer makes Start pick the Google store.
		app.getPackageManager().setInstallerPackageName(Host.PACKAGE, "com.android.vending");
		PlayStoreBillingService.install(new Product("cats.food", "inapp", "$0.99", "USD", "Cat food"),
			new Product("cats.toy", "inapp", "$1.99", "USD", "Cat toy"));
		// The device is set up before the launch, as the game would find it.
		Host.launch();

		System.out.println("OS.GetOSDeviceName: " + OS.GetOSDeviceName());
		System.out.println("OS.GetOSDeviceId: " + OS.GetOSDeviceId());

		InAppPurchasing iap = InAppPurchasing.Instance();
		iap.Start(result -> answer("onStartFinished(" + result + ")"));
		Host.await(() -> answers.size() == 1);
		System.out.println("GetStoreId: " + iap.GetStoreId());
		// cats.unknown is not in the catalog and is left out of the answer.
		iap.GetCatalog(new String[] { "cats.food", "cats.toy", "cats.unknown" },
			(code, json) -> answer("onCatalogList(" + code + ", " + json + ")"));
		Host.await(() -> answers.size() == 2);

		PushNotification.getInstance().Start("1234567890");
		// Registration sends Unity exactly one message.
		Host.await(() -> UnityPlayer.messages.size() == 1);
		// The alarm would go off after 60 s and post notification id 7.
		PushNotification.getInstance().ScheduleLocalNotification("Cats", "Your cat is hungry", 60, 7);
		AlarmManager alarms = (AlarmManager)app.getSystemService(Context.ALARM_SERVICE);
		// The alarm fires at once; it reaches GcmBroadcastReceiver, and the started service runs
		// inside the next await.
		shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
		NotificationManager notifications = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
		Host.await(() -> shadowOf(notifications).getNotification(7) != null);
		Notification posted = shadowOf(notifications).getNotification(7);
		System.out.println("notification 7: " + shadowOf(posted).getContentTitle() + " / " + shadowOf(posted).getContentText());

		for (String message : UnityPlayer.messages)
			System.out.println("Unity got: " + message);
	}
}
