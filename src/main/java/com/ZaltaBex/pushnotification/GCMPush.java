/*
 * Wraps Google Cloud Messaging behind IPush. The constructor checks Play Services and only then
 * obtains the GoogleCloudMessaging instance, so m_GCM stays null when the check fails. The
 * registration id is cached in m_registrationId and persisted in private shared preferences
 * together with the app's versionCode, so getRegistrationId returns a stored id only while that
 * version still matches. startRegister and startUnregister switch to the UI thread to start an
 * AsyncTask, run the blocking GCM call and the preference update in the background, and report to
 * PushNotification from onPostExecute, where an empty string means failure.
 */
package com.ZaltaBex.pushnotification;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

// Push notifications - This wraps the control of the push notification service for GCM
public class GCMPush implements IPush
{
	private final static String	TAG = "GCM"; 
	/**
	 * Request code passed along with the Play Services error dialog so its activity result can be
	 * told apart.
	 */
	private final static int	PLAY_SERVICES_RESOLUTION_REQUEST	= 9000;

	private final static String STORE_REG_ID = "registration_id";
	private final static String STORE_APP_VERSION_ID = "gcm_app_version";
	
	private Activity				m_activity;
	private String					m_senderId;
	private GoogleCloudMessaging 	m_GCM;
	/**
	 * Null or empty means getRegistrationId must consult preferences; written from doInBackground
	 * and read on other threads.
	 */
	private String					m_registrationId = null;

	
	public GCMPush(Activity act, String sender_id)
	{
		m_activity = act;
		m_senderId = sender_id;
		
		if (CheckPlayServices())
		{
			m_GCM = GoogleCloudMessaging.getInstance(m_activity);
		}
		
		if (m_GCM == null)
		{
			Log.e(TAG, "ERROR: Failed to create GoogleCloudMessaging object");
		}
	}

	
	@Override	
	public String getRegistrationId()
	{
		String registrationId = null;
		
		// Example: the cache is empty and preferences hold an id saved under versionCode 3 while
		// the app is now 4, so null is returned and PushNotification.Start then calls
		// startRegister.
		if (m_registrationId == null || m_registrationId.isEmpty())
		{
			SharedPreferences preferences = GetGCMPreferences();

	        // The empty default lets a missing key and a stored empty string be treated the same
	        // way.
	        registrationId = preferences.getString(STORE_REG_ID, "");
	        if (registrationId.isEmpty()) 
	        {
	            Log.i(TAG, "STATUS: registration id not found.");
	            registrationId = null;
	        }
	        else
	        {
	        	// Check app version.
	        	if (preferences.getInt(STORE_APP_VERSION_ID, Integer.MIN_VALUE) != GetAppVersion())
	        	{
		            Log.i(TAG, "STATUS: Version did not match.");
	        		registrationId = null;
	        	}
	        	// Caches whatever survived the version check, so after a mismatch the cache stays
	        	// null and preferences are read again on the next call.
	        	m_registrationId = registrationId;
	        }
		}
		else
		{
			registrationId = m_registrationId;
		}

		return registrationId;
	}

	
	@Override	
	public void startRegister()
	{
		// The AsyncTask is built and started from the UI thread so onPostExecute, which calls into
		// Unity, also runs there whatever thread called startRegister.
		m_activity.runOnUiThread(new Runnable()
		{ 
			@Override 
			public void run()
			{
				// Must process on a seperate thread.
				new AsyncTask<Void, Void, Boolean>() 
		    	{
					@Override
					protected Boolean doInBackground(Void... params) 
					{
						// Cleared first so that after a failed attempt the cache no longer holds
						// the previous id.
						m_registrationId = null;

						Boolean result = false;
			        	try
			        	{
			                if (m_GCM != null) 
			                {
			                    m_registrationId = m_GCM.register(m_senderId);
			                    Log.i(TAG, "STATUS: Device registered: " + ((m_registrationId != null) ? m_registrationId : "NIL"));
			                    
			    				// Persists the id with the current versionCode; if GetAppVersion
			    				// throws here, the catch below turns it into a failed
			    				// registration.
			    				StoreRegistration();
			                    result = true;
			                }
			                else
			                {
			                	Log.e(TAG, "ERROR: GCM null");
			                }
			        	}
			        	catch (Exception ex)
			        	{
			                Log.i(TAG, "ERROR: " + ex.getMessage());
			        	}
			        	
			        	return result;
					}
		        	
		            @Override
		            protected void onPostExecute(Boolean result) 
		            {
		            	// Runs on the UI thread; an empty string tells SendRegister that
		            	// registration failed.
		            	PushNotification.getInstance().SendRegister(result ? m_registrationId : "");
		            }
				}.execute(null, null, null);
			}
		});		
	}
	
	
	@Override
	public void startUnregister()
	{
		m_activity.runOnUiThread(new Runnable()
		{ 
			@Override 
			public void run()
			{
				// Must process on a separate thread.
				new AsyncTask<Void, Void, Boolean>() 
		    	{
					@Override
					protected Boolean doInBackground(Void... params) 
					{
			    		Boolean result = false;
			        	try
			        	{
			                if (m_GCM != null) 
			                {
			                	// Blocking call; an IOException skips clearing preferences and
			                	// reports failure, and with m_GCM null the result stays false
			                	// without a log.
			                	m_GCM.unregister();
			                    
			                    Log.i(TAG, "STATUS: Device unregistered");
			                    
			                    ClearRegistration();
			                    result = true;
			                }
			        	}
			        	catch (IOException ex)
			        	{
			                Log.i(TAG, "ERROR: " + ex.getMessage());
			        	}						
			        	
			        	return result;
					}
					
		            @Override
		            protected void onPostExecute(Boolean result) 
		            {
		            	// The cached id is passed before it is cleared, so on success the callback
		            	// still receives it.
		            	PushNotification.getInstance().SendUnregister(result ? m_registrationId : "");
		            	if (result)
		            		m_registrationId = null;
		            }
				}.execute(null, null, null);
			}
		});
	}

	
	
