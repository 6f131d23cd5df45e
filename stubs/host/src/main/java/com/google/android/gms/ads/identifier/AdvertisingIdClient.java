// Stand-in for Google Play services' AdvertisingIdClient (the Play services app cannot run here): one advertising
// id made once per device and kept in its secure settings, and the device's limit-ad-tracking setting.
package com.google.android.gms.ads.identifier;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient
{
	public static final String ADVERTISING_ID = "advertising_id";
	public static final String LIMIT_AD_TRACKING = "limit_ad_tracking";

	public static final class Info
	{
		private final String mId;
		private final boolean mLimitAdTrackingEnabled;

		Info(String id, boolean limitAdTrackingEnabled)
		{
			mId = id;
			mLimitAdTrackingEnabled = limitAdTrackingEnabled;
		}

		public String getId() { return mId; }
		public boolean isLimitAdTrackingEnabled() { return mLimitAdTrackingEnabled; }
	}

	/**
	 * Play services throws IllegalStateException when this is called on the main thread; this stub
	 * runs on any thread and never throws IOException.
	 */
	public static Info getAdvertisingIdInfo(Context context)
		throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException
	{
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		if (status != ConnectionResult.SUCCESS)
			throw new GooglePlayServicesNotAvailableException(status);

		ContentResolver resolver = context.getContentResolver();
		synchronized (AdvertisingIdClient.class)
		{
			String id = Settings.Secure.getString(resolver, ADVERTISING_ID);
			if (id == null)
			{
				id = UUID.randomUUID().toString();
				Settings.Secure.putString(resolver, ADVERTISING_ID, id);
			}
			return new Info(id, Settings.Secure.getInt(resolver, LIMIT_AD_TRACKING, 0) != 0);
		}
	}
}
