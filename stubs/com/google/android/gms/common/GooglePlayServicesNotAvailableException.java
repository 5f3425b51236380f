// Stand-in for Google Play services on the device, which is not rebuilt: it counts as installed
// when the package com.google.android.gms is on the device.
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception
{
	public final int errorCode;

	public GooglePlayServicesNotAvailableException(int errorCode)
	{
		super("Google Play services not available: " + errorCode);
		this.errorCode = errorCode;
	}
}
