/*
 * Static device and process queries for Unity code, most reaching the platform through
 * UnityPlayer.currentActivity, so an activity must be current when they run. Install-store
 * detection combines the Kindle model check, the recorded installer package and the
 * forceAmazonStore switch, and OpenAppStore uses it to choose which store link to open.
 * GetOSDeviceId builds an identifier from the first usable source, hashes it with md5 and caches
 * the hash in shared preferences, so later calls return the same value. The remaining methods
 * report sizes in bytes for assets, free disk space and memory, plus the app's storage paths.
 */
package com.ZaltaBex.player;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class OS
{
	/// <summary>
	/// For testing purposes: when no installer package is reported,
	/// this decides whether the Amazon store is used.
	/// </summary>
	public static boolean forceAmazonStore = false;
			
	public static String GetOSDeviceName()
	{
		return Build.DEVICE;
	}
	
	public static String GetOSVersion()
	{
		return Build.VERSION.RELEASE;
	}
	
	public static String GetCountryCode()
	{
		// getISO3Country gives the locale's three-letter code, such as "USA" rather than "US".
		return UnityPlayer.currentActivity.getResources().getConfiguration().locale.getISO3Country();
	}
	
	public static boolean IsKindle()
	{
		// True only for Amazon-made devices whose model is exactly "Kindle Fire" or starts with
		// "KF".
		return (Build.MANUFACTURER.equals("Amazon") && (Build.MODEL.equals("Kindle Fire") || Build.MODEL.startsWith("KF")));
	}
	
	public static boolean IsSideloaded()
	{
		String installer = UnityPlayer.currentActivity.getPackageManager().getInstallerPackageName(UnityPlayer.currentActivity.getPackageName());
		
		// A null installer means no store recorded the install, as with an adb or file install.
		return (installer == null);
	}
	
	public static boolean InstalledFromAmazon()
	{
		// It is assumed that all kindles are from amazon.
		if(IsKindle())
		{
			return true;
		}
		
		String installer = UnityPlayer.currentActivity.getPackageManager().getInstallerPackageName(UnityPlayer.currentActivity.getPackageName());
		
		if(installer == null)
		{
			return forceAmazonStore;
		}
		
		// Any other recorded installer, Google Play included, yields false.
		return installer.equals("com.amazon.venezia");
	}
	
	public static long GetOSFileSize(String filePath)
	{
		long ret = 0L;
		
		AssetManager am = UnityPlayer.currentActivity.getResources().getAssets();
		
		try
		{
			 // Any IOException, such as for an asset stored compressed that openFd cannot open,
			 // leaves the result at 0, so 0 covers both empty and unreadable assets.
			 AssetFileDescriptor fd = am.openFd(filePath);
			 ret = fd.getLength();
			 fd.close();
		}
		catch (IOException e)
		{
		}
		
		return ret;
	}
	
	public static void OpenAppStore(String appId)
	{
		String appStoreURI = (InstalledFromAmazon()) ? "amzn://apps/android?p=" : "market://details?id=";
		final String URIString = appStoreURI + appId;
		
		// Starting the activity is posted to the UI thread, so this method returns before the
		// store opens.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(URIString));
				UnityPlayer.currentActivity.startActivity(intent);
			}
		});
	}

	public static String GetOSDeviceId()
	{
		// The hash lives under one key in private preferences, so the sources below are read only
		// on the first call and the id stays stable afterwards.
		SharedPreferences pasteboard = UnityPlayer.currentActivity.getSharedPreferences("com.zaltabex", Context.MODE_PRIVATE);
		String key = "com.zaltabex.deviceID";
		String newDeviceHash = null;
		
		if(!pasteboard.contains(key))
		{
			Log.d("OS", "ID not stored, grabbing current vendor Id");
			TelephonyManager manager = (TelephonyManager)UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE);
			
			// try catch for DeviceId and android id. Put them in the correct order. Just trying to pick the first one that matches without something failing or being null/empty
	        String deviceId = "";
	        try
	        {
	        	// getDeviceId can throw, for example without phone-state permission; any exception
	        	// leaves the id empty so the next source is tried.
	        	deviceId = manager.getDeviceId();
	        } 
	        catch(Exception e){}
	        if(deviceId == null || deviceId.isEmpty())
	        {
	            deviceId = Settings.System.getString(UnityPlayer.currentActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
	        }
	        if(deviceId == null || deviceId.isEmpty())
	        {
	            deviceId = "00:00:00:00:00:00";
	            try
	            {
	                BufferedReader in = new BufferedReader(new FileReader("/sys/class/net/wlan0/address"));
	                deviceId = in.readLine();
	                in.close();
	            }catch(Exception e){}
	            // Colons are stripped from whichever value remains, so "aa:bb:cc:dd:ee:ff" becomes
	            // "aabbccddeeff".
	            deviceId =  deviceId.replace(":", "");
	        }
	        
	        // Hash with MD5 to remove odd symbols from the device id.
	        newDeviceHash = md5(deviceId);
	        SharedPreferences.Editor editor = pasteboard.edit();
	        editor.putString(key, newDeviceHash);
	        // commit writes synchronously, so the id is persisted before the method returns.
	        editor.commit();
	        Log.d("OS", "ID - " + newDeviceHash + " Stored in pasteboard");
		}
		else
		{
			newDeviceHash = pasteboard.getString(key, "");
			Log.d("OS", "ID - " + newDeviceHash + " Retrieved from pasteboard");
		}
		
		return newDeviceHash;
	}
	
    private static String md5(String s)
    {
        MessageDigest digest;
        String md5Hash;
        try
        {
            digest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset.
            digest.update(s.getBytes());
            byte[] messageDigest = digest.digest();
             
            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i=0; i<messageDigest.length; i++)
            {
                // Bytes are not zero-padded, so 0x0A gives "a" rather than "0a" and the result can
                // be shorter than 32 characters.
                hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
            }
            md5Hash =  hexString.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
        	// With no MD5 provider the hash, and so the stored id, is an empty string.
        	md5Hash = "";
            e.printStackTrace();
        }

        return md5Hash;
    }	
    	
	/**
	 * Resident size in bytes: private dirty dalvik and native memory.
	 */
	public static long GetResidentSize()
	{
		Debug.MemoryInfo mi = new Debug.MemoryInfo();
		Debug.getMemoryInfo(mi);
		
		// MemoryInfo fields are in kilobytes; for example 30000 + 20000 kB yields 51,200,000
		// bytes.
		int ret = mi.dalvikPrivateDirty + mi.nativePrivateDirty;
		
        // Multiplying by the long 1024L widens the int sum before the product, so large values do
        // not overflow int.
        return ret * 1024L;   
	}
        
	/**
	 * Virtual size in bytes: private dirty, pss and shared dirty memory
	 * of the dalvik, native and other heaps.
	 */
	public static long GetVirtualSize()
	{
		Debug.MemoryInfo mi = new Debug.MemoryInfo();
		Debug.getMemoryInfo(mi);

        int dalvikPrivate = mi.dalvikPrivateDirty;
        int nativePrivate = mi.nativePrivateDirty;
        
        // Eight kilobyte counts are summed as an int and converted to bytes on return, as in
        // GetResidentSize.
        int ret = dalvikPrivate + nativePrivate + mi.dalvikPss + mi.dalvikSharedDirty + mi.nativePss + mi.nativeSharedDirty
                + mi.otherPss + mi.otherSharedDirty;
        
        // virtual size
        return ret * 1024L;
	}

	/**
	 * Get free disk space in a string directory
	 * @param dir the string directory to check
	 * @return free byte space in the directory
	 */
	public static long GetFreeStorageBytes(String dir)
	{
		long ret = -1L;
		StatFs directory = new StatFs(dir);
		// API 18 added the long getters; older versions use the int getters, widened to long
		// before multiplying, so 1000 available blocks of 4096 bytes give 4,096,000.
		if(Build.VERSION.SDK_INT >= 18)
		{
			long blockSize = directory.getBlockSizeLong();
			long blocks = directory.getAvailableBlocksLong();
			ret = blocks * blockSize;
		}
		else 
		{
			long blockSize = directory.getBlockSize();
			long blocks = directory.getAvailableBlocks();
			ret = blocks * blockSize;
		}
		return ret;
	}

    public static String GetInternalFilesDirectory()
    {
        return UnityPlayer.currentActivity.getApplicationContext().getFilesDir().getPath();
    }

    public static String GetExternalFilesDirectory()
    {
        // A null type argument selects the root of the app-specific external directory rather than
        // a typed subfolder.
        return UnityPlayer.currentActivity.getApplicationContext().getExternalFilesDir(null).getPath();
    }
}
