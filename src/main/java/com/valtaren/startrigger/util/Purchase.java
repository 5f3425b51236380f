/*
 * Parses one purchase JSON string, keeping the raw string and the signature exactly as given so
 * they can be passed on. productId is required, and its absence throws JSONException;
 * purchaseToken is optional and comes out empty when absent. The item type comes from the caller,
 * not from the JSON.
 */
package com.valtaren.startrigger.util;

import org.json.JSONException;
import org.json.JSONObject;

// A purchase, as the store's purchase JSON and its signature.
public class Purchase
{
	String mItemType;
	String mSku;
	String mToken;
	String mOriginalJson;
	String mSignature;

	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException
	{
		mItemType = itemType;
		mOriginalJson = jsonPurchaseInfo;
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mSku = o.getString("productId");
		mToken = o.optString("purchaseToken");
		mSignature = signature;
	}

	public String getItemType() { return mItemType; }

	public String getSku() { return mSku; }

	public String getToken() { return mToken; }

	public String getOriginalJson() { return mOriginalJson; }

	public String getSignature() { return mSignature; }

	@Override
	public String toString() { return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson; }
}
