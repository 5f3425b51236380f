// Stand-in for the RK platform SDK (sign-in and account transfer), which is not rebuilt.
package com.valtaren.libs.callback;

import com.valtaren.libs.entity.ProduceTransform;

public interface ProduceTransformCallback
{
	void onSuccess(ProduceTransform result);

	void onFailed(int code);
}