	// This stuff should be in its own class
	
    private SharedPreferences GetGCMPreferences() 
    {
        // The registration ID is persisted in shared preferences.
        return m_activity.getSharedPreferences("GCMPrefs",
                Context.MODE_PRIVATE);
    }
    
	/**
	 * Stored beside the id, so a changed versionCode after an app update makes getRegistrationId
	 * reject the saved id.
	 */
	private int GetAppVersion()
	{
		try
		{
		    PackageInfo packageInfo = m_activity.getPackageManager()
		        .getPackageInfo(m_activity.getPackageName(), 0);
		    return packageInfo.versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
		    // Failing to find the app's own package is treated as unrecoverable and surfaces as an
		    // unchecked exception.
		    throw new RuntimeException("Could not get package name: " + e);
		}
	}
	
	
	private void StoreRegistration()
	{
	    final SharedPreferences prefs = GetGCMPreferences();
	    int appVersion = GetAppVersion();
	    
	    Log.i(TAG, "STATUS: Saving pn token on app version " + appVersion);
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putString(STORE_REG_ID, m_registrationId);
	    editor.putInt(STORE_APP_VERSION_ID, appVersion);
	    
	    // commit writes synchronously; this method is only called from doInBackground, off the UI
	    // thread.
	    boolean result = editor.commit();
	    if (!result)
	    {
            Log.i(TAG, "ERROR: Failed to store Registration");
	    }
	}
	
	
	private void ClearRegistration()
	{
	    // Both keys are removed together so no version entry remains without its id.
	    SharedPreferences.Editor editor = GetGCMPreferences().edit();
	    editor.remove(STORE_REG_ID);
	    editor.remove(STORE_APP_VERSION_ID);
	    
	    boolean result = editor.commit();
	    if (!result)
	    {
            Log.i(TAG, "ERROR: Failed to clear Registration");
	    }
	}
	
	
    // Check the device to make sure it has the Google Play Services APK. If
    // it doesn't, display a dialog that allows users to download the APK from
    // the Google Play Store or enable it in the device's system settings.
    private boolean CheckPlayServices() 
    {
        // Any non-SUCCESS result returns false and leaves m_GCM null; recoverable errors also show
        // the Play Services dialog on the UI thread, while other errors only log.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(m_activity);
        if (resultCode != ConnectionResult.SUCCESS) 
        {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) 
            {
            	// Show a dialog
                m_activity.runOnUiThread(new Runnable() 
                { 
                	@Override 
                	public void run() 
                	{
                		GooglePlayServicesUtil.getErrorDialog(resultCode, m_activity, PLAY_SERVICES_RESOLUTION_REQUEST).show();
				   	} 
                }); 
            } 
            else 
            {
                Log.i(TAG, "This device is not supported.");

            }
            return false;
        }
        return true;
    }	
}
