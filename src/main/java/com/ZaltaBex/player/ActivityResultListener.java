/*
 * Receives activity results that ZaltaBexActivity routes here by request code.
 */
package com.ZaltaBex.player;

import android.content.Intent;

public interface ActivityResultListener
{
	public void handleResult(int reqCode, int resCode, Intent res);
}
