// Stand-in for the RK platform SDK (sign-in and account transfer), which is not rebuilt.
package com.valtaren.libs.callback;

import com.valtaren.libs.entity.RKUser;

public interface RKLoginCallback
{
	void onSuccess(RKUser user);

	void onFail(String errMsg);

	void onCancel();
}
