// Stand-in for the RK platform SDK (sign-in and account transfer), which is not rebuilt.
package com.valtaren.libs.callback;

public interface RKLogoutCallback
{
	void onSuccess(String msg);

	void onFail(String failMsg);
}
