// Stand-in for the Unity engine's UnityPlayer (Unity cannot run here): the current activity, and
// UnitySendMessage, which keeps every message the game's scripts would receive, in order, and logs it.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer
{
	public static Activity currentActivity;

	/** What the game received, in order: "GameObject.Method(text)". */
	public static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

	public static void UnitySendMessage(String gameObject, String method, String text)
	{
		String message = gameObject + "." + method + "(" + text + ")";
		Log.i("Unity", message);
		messages.add(message);
	}
}
