// Stand-in for Amazon Device Messaging's ADMMessageHandlerBase (a Fire OS system library): an IntentService that
// hands the ADM service's REGISTRATION and RECEIVE intents to the app's callbacks.
package com.amazon.device.messaging;

import android.app.IntentService;
import android.content.Intent;

public abstract class ADMMessageHandlerBase extends IntentService
{
	public static final String RECEIVE = "com.amazon.device.messaging.intent.RECEIVE";

	protected ADMMessageHandlerBase(String className)
	{
		super(className);
	}

	protected abstract void onMessage(Intent intent);
	protected abstract void onRegistrationError(String error);
	protected abstract void onRegistered(String registrationId);
	protected abstract void onUnregistered(String registrationId);

	@Override
	protected final void onHandleIntent(Intent intent)
	{
		String action = intent.getAction();
		if ("com.amazon.device.messaging.intent.REGISTRATION".equals(action))
		{
			if (intent.hasExtra("error"))
				onRegistrationError(intent.getStringExtra("error"));
			else if (intent.hasExtra("unregistered"))
				onUnregistered(intent.getStringExtra("unregistered"));
			else
				onRegistered(intent.getStringExtra("registration_id"));
		}
		else if (RECEIVE.equals(action))
		{
			onMessage(intent);
		}
	}
}
