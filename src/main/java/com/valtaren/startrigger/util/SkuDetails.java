/*
 * Keeps a product-details JSON string and its productId, which must be present or the constructor
 * throws JSONException; toString returns the string unchanged.
 */
package com.valtaren.startrigger.util;

import org.json.JSONException;
import org.json.JSONObject;

// A product's details, as the store's details JSON.
public class SkuDetails
{
	String mSku;
	String mJson;

	public SkuDetails(String jsonSkuDetails) throws JSONException
	{
		mJson = jsonSkuDetails;
		mSku = new JSONObject(jsonSkuDetails).getString("productId");
	}

	public String getSku() { return mSku; }

	@Override
	public String toString() { return mJson; }
}
