// Stand-in for the RK platform SDK (sign-in and account transfer), which is not rebuilt.
package com.valtaren.libs.callback;

import com.valtaren.libs.entity.Transform;

public interface TransformCallback
{
	void onSuccess(Transform transform);

	void onFail(int code);
}
