/*
 * Tests push notifications on a device without the ADM library. It covers GCM registration and
 * what it stores, failure without Play services, GCM messages turned into notifications, local
 * notifications through AlarmManager, and notifications handed to Unity while the game is resumed.
 * The static helpers unity, posted and receive are shared with AmazonDeviceTest. receive
 * broadcasts a message, runs the main looper, then runs the started services, so the receiver's
 * handoff to its service completes before it returns.
 */
package com.ZaltaBex.pushnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.ZaltaBex.Host;
import com.ZaltaBex.player.ZaltaBexActivity;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/** A Google device: Play services through their stand-in, no ADM library. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest
{
	/**
	 * Both fields are set when the test object is built. push is therefore taken before the test's
	 * launch clears PushNotification's instance field.
	 */
	final Application app = RuntimeEnvironment.getApplication();
	final PushNotification push = PushNotification.getInstance();

	ZaltaBexActivity launchWithPlayServices() throws Exception
	{
		// Play services are installed before launch, so the game starts with them present.
		GooglePlayServicesUtil.install();
		return Host.launch();
	}

	/** The message Unity got last, once count have come. */
	static String unity(int count) throws Exception
	{
		// Waits for exactly count messages, then returns the last one. If more than count have
		// arrived, the wait never holds and the test fails.
		Host.await(() -> UnityPlayer.messages.size() == count);
		return UnityPlayer.messages.get(count - 1);
	}

	static Notification posted(int id)
	{
		NotificationManager manager = (NotificationManager)RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// Returns null when nothing is posted under id. Tests use that to show a notification was
		// not shown or was removed.
		return shadowOf(manager).getNotification(id);
	}

	/** A message from the push server, as its service broadcasts it to the app. */
	static void receive(String action, String... extras) throws Exception
	{
		// Package and category are both the app's package, as the push server's broadcast carries
		// them. The extras must come in key, value pairs.
		Intent message = new Intent(action).setPackage(Host.PACKAGE).addCategory(Host.PACKAGE);
		for (int i = 0; i < extras.length; i += 2)
			message.putExtra(extras[i], extras[i + 1]);
		RuntimeEnvironment.getApplication().sendBroadcast(message);
		// The broadcast is delivered on the main looper, and the receiver starts the service only
		// then. The looper must therefore run before the started services do.
		shadowOf(Looper.getMainLooper()).idle();
		Host.runStartedServices();
	}

	@Test
	public void startRegistersWithGcmOnceAndStopUnregisters() throws Exception
	{
		ZaltaBexActivity activity = launchWithPlayServices();
		PushNotification.getInstance().Start("1234");
		String registered = unity(1), id = GoogleCloudMessaging.registrations.get(Host.PACKAGE);
		assertEquals("KIClientPN.PushNotificationRegistered(" + id + ")", registered);
		// The registration ID and the version code it was made for are both stored in GCMPrefs.
		SharedPreferences stored = activity.getSharedPreferences("GCMPrefs", Context.MODE_PRIVATE);
		assertEquals(id, stored.getString("registration_id", null));
		int version = app.getPackageManager().getPackageInfo(Host.PACKAGE, 0).versionCode;
		assertEquals(version, stored.getInt("gcm_app_version", -1));

		// A second Start reuses the stored ID, so the GCM registration stays the same.
		PushNotification.getInstance().Start("1234");
		assertEquals("KIClientPN.PushNotificationRegistered(" + id + ")", unity(2));
		assertEquals(id, GoogleCloudMessaging.registrations.get(Host.PACKAGE));

		// Storing a different version makes the stored ID no longer match this build, so the third
		// Start registers anew and Unity gets a different ID.
		stored.edit().putInt("gcm_app_version", version + 1).commit();
		PushNotification.getInstance().Start("1234");
		assertNotEquals("KIClientPN.PushNotificationRegistered(" + id + ")", unity(3));

		PushNotification.getInstance().Stop();
		// Stop unregisters from GCM, which removes the package's registration.
		assertTrue(unity(4).startsWith("KIClientPN.PushNotificationUnregistered("));
		assertNull(GoogleCloudMessaging.registrations.get(Host.PACKAGE));
	}

	@Test
	public void withoutPlayServicesRegistrationFailsWithADialog() throws Exception
	{
		Host.launch();
		// Stop with no registration still sends Unity an empty unregistration. Start without Play
		// services shows a dialog and sends an empty registration.
		push.Stop();
		assertEquals("KIClientPN.PushNotificationUnregistered()", unity(1));
		PushNotification.getInstance().Start("1234");
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("KIClientPN.PushNotificationRegistered()", unity(2));
	}

	@Test
	public void gcmMessagePostsANotificationThatOpensTheGame() throws Exception
	{
		launchWithPlayServices();
		// A message whose message_type is deleted_messages posts nothing, even though it carries a
		// notificationId.
		receive(GoogleCloudMessaging.RECEIVE, "message_type", "deleted_messages", "title", "Lost", "notificationId", "2");
		assertNull(posted(2));
		// The data.-prefixed extras give the title and text, and the small icon is the app_icon
		// drawable. Tapping the notification opens ZaltaBexActivity with the text as the message
		// extra.
		receive(GoogleCloudMessaging.RECEIVE, "data.title", "Cats", "data.message", "Meow", "data.notificationId", "3");
		Notification notification = posted(3);
		assertEquals("Cats", shadowOf(notification).getContentTitle());
		assertEquals("Meow", shadowOf(notification).getContentText());
		assertEquals(app.getResources().getIdentifier("app_icon", "drawable", Host.PACKAGE), notification.getSmallIcon().getResId());
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(ZaltaBexActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("Meow", open.getStringExtra("message"));
		// A second message with the same ID replaces the notification, so its content intent now
		// carries the new text.
		receive(GoogleCloudMessaging.RECEIVE, "data.title", "Cats", "data.message", "Purr", "data.notificationId", "3");
		assertEquals("Purr", shadowOf(posted(3).contentIntent).getSavedIntent().getStringExtra("message"));
	}

	@Test
	public void localNotificationIsScheduledFiredAndCancelled() throws Exception
	{
		Host.launch();
		ShadowAlarmManager alarms = shadowOf((AlarmManager)app.getSystemService(Context.ALARM_SERVICE));
		// A delay of 0 schedules nothing. A delay of 60 schedules an RTC_WAKEUP alarm about 60000
		// ms ahead, within 5000 ms.
		push.ScheduleLocalNotification("Title", "Text", 0, 6);
		assertNull(alarms.peekNextScheduledAlarm());
		push.ScheduleLocalNotification("Title", "Text", 60, 7);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertEquals(System.currentTimeMillis() + 60000, alarm.triggerAtTime, 5000);
		// The alarm's PendingIntent targets GcmBroadcastReceiver with the title and notificationId
		// as extras, so firing it takes the same receiver path as a push message.
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(GcmBroadcastReceiver.class.getName(), fired.getComponent().getClassName());
		assertEquals("Title", fired.getStringExtra("title"));
		assertEquals(7, fired.getIntExtra("notificationId", 0));

		alarms.fireAlarm(alarm);
		Host.await(() -> posted(7) != null);
		assertEquals("Text", shadowOf(posted(7)).getContentText());
		// After cancelling ID 7, no alarm is left scheduled.
		push.CancelLocalNotification(7);
		assertNull(alarms.peekNextScheduledAlarm());
	}

	@Test
	public void notificationsReachTheGameWhileItIsResumed() throws Exception
	{
		ZaltaBexActivity activity = launchWithPlayServices();
		// Unprefixed keys work here too. Setting the notification's open intent as the activity
		// intent acts as a tap. OnResume then sends its data to Unity as JSON, with notificationId
		// as a number, and removes the posted notification.
		receive(GoogleCloudMessaging.RECEIVE, "title", "Cats", "message", "Meow", "notificationId", "7");
		activity.setIntent(shadowOf(posted(7).contentIntent).getSavedIntent());
		push.OnResume();
		String json = unity(1).replaceAll("^KIClientPN.HandleNotification\\((.*)\\)$", "$1");
		assertEquals(7, new JSONObject(json).get("notificationId"));
		assertEquals("Meow", new JSONObject(json).get("message"));
		assertNull(posted(7));
		// Pausing and resuming again sends Unity nothing, since the next message expected is the
		// second one.
		push.OnPause();
		push.OnResume();

		// While the game is resumed, an incoming message goes straight to Unity. After OnPause,
		// the next one is posted as a notification and Unity's count stays at 2.
		receive(GoogleCloudMessaging.RECEIVE, "title", "Cats", "message", "Purr", "notificationId", "8");
		assertTrue(unity(2).contains("\"message\":\"Purr\""));
		push.OnPause();
		receive(GoogleCloudMessaging.RECEIVE, "title", "Cats", "message", "Hiss", "notificationId", "9");
		Host.await(() -> posted(9) != null);
		assertEquals(2, UnityPlayer.messages.size());
	}
}
