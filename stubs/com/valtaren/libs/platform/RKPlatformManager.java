// Stand-in for the RK platform SDK (sign-in and account transfer), which is not rebuilt.
// It signs in the device's guest account and keeps the transfer codes it issues for the process,
// in place of the platform's server; every answer comes through the callbacks.
package com.valtaren.libs.platform;

import android.app.Activity;
import android.content.Context;

import com.valtaren.libs.callback.ProduceTransformCallback;
import com.valtaren.libs.callback.RKLibInitCallback;
import com.valtaren.libs.callback.RKLoginCallback;
import com.valtaren.libs.callback.RKLogoutCallback;
import com.valtaren.libs.callback.TransformCallback;
import com.valtaren.libs.entity.ProduceTransform;
import com.valtaren.libs.entity.RKUser;
import com.valtaren.libs.entity.Transform;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class RKPlatformManager
{
	public static final int ERR_NOT_LOGIN = 1;
	public static final int ERR_INVALID_CODE = 2;

	private static final RKPlatformManager manager = new RKPlatformManager();
	private final Map<String, String> transferCodes = new HashMap<String, String>();
	private boolean inited;
	private String deviceUid;
	private RKUser user;

	public static RKPlatformManager getManager()
	{
		return manager;
	}

	private static String random(int length)
	{
		return UUID.randomUUID().toString().replace("-", "").substring(0, length).toUpperCase();
	}

	public void rkInit(Activity activity, RKLibInitCallback callback)
	{
		inited = true;
		callback.onInitSuccess();
	}

	public void rkLogin(Context context, RKLoginCallback callback)
	{
		if (!inited)
		{
			callback.onFail("rkInit was not called");
			return;
		}
		if (deviceUid == null)
		{
			deviceUid = String.valueOf(100000000L + (long) (Math.random() * 900000000L));
		}
		user = new RKUser(deviceUid, "Guest" + deviceUid.substring(5), random(32));
		callback.onSuccess(user);
	}

	public void rkLogout(Context context, RKLogoutCallback callback)
	{
		if (user == null)
		{
			callback.onFail("not logged in");
			return;
		}
		user = null;
		callback.onSuccess("logged out");
	}

	public void rkGetTransform(Context context, ProduceTransformCallback callback)
	{
		if (user == null)
		{
			callback.onFailed(ERR_NOT_LOGIN);
			return;
		}
		String code = random(10);
		transferCodes.put(code, user.getUid());
		callback.onSuccess(new ProduceTransform(code, System.currentTimeMillis() / 1000));
	}

	public void rkSetTransform(Context context, String code, TransformCallback callback)
	{
		String uid = transferCodes.remove(code);
		if (uid == null)
		{
			callback.onFail(ERR_INVALID_CODE);
			return;
		}
		String oldUid = deviceUid;
		deviceUid = uid;
		callback.onSuccess(new Transform(code, oldUid, uid));
	}

	public void rkOnPause(Activity activity)
	{
	}

	public void rkOnResume(Activity activity)
	{
	}

	public void rkOnDestroy(Activity activity)
	{
	}
}
