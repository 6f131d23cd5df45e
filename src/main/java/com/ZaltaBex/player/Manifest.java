/*
 * Permission name constants for push messaging, laid out like a generated Android
 * Manifest.permission class.
 */
package com.ZaltaBex.player;

public final class Manifest {
	
	public static final class permission
	{
		public static final String C2D_MESSAGE = "com.ZaltaBex.Cats.permission.C2D_MESSAGE";
		public static final String RECEIVE_ADM_MESSAGE = "com.ZaltaBex.Cats.permission.RECEIVE_ADM_MESSAGE";
	}
}
