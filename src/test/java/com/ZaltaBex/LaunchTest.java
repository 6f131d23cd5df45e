/*
 * Checks that launching the package the way Android does starts the game activity, and that
 * Unity's current activity and the activity's own static accessor both point at that same
 * instance.
 */
package com.ZaltaBex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.ZaltaBex.player.ZaltaBexActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest
{
	@Test
	public void androidLaunchesTheGameActivity() throws Exception
	{
		ZaltaBexActivity activity = Host.launch();
		assertEquals(Host.PACKAGE, activity.getPackageName());
		assertSame(activity, UnityPlayer.currentActivity);
		assertSame(activity, ZaltaBexActivity.getCurrentActivity());
	}
}
