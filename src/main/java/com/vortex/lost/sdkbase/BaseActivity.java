/*
 * An Activity base that exposes the package name under a capitalised method name.
 */
package com.vortex.lost.sdkbase;

import android.app.Activity;

public class BaseActivity extends Activity
{
	public String GetPackageName()
	{
		return getPackageName();
	}
}
