package com.ZaltaBex.pushnotification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.ZaltaBex.player.ZaltaBexActivity;
import com.unity3d.player.UnityPlayer;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Push notifications - Singleton class which manages control of push notifications, either Google (GCM) 
// or Amazon (ADM).
public class PushNotification
{
	static final String	NOTIF_ID = "notificationId";
	final static String	TAG = "PushNotification";
	
	private IPush			m_pushInterface = null;
	private BroadcastReceiver m_msgReceiver = null;

	/**
	 * Protected constructor, please use {@link #getInstance()}
	 */
	protected PushNotification()
	{
	}
	
	/**
	 * Gets single instance of the PushNotification class
	 * @return instance of PushNotification
	 */
	private static PushNotification instance = null;
	/**
	 * Created on first call. ADM and GCM callbacks, the intent service and the Unity side all
	 * share this one instance.
	 */
	public static PushNotification getInstance()
	{
		Log.i(TAG, "Android getInstance");
		if (instance == null)
		{
		      instance = new PushNotification();
		}
	      return instance;	
	}

	
	/**
	 * Starts the push notification service for GCM or ADM.
	 * @param sender_id the GCM sender id.
	 * 
	 * @result This results in the callback to {@link #SendRegister(String)}.
	 */
	public void Start(String sender_id)
	{
		Log.i(TAG, "Android Start");
		
		// Each Start replaces the previous interface. The ADM class being present decides which
		// service is used.
		m_pushInterface = CreatePushInterface(UnityPlayer.currentActivity, sender_id);	
		
		String registrationId = m_pushInterface.getRegistrationId();
		
		// Both paths end in SendRegister: either directly with the cached id, or later after
		// registration completes.
		if (registrationId == null)
		{
			m_pushInterface.startRegister();
		}
		else
		{
			SendRegister(registrationId);
		}
	}

	
	/**
	 * Stops the push notification service for GCM or ADM.
 	 * 
	 * @result This would result in the callback to either {@link #SendUnregister(String)} or nothing.
	 */
	public void Stop()
	{
		if (m_pushInterface != null)
		{
			m_pushInterface.startUnregister();
		}
		else
		{
			// Stop before Start still gives Unity an unregister callback, with an empty id.
			SendUnregister("");
		}
	}

	
	/**
	 * Triggers when the activity enters a paused state.
 	 * 
	 * @result This will remove the broadcast receiver for running notifications.
	 */
	public void OnPause()
	{
		// Remove the broadcast handlers.
		if (m_msgReceiver != null)
		{
			LocalBroadcastManager.getInstance(UnityPlayer.currentActivity).unregisterReceiver(m_msgReceiver);
		}
		// Reset so that the next OnResume registers a fresh receiver.
		m_msgReceiver = null;
	}
	
	/**
	 * Triggers when the activity enters a resume state.
 	 * 
	 * @result This will send the notification to Unity if there is an intent to process.
	 */
	public void OnResume()
	{
		// If there is an outstanding intent then try to process it.
		CheckForPushNotifications(UnityPlayer.currentActivity, UnityPlayer.currentActivity.getIntent());
		// Only once: the next resume must not send the same notification again.
		if (UnityPlayer.currentActivity.getIntent() != null)
			UnityPlayer.currentActivity.getIntent().replaceExtras((Bundle)null);
		
		// Now add the broadcast handler.
		if (m_msgReceiver == null)
		{
			// Guarded so that repeated resumes without a pause never register a second receiver.
			m_msgReceiver = CreateBroadcastReceiver();
			
			// Register handler.
			IntentFilter iFilter = new IntentFilter("com.zaltabex.pushnotification.ON_MESSAGE");
			// The action and category must match the broadcast built in HandleNotification, or
			// running notifications are never delivered.
			iFilter.addCategory("com.zaltabex.pushnotification.RunningNotify");
			LocalBroadcastManager.getInstance(UnityPlayer.currentActivity).registerReceiver(m_msgReceiver,  iFilter);
		}
	}
	
	
	/**
	 * Cancels a scheduled local notification.
	 * 
	 * @param notificationId The id the notification was scheduled with.
	 */
	public void CancelLocalNotification(int notificationId)
	{
		//cancelling a scheduled notification
		AlarmManager alarmManager = (AlarmManager)UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(UnityPlayer.currentActivity, GcmBroadcastReceiver.class);
		// This matches ScheduleLocalNotification only because the target class and request code
		// (notificationId) are the same. Extras are not part of the match.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(UnityPlayer.currentActivity,notificationId, intent ,PendingIntent.FLAG_UPDATE_CURRENT);
		pendingIntent.cancel();
		// Cancelling both the PendingIntent and the alarm keeps the alarm from firing later.
		alarmManager.cancel(pendingIntent);
	}
	
