package com.ZaltaBex.pushnotification;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * This {@code IntentService} handles incoming GCM messages.
 * 
 * This {@code Service} gets called by {@link GcmBroadcastReceiver}
 * (via a {@code WakefulBroadcastReceiver}) after receiving a notification
 * from Google Cloud Messaging. 
 */
public class GcmIntentService extends IntentService
{
    static final String	TAG = "GcmIntentService";
    
    
    public GcmIntentService()
    {
        super("GcmIntentService");
    }
    
    
    @Override
    protected void onHandleIntent(Intent intent) 
    {
        Bundle extras = intent.getExtras();
        Bundle data = new Bundle();
        
        
        // Keys may be prefixed with "data."
        // Strip the "data." portion.
        for (String key : extras.keySet())
        {
        	// The same "data." prefix stripping as AdmMessageHandler, for example "data.message"
        	// becomes "message".
        	if (key.startsWith("data."))
        	{
        		data.putString(key.substring(5), extras.get(key).toString());
        	}
        	else
        	{
        		data.putString(key, extras.get(key).toString());
        	}
        }
        
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        
        // Without a GCM instance, messageType is null and the intent is handled as an ordinary
        // message.
        String messageType = (gcm == null) ? null : gcm.getMessageType(intent);

        if (!extras.isEmpty()) 
        {
            // Deleted-messages notices and other message types are dropped. Only a null type or
            // the normal gcm type is shown. Empty extras show nothing.
            if (!GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType) && (messageType == null || GoogleCloudMessaging.MESSAGE_TYPE_GCM.equals(messageType)))
            {
            	PushNotification.getInstance().HandleNotification(this, data);
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }    
}
