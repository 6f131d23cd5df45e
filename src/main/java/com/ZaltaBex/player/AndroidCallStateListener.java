/*
 * Receives phone call state changes relayed by ZaltaBexActivity's telephony listener.
 */
package com.ZaltaBex.player;

public interface AndroidCallStateListener
{
	public void onCallStateChanged(int callState);
}
