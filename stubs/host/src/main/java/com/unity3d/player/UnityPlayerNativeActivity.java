// Stand-in for the Unity engine's UnityPlayerNativeActivity (Unity cannot run here): an Activity that
// becomes UnityPlayer.currentActivity when created.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerNativeActivity extends Activity
{
	@Override
	protected void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		UnityPlayer.currentActivity = this;
	}
}
