// Stand-in for Google Play services on the device, which is not rebuilt: it counts as installed
// when the package com.google.android.gms is on the device.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient
{
	// the device's advertising ID, made once
	private static final String deviceId = UUID.randomUUID().toString();

	public static class Info
	{
		private final String id;

		Info(String id)
		{
			this.id = id;
		}

		public String getId()
		{
			return id;
		}
	}

	/**
	 * Unlike Play services, no IllegalStateException on the main thread here.
	 */
	public static Info getAdvertisingIdInfo(Context context)
		throws IOException, IllegalStateException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException
	{
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		if (status != ConnectionResult.SUCCESS)
		{
			throw new GooglePlayServicesNotAvailableException(status);
		}
		return new Info(deviceId);
	}
}
