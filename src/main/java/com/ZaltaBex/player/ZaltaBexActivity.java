package com.ZaltaBex.player;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This is the main class/activity which the Unity
 * app uses for intialization and lifecycle management.
 */
public class ZaltaBexActivity extends UnityPlayerNativeActivity
{
	final static String TAG = "ZaltaBexActivity";

	// State & functional fields
	private volatile boolean m_fetchingAdID = false;
	/**
	 * The ad fields are volatile because the fetch thread writes them while other threads read
	 * them.
	 */
	private volatile boolean m_adTrackingEnabled = false;
	private boolean m_unityMemoryEventBroadcastEnabled = false;
	private volatile String m_advertisingID = "";
	/**
	 * One timer thread serves every delayed immersive-mode request.
	 */
	private Timer timer = new Timer();

	/**
	 * Retrieve a reference to the current
	 * activity
	 * @return A reference to this activity. Null if this activity is not type ZaltaBexActivity
	 */
	public static ZaltaBexActivity getCurrentActivity()
	{
		ZaltaBexActivity ret = null;
		
		if (UnityPlayer.currentActivity instanceof ZaltaBexActivity)
		{
			ret = (ZaltaBexActivity)UnityPlayer.currentActivity;
		}
		else
		{
			Log.e(TAG, "Wrong Activity to start client");
		}
		return ret;
	}
	
	/**
	 * Called when activity is created. No constructor should be used.
	 */
    @Override
	protected void onCreate(Bundle bundle)
	{
		// Created before super.onCreate so they exist before any callback or registration reaches
		// them.
		m_activityListeners = new HashMap<Integer, ActivityResultListener>();
		m_eventListeners = new ArrayList<ActivityEventListener>();
		
		// Starts the background ad ID lookup; m_fetchingAdID stays true until it finishes.
		fetchAdvertisingID();
		
        super.onCreate(bundle);
    }
	
	/**
	 * Called when the app is paused
	 */
	@Override
    protected void onPause()
	{
		super.onPause();
		// Listeners are notified after the base class has handled the event.
		for(ActivityEventListener listener : m_eventListeners)
			listener.onPause();
	}
	
	/**
	 * Called when the app is resumed
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		for(ActivityEventListener listener : m_eventListeners)
			listener.onResume();

		// Immersive flags are re-applied on every resume as well as on focus gain.
		enableImmersiveMode();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
		
		for(ActivityEventListener listener : m_eventListeners)
			listener.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onTrimMemory(int level) 
	{
		super.onTrimMemory(level);
		
		// Forwarded to Unity only after EnableUnityMemoryEvents; the level is sent as a decimal
		// string.
		if(m_unityMemoryEventBroadcastEnabled)
		{
			UnityPlayer.UnitySendMessage("KIAndroidMemoryEventListener", "HandleTrimMemory", Integer.toString(level));
		}
	}

	@Override
	public void onLowMemory() 
	{
		super.onLowMemory();
		
		if(m_unityMemoryEventBroadcastEnabled)
		{
			UnityPlayer.UnitySendMessage("KIAndroidMemoryEventListener", "HandleLowMemory", "");
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) 
	{
	    super.onWindowFocusChanged(hasFocus);
	    if (hasFocus)
	    {
	    	enableImmersiveMode();
	    }
	}
	
    /** 
     * Hides the system UI for immersive mode. On Kindle devices this runs
     * immediately; elsewhere it is scheduled .2s later to wait for system
     * focus to be fully gained.
     */
	public void enableImmersiveMode()
	{
        // The immersive sticky flag needs API 19, so older versions keep their system UI.
        if (Build.VERSION.SDK_INT >= 19)
        {
        	final Runnable setUIVisibility = new Runnable()
    	    {
    	        @Override
    	        public void run()
    	        {
    	            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE|View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    	        }
    	    };        	
        	
        	if(OS.IsKindle())
        	{
        		this.runOnUiThread(setUIVisibility);
        	}
        	else
        	{
        		TimerTask timerTask = new TimerTask()
    	    	{
    	    		@Override
    				public void run()
    	    		{
    	    			runOnUiThread(setUIVisibility);
    	    		}
    	    	};
	    		// The task runs on the timer thread, so the UI change is posted back to the UI
	    		// thread.
	    		timer.schedule(timerTask, 200);
        	}
        }
    }

	/**
	 * Service Intent return listener functionality
	 */
	private Map<Integer, ActivityResultListener> m_activityListeners;
	/**
	 * Orphan maps are created lazily and set back to null once emptied.
	 */
	private Map<Integer, Integer> m_orphanResult;
	private Map<Integer, Intent> m_orphanIntent;
	private ArrayList<ActivityEventListener> m_eventListeners;
	
	/**
	 * Relays the notification of a activity result to its intended destination.
	 * If the intended destination cannot be found, it stores the result until is needed.
	 */
	@Override
	protected void onActivityResult(int intentCode, int result, Intent intent)
	{
		// Unknown codes go to the base class and are kept for PopResultCode and PopIntent; a later
		// result with the same code overwrites the earlier one.
		if (m_activityListeners.containsKey(intentCode) == true)
		{
			m_activityListeners.get(intentCode).handleResult(intentCode, result, intent);
		}
		else
		{
			Log.e(TAG, "Unknown intent request code " + intentCode + " " + result);
			super.onActivityResult(intentCode, result, intent);
			
			// Hold onto the result and Intent until we need it
			if (m_orphanResult == null)
				m_orphanResult = new HashMap<Integer, Integer>();
			
			m_orphanResult.put(intentCode, result);
			
			if(m_orphanIntent == null)
				m_orphanIntent = new HashMap<Integer, Intent>();
			
			m_orphanIntent.put(intentCode, intent);
		}
	}
	
