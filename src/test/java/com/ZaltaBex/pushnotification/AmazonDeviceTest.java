/*
 * Tests push notifications and store start on a device where the ADM library is present. It covers
 * ADM registration and the error and unregister messages sent to Unity, an ADM message posting a
 * notification, and the Amazon store failing to start when no Appstore test client answers. It
 * reuses PushNotificationTest's helpers to read Unity messages, broadcast server messages and look
 * up posted notifications.
 */
package com.ZaltaBex.pushnotification;

import static com.ZaltaBex.pushnotification.PushNotificationTest.posted;
import static com.ZaltaBex.pushnotification.PushNotificationTest.receive;
import static com.ZaltaBex.pushnotification.PushNotificationTest.unity;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.ZaltaBex.Host;
import com.ZaltaBex.iap.InAppPurchasing;
import com.ZaltaBex.iap.StartListener;
import com.amazon.device.messaging.ADM;
import com.amazon.device.messaging.ADMMessageHandlerBase;

import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An Amazon device: the ADM library is present; no Appstore test client is installed. */
@RunWith(RobolectricTestRunner.class)
public class AmazonDeviceTest
{
	@Test
	public void startRegistersWithAdmAndStopUnregisters() throws Exception
	{
		Host.launch();
		PushNotification.getInstance().Start("1234");
		// The registration ID is read back from ADM itself and compared with what Unity got.
		String registered = unity(1), id = new ADM(RuntimeEnvironment.getApplication()).getRegistrationId();
		assertEquals("KIClientPN.PushNotificationRegistered(" + id + ")", registered);
		// A second Start sends Unity the same registration message again.
		PushNotification.getInstance().Start("1234");
		assertEquals(registered, unity(2));

		// A registration broadcast carrying an error gives Unity an empty registration. Stop still
		// reports the ID registered earlier.
		receive(ADM.REGISTRATION, "error", "SERVICE_NOT_AVAILABLE");
		assertEquals("KIClientPN.PushNotificationRegistered()", unity(3));
		PushNotification.getInstance().Stop();
		assertEquals("KIClientPN.PushNotificationUnregistered(" + id + ")", unity(4));
	}

	@Test
	public void admMessagePostsANotification() throws Exception
	{
		Host.launch();
		// ADM messages use data.-prefixed extras, and notificationId 4 becomes the posted
		// notification's ID.
		receive(ADMMessageHandlerBase.RECEIVE, "data.title", "Cats", "data.message", "Meow", "data.notificationId", "4");
		assertEquals("Meow", shadowOf(posted(4)).getContentText());
	}

	@Test
	public void amazonStoreWithoutAnAppstoreFailsToStart() throws Exception
	{
		RuntimeEnvironment.getApplication().getPackageManager().setInstallerPackageName(Host.PACKAGE, "com.amazon.venezia");
		Host.launch();
		List<String> calls = new Vector<String>();
		// Launch leaves Host.appstore null, so no test client answers, and Start reports 1 rather
		// than 0.
		InAppPurchasing.Instance().Start(Host.listener(StartListener.class, calls));
		Host.await(() -> calls.size() == 1);
		assertEquals("[onStartFinished(1)]", calls.toString());
	}
}