	/**
	 * This checks the current intent if it is a notification and if so sends a message to Unity.
	 * 
	 * @param context Usually the current activity.
	 * @param intent The intent which may contain a notification.
	 * 
	 * @result This will send the HandleNotification message to Unity, the message is held in a string. 
	 */
	public void CheckForPushNotifications(Context context, Intent intent)
	{
		if (intent != null)
		{
			// The default of 1 matches HandleNotification's default, so an intent without an id
			// still cancels the right notification.
			int notificationId = 1;
			
			Bundle extras = intent.getExtras();
			if (extras != null)
			{
				// Build a data only blob, with the notification id stored as an int
				JSONObject data = new JSONObject();

				boolean bNotificationFound = false;
				for (String key : extras.keySet())
				{
					// Reset for each key, so only the notificationId key is ever stored as a
					// parsed int.
					bNotificationFound = false;
					int checkNotif;
					
					if (key.equals(NOTIF_ID))
					{
						// The id is an Integer in the local broadcast, and a String in intents
						// built from push data bundles.
						if (extras.get(NOTIF_ID) instanceof Integer)
						{
							checkNotif = (Integer)extras.get(NOTIF_ID);
							bNotificationFound = true;
						}
						else
						{
							try
							{
								checkNotif = Integer.parseInt(extras.getString(NOTIF_ID));
								bNotificationFound = true;
							}
							catch (NumberFormatException ex)
							{
								// Unknown id.
								checkNotif = 0;
								// bNotificationFound stays false, so the raw text is copied into
								// the JSON as a string instead.
								Log.i(TAG, "Could not parse " + ex);
							}
						}
					}
					else
					{
						checkNotif = 0;
					}

					try
					{
						if (bNotificationFound)
						{
							data.put(key, checkNotif);
							notificationId = checkNotif;
						}
						else
						{
							// Values of any type not listed below are skipped without a log.
							Object value = extras.get(key);
							if (value instanceof String)
							{
								data.put(key, value);
							}
							else if (value instanceof Boolean)
							{
								data.put(key, value);
							}
							else if (value instanceof Integer)
							{
								data.put(key, value);
							}
							else if (value instanceof Long)
							{
								data.put(key, value);
							}
							else if (value instanceof Double)
							{
								data.put(key, value);
							}
							else if (value instanceof JSONObject)
							{
								data.put(key, value);
							}
							else if (value instanceof JSONArray)
							{
								data.put(key, value);
							}
						}
					}
					catch (JSONException ex)
					{
						Log.e(TAG, key + " failed to insert into json object.");
					}
					catch (ClassCastException ex)
					{
						Log.e(TAG, key + " could not be coverted to string to add to JSON.");
					}
				}
				
				// Send the json string to be parsed properly in unity
	            UnityPlayer.UnitySendMessage("KIClientPN", "HandleNotification", data.toString());
			}
			else
			{
				Log.i(TAG, "No Push notification data");
			}
			
			NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			// Clears the shown notification. The id is the parsed one, or 1 if none was found.
			notificationManager.cancel(notificationId);
		}
		else
		{
			Log.i(TAG, "No Current Intent");
		}
	}
	
