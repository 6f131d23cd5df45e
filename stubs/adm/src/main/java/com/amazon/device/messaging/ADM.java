// Stand-in for Amazon Device Messaging's ADM client (a Fire OS system library; absent elsewhere, and from this
// artifact's classpath where a Google device is meant). Registering issues and keeps one id for the app and
// tells the app through the REGISTRATION intent, as the ADM service does.
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class ADM
{
	public static final String REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";
	private static final String REGISTRATION_ID = "registration_id";

	private final Context mContext;

	public ADM(Context context)
	{
		mContext = context.getApplicationContext();
	}

	public String getRegistrationId()
	{
		return registrations().getString(REGISTRATION_ID, null);
	}

	public void startRegister()
	{
		String registrationId = "amzn1.adm-registration.v3." + UUID.randomUUID();
		registrations().edit().putString(REGISTRATION_ID, registrationId).commit();
		send(new Intent(REGISTRATION).putExtra(REGISTRATION_ID, registrationId));
	}

	public void startUnregister()
	{
		String registrationId = getRegistrationId();
		registrations().edit().remove(REGISTRATION_ID).commit();
		send(new Intent(REGISTRATION).putExtra("unregistered", registrationId));
	}

	private SharedPreferences registrations()
	{
		return mContext.getSharedPreferences("com.amazon.device.messaging", Context.MODE_PRIVATE);
	}

	private void send(Intent intent)
	{
		intent.setPackage(mContext.getPackageName());
		intent.addCategory(mContext.getPackageName());
		mContext.sendBroadcast(intent);
	}
}
