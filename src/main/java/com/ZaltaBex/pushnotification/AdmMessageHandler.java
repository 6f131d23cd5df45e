package com.ZaltaBex.pushnotification;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;

public class AdmMessageHandler extends ADMMessageHandlerBase
{
	private final static String TAG = "ADM";
	
 	public AdmMessageHandler() 
 	{
 		// Passes this class's own name to the base class.
 		super(AdmMessageHandler.class.getName());
 	}
 	
 	public AdmMessageHandler(String className) 
 	{
 		super(className);
 	}
 	
    @Override
    protected void onRegistered(String newRegistrationId) 
    {
    	PushNotification.getInstance().SendRegister(newRegistrationId);
   	}
    
    @Override
    protected void onUnregistered(String registrationId) 
    {
    	PushNotification.getInstance().SendUnregister(registrationId);
    }
    
    @Override
    protected void onRegistrationError(String error) 
    {
        Log.i(TAG, "WARNING: failed to register with ADM: " + error);
        // An empty id is the failure signal to Unity, the same value GCMPush sends when
        // registration fails.
        PushNotification.getInstance().SendRegister("");
    }
         
    @Override    
	protected void onMessage(final Intent intent)
	{
		Bundle extras = intent.getExtras();
		Bundle data = new Bundle();
		
		// A "data." prefix is stripped (five characters), so "data.title" is stored as "title".
		// Every value is stored as its toString() text.
		for (String key : extras.keySet())
		{
			if (key.startsWith("data."))
			{
				data.putString(key.substring(5), extras.get(key).toString());
			}
			else
			{
				data.putString(key, extras.get(key).toString());
			}
		}
		
		PushNotification.getInstance().HandleNotification(getApplicationContext(), data);
	}
    
	/**
	 * This class is used to receive notifications from ADM when the ADMMessageHandler is
	 * not actively running. The AndroidManifest must reference this class.
	 * 
	 * The ADMMessageReceiver class provides the link between ADM and ADMMessageHandler
	 * to route messages directly to Handler when it is active or start it first if it is
	 * not ready to receive them.
	 */
	public static class Receiver extends ADMMessageReceiver
	{
		public Receiver()
		{
			// Routes ADM messages to AdmMessageHandler, whether or not it is already running.
			super(AdmMessageHandler.class);
		}
	}
}