	/**
	 * Pops the orphaned result from an intent context. If none existed, returns 0.
	 * @param requestCode
	 * @return
	 */
	public int PopResultCode(int requestCode)
	{
		// 0 equals Activity.RESULT_CANCELED, so a missing entry reads as a cancelled result.
		int ret = 0;
		// Popping the result leaves its intent stored; PopIntent must be called separately.
		if (m_orphanResult != null && m_orphanResult.containsKey(requestCode))
		{
			ret = m_orphanResult.get(requestCode);
			m_orphanResult.remove(requestCode);
			if (m_orphanResult.size() == 0)
				m_orphanResult = null;
		}
		
		return ret;
	}
	
	/**
	 * Pops the orphaned result from an intent context. If none existed, returns null.
	 * @param requestCode
	 * @return
	 */
	public Intent PopIntent(int requestCode)
	{
		Intent ret = null;
		if (m_orphanIntent != null && m_orphanIntent.containsKey(requestCode))
		{
			ret = m_orphanIntent.get(requestCode);
			m_orphanIntent.remove(requestCode);
			if (m_orphanIntent.size() == 0)
				m_orphanIntent = null;
		}
		
		return ret;
	}
	
	/**
	 * Sets an ActivityResultListener for a particular request code.
	 * @param requestCode
	 * @param listener
	 */
	public void AddActivityListener(int requestCode, ActivityResultListener listener)
	{
		// Replaces any listener already registered for this code.
		m_activityListeners.put(requestCode, listener);
	}
	
	/**
	 * Removes an ActivityResultListener from the activity.
	 * @param requestCode
	 */
	public void RemoveActivityListener(int requestCode)
	{
		m_activityListeners.remove(requestCode);
	}
	
	/**
	 * Adds an ActivityEventListener to the activity
	 * @param listener
	 */
	public void AddEventListener(ActivityEventListener listener)
	{
		// Duplicates are allowed, so a listener added twice receives every event twice; onAdded
		// runs on the caller's thread.
		m_eventListeners.add(listener);
		listener.onAdded();
	}
	
	/**
	 * Removes an ActivityEventListener from the activity.
	 * @param listener
	 */
	public void RemoveEventListener(ActivityEventListener listener)
	{
		// Removes only the first matching entry.
		m_eventListeners.remove(listener);
	}
	
	/**
	 * Phone call state listener
	 */
	public void InitAndroidCallStateListener(final AndroidCallStateListener listener)
	{
		// The PhoneStateListener is created on the UI thread, whose looper then delivers its
		// callbacks.
		this.runOnUiThread(new Runnable(){
			@Override
			public void run(){
				((TelephonyManager)getSystemService(TELEPHONY_SERVICE)).listen(new PhoneStateListener(){
					
					@Override
					public void onCallStateChanged(int state, String incomingNumber)
					{
						listener.onCallStateChanged(state);
					}
					
				}, PhoneStateListener.LISTEN_CALL_STATE);
			}
		});
	}
	
	public void EnableUnityMemoryEvents()
	{
		m_unityMemoryEventBroadcastEnabled = true;
	}
	
	public boolean IsFetchingAdvertisingId() { return m_fetchingAdID; }
	/**
	 * "NotYetFetched" while the lookup runs; afterwards the ID, or a marker string naming the
	 * failure.
	 */
	public String GetAdvertisingId(){ return (m_fetchingAdID == false) ? m_advertisingID : "NotYetFetched"; }
	public boolean IsAdTrackingEnabled() { return m_adTrackingEnabled; }
	
	/// <summary>Makes sure that the latest intent is always returned from getIntent().</summary>
	@Override
	protected void onNewIntent(Intent intent)
	{
	    super.onNewIntent(intent);
	    setIntent(intent);
	}
	
	protected void fetchAdvertisingID()
	{
		m_fetchingAdID = true;
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
					// Tracking counts as enabled only when the user has not limited ad tracking.
					m_adTrackingEnabled = !adInfo.isLimitAdTrackingEnabled();
					m_advertisingID = adInfo.getId();
				}
				catch (IllegalStateException e)
				{
					e.printStackTrace();
					// On any caught failure the ID holds a marker string and tracking stays false.
					m_advertisingID = "IllegalStateException";
				}
				catch (GooglePlayServicesRepairableException e)
				{
					e.printStackTrace();
					m_advertisingID = "PlayServicesTemporarilyUnavailable";
				}
				catch (IOException e)
				{
					e.printStackTrace();
					m_advertisingID = "IOException";
				}
				catch (GooglePlayServicesNotAvailableException e)
				{
					e.printStackTrace();
					m_advertisingID = "PlayServicesUnavailable";
				}
				// Cleared only after the ID is written, so a reader seeing false gets the final
				// value.
				m_fetchingAdID = false;
			}
		}).start();
	}
}
