/*
 * Lifecycle callbacks ZaltaBexActivity forwards to each registered listener; onAdded fires on
 * registration.
 */
package com.ZaltaBex.player;

import android.content.res.Configuration;

public interface ActivityEventListener
{
	public void onAdded();
	public void onPause();
	public void onResume();
	public void onConfigurationChanged(Configuration nc);
}
