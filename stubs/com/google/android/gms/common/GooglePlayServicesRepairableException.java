// Stand-in for Google Play services on the device, which is not rebuilt: it counts as installed
// when the package com.google.android.gms is on the device.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception
{
	public GooglePlayServicesRepairableException(String message)
	{
		super(message);
	}
}