	public void ScheduleLocalNotification(String title, String message, int delaySeconds, int notificationId)
	{
		
		// A delay of zero or less schedules nothing.
		if(delaySeconds > 0){
			AlarmManager alarmManager = (AlarmManager)UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
			// Put the notification data into an intent to be processed by the GcmBroadcastReceiver
			Bundle data = new Bundle();
			data.putString("title", title);
			data.putString("message", message);
			data.putInt(NOTIF_ID, notificationId);
			
			Intent intent = new Intent(UnityPlayer.currentActivity, GcmBroadcastReceiver.class);
			intent.putExtras(data);
			// FLAG_UPDATE_CURRENT with the same id replaces the extras of an earlier schedule.
			// There is at most one pending alarm per id.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(UnityPlayer.currentActivity,notificationId, intent ,PendingIntent.FLAG_UPDATE_CURRENT);
			
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.SECOND, delaySeconds);		
			
			// Wall-clock time that wakes the device, for example delaySeconds 3600 fires one hour
			// from now.
			alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
		}
	}
	
	public void HandleNotification(Context context, Bundle data)
	{
		// Icon resource id, 0 until resolved
		int iconId = 0;
		String title = data.getString("title");
		String message = data.getString("message");
		int notificationId;
		if (data.containsKey(NOTIF_ID))
		{
			// The id is read as a String. A non-numeric value, or a non-String value (getString
			// gives null), falls back to 1.
			String idString = data.getString(NOTIF_ID);
			try
			{
				notificationId = Integer.parseInt(idString);
			}
			catch (NumberFormatException ex)
			{
				// Unknown id.
				notificationId = 1;
				Log.i(TAG, "Could not parse " + ex);
			}
		}
		else
		{
			notificationId = 1;
		}
		
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		Intent targetIntent = new Intent(context, ZaltaBexActivity.class);
		
		//This will enable running activity to pick up last message via onNewIntent()
		targetIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		//putting notification extras to intent , it can be picked using getIntent
		targetIntent.putExtras(data); 
		// One request code per id, so notifications with different ids keep separate extras.
		PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, targetIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		Resources r = context.getResources();
		
		// Default icon 
		if (Build.VERSION.SDK_INT >= 21)
		{
			// getIdentifier returns 0 when the resource is absent. That 0 triggers the app_icon
			// fallback below.
			iconId = r.getIdentifier("game_notification_icon", "drawable", context.getPackageName());
		}
		
		if (iconId == 0)
		{
			iconId = r.getIdentifier("app_icon", "drawable", context.getPackageName());
		}


		NotificationCompat.Builder mBuilder =
		        new NotificationCompat.Builder(context)
		        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
		        .setSmallIcon(iconId)
		        .setContentTitle(title)
		        .setContentText(message);
		
		if (Build.VERSION.SDK_INT >= 21)
		{
			int colorId =  r.getIdentifier("game_notification_background_color", "color", context.getPackageName());
			if (colorId != 0)
			{
				// The color is set only when the resource exists.
				mBuilder.setColor(r.getColor(colorId));
			}
		}
		
		mBuilder.setContentIntent(contentIntent);
		// Posting with an id that is already showing replaces that notification.
		notificationManager.notify(notificationId, mBuilder.build());
		
		// If the client is running, the UI visual queues will be handled by delivering an intent to the existing activity    
		//and sending in a message
		
		Intent broadcast = new Intent();
		broadcast.setAction("com.zaltabex.pushnotification.ON_MESSAGE");
		broadcast.addCategory("com.zaltabex.pushnotification.RunningNotify");
		broadcast.putExtra("message", message);
		broadcast.putExtra("title", title);
		// Sent as an int, which CheckForPushNotifications accepts through its Integer branch.
		broadcast.putExtra(NOTIF_ID, notificationId);
		// Reaches only a receiver registered between OnResume and OnPause. Otherwise the broadcast
		// is dropped.
		LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
	}
	
	/**
	 * This is a simple callback that can be sent to the Unity player to process the registration id.
	 * 
	 * @result This will fire the event for Unity, the message is held in a string. 
	 */
	public void SendRegister(String registrationId)
	{
		// "" means failure. A null id would throw here.
		if (registrationId.isEmpty())
		{
			Log.i(TAG, "ERROR: Failed to retrieve Registration Id");
		}
		else
		{
			Log.i(TAG, "STATUS: Successfully retrieved Registration Id: " + registrationId);
		}
		
		// TODO: These callbacks could be one call with two args, dispatched in Unity.
		UnityPlayer.UnitySendMessage("KIClientPN","PushNotificationRegistered", registrationId);	
	}
	
	/**
	 * This is a simple callback that can be sent to the Unity player to process the lost id.
	 * 
	 * @result This will fire the event for Unity, the message is held in a string. 
	 */
	public void SendUnregister(String registrationId)
	{
		// The reverse of SendRegister: an empty id is logged as success.
		if (!registrationId.isEmpty())
		{
			Log.i(TAG, "ERROR: Failed to Unregister");
		}
		else
		{
			Log.i(TAG, "STATUS: Successfully Unregistered: " + registrationId);
		}
	
		UnityPlayer.UnitySendMessage("KIClientPN","PushNotificationUnregistered", registrationId);
	}

	
	private IPush CreatePushInterface(Activity activity, String sender_id)
	{
		// Has to be determined during runtime, if this doesn't work then the link time check will have to check 
		// for ADM library or not.
		IPush pushInterface;
		
		try
		{
			// Amazon is chosen whenever the ADM class is on the classpath. Google is used
			// otherwise.
			Class.forName("com.amazon.device.messaging.ADM");
			
			// Amazon
			pushInterface = new ADMPush(activity);
			
			Log.i(TAG, "STATUS: Created Amazon Device Messaging system");
		}
		catch (ClassNotFoundException ex)
		{
			// Google
			pushInterface = new GCMPush(activity, sender_id);
			
			Log.i(TAG, "STATUS: Created Google Cloud Messaging system");
		}
		
		return pushInterface;
	}
	
	private BroadcastReceiver CreateBroadcastReceiver()
	{
		// Register for CheckForPushNotifications when application is running
		
		return new BroadcastReceiver()
	    {
	        // Runs CheckForPushNotifications on each running-notification broadcast, which
	        // forwards it to Unity and cancels the shown notification.
	        @Override
	        public void onReceive(Context context, Intent intent)
	        {
	        	if (intent != null)
	        	{
	        		CheckForPushNotifications(context, intent);
	        	}
	        }
	    };
	}
}
