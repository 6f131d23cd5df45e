/*
 * Static wrappers that pass a tag and message straight to the matching android.util.Log level.
 */
package com.ZaltaBex.player;

import android.util.Log;

public class AndroidLogger {

	public static void LogCritical(String tag, String msg)
	{
		// Critical maps to Log.wtf rather than Log.e, a level reserved for conditions that should
		// never happen.
		Log.wtf(tag, msg);
	}
	
	public static void LogDebug(String tag, String msg)
	{
		Log.d(tag, msg);
	}
	
	public static void LogError(String tag, String msg)
	{
		Log.e(tag, msg);
	}
	
	public static void LogInfo(String tag, String msg)
	{
		Log.i(tag, msg);
	}
	
	public static void LogVerbose(String tag, String msg)
	{
		Log.v(tag, msg);
	}
	
	public static void LogWarning(String tag, String msg)
	{
		Log.w(tag, msg);
	}
}
