// Stand-in for Google Play services' GoogleCloudMessaging and the GCM server behind it (neither can run here):
// register issues a registration id for the app and sender, unregister drops the app's registration.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class GoogleCloudMessaging
{
	public static final String MESSAGE_TYPE_GCM = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	/** The GCM server's registrations: app package -> registration id. */
	public static final Map<String, String> registrations = new ConcurrentHashMap<String, String>();

	private final Context mContext;

	private GoogleCloudMessaging(Context context)
	{
		mContext = context;
	}

	public static GoogleCloudMessaging getInstance(Context context)
	{
		return new GoogleCloudMessaging(context.getApplicationContext());
	}

	public String register(String... senderIds) throws IOException
	{
		if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext) != ConnectionResult.SUCCESS)
			throw new IOException("SERVICE_NOT_AVAILABLE");
		if (senderIds.length == 0 || senderIds[0] == null || senderIds[0].isEmpty())
			throw new IOException("INVALID_SENDER");

		String registrationId = senderIds[0] + ":" + UUID.randomUUID();
		registrations.put(mContext.getPackageName(), registrationId);
		return registrationId;
	}

	public void unregister() throws IOException
	{
		if (registrations.remove(mContext.getPackageName()) == null)
			throw new IOException("NOT_REGISTERED");
	}

	/** Messages from the GCM server are RECEIVE intents; "message_type" tells a deleted-messages notice. */
	public String getMessageType(Intent intent)
	{
		if (!RECEIVE.equals(intent.getAction()))
			return null;
		String type = intent.getStringExtra("message_type");
		return (type != null) ? type : MESSAGE_TYPE_GCM;
	}
}
