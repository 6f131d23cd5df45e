/*
 * Holds two custom permission name strings, C2D_MESSAGE and RECEIVE_ADM_MESSAGE, as constants in a
 * nested permission class.
 */
package com.ZaltaBex.pushnotification;

public final class Manifest
{
	public final static class permission
	{
		public final static String	C2D_MESSAGE = "com.ZaltaBex.Cats.permission.C2D_MESSAGE";
		
	    public final static String	RECEIVE_ADM_MESSAGE = "com.ZaltaBex.Cats.permission.RECEIVE_ADM_MESSAGE";
	}
}
