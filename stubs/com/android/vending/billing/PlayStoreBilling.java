// Stand-in for the Play Store's in-app billing service on the device, which is not rebuilt.
// It holds the catalogue that the publisher lists (the host's side adds the products), the purchases
// this device owns, and plays the checkout screen. It holds no signing key: signatures are empty.
// A checkout is unpaid (user canceled) unless a test's own call has set it paid.
package com.android.vending.billing;

import android.os.Bundle;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PlayStoreBilling
{
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String DETAILS_LIST = "DETAILS_LIST";
	public static final String BUY_INTENT = "BUY_INTENT";
	public static final String PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	public static final String SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	public static final String PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String SIGNATURE = "INAPP_DATA_SIGNATURE";
	public static final String ACTION_CHECKOUT = "com.android.vending.billing.PURCHASE";
	public static final int OK = 0, USER_CANCELED = 1, ITEM_UNAVAILABLE = 4, ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;

	private static final Map<String, JSONObject> catalogue = new LinkedHashMap<String, JSONObject>();
	private static final Map<String, JSONObject> owned = new LinkedHashMap<String, JSONObject>();
	private static boolean paid;

	// the publisher lists a product in the store
	public static void addProduct(String sku, String type, String price, String title) throws JSONException
	{
		catalogue.put(sku, new JSONObject().put("productId", sku).put("type", type).put("price", price).put("title", title));
	}

	// only a test's own call makes checkouts paid
	public static void setPaid(boolean isPaid)
	{
		paid = isPaid;
	}

	private static boolean isOfType(String sku, String type)
	{
		JSONObject product = catalogue.get(sku);
		return product != null && product.optString("type").equals(type);
	}

	private static Bundle response(int code)
	{
		Bundle bundle = new Bundle();
		bundle.putInt(RESPONSE_CODE, code);
		return bundle;
	}

	/**
	 * Always OK here, whatever the package and type; the store's service can answer that billing
	 * is unavailable.
	 */
	public static int isBillingSupported(String packageName, String type)
	{
		return OK;
	}

	public static Bundle getSkuDetails(String packageName, String type, List<String> skus)
	{
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skus)
		{
			if (isOfType(sku, type)) details.add(catalogue.get(sku).toString());
		}
		Bundle bundle = response(OK);
		bundle.putStringArrayList(DETAILS_LIST, details);
		return bundle;
	}

	public static Bundle getPurchases(String packageName, String type)
	{
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (JSONObject purchase : owned.values())
		{
			if (isOfType(purchase.optString("productId"), type))
			{
				data.add(purchase.toString());
				signatures.add("");
			}
		}
		Bundle bundle = response(OK);
		bundle.putStringArrayList(PURCHASE_DATA_LIST, data);
		bundle.putStringArrayList(SIGNATURE_LIST, signatures);
		return bundle;
	}

	public static Bundle getBuyIntent(String packageName, String sku, String type, String developerPayload)
	{
		if (!isOfType(sku, type)) return response(ITEM_UNAVAILABLE);
		Bundle bundle = response(OK);
		bundle.putParcelable(BUY_INTENT, new Intent(ACTION_CHECKOUT).putExtra("packageName", packageName)
			.putExtra("productId", sku).putExtra("developerPayload", developerPayload));
		return bundle;
	}

	// the checkout screen: the result data that it hands back for the buy intent
	public static Intent checkout(Intent buyIntent) throws JSONException
	{
		String sku = buyIntent.getStringExtra("productId");
		int code = owned.containsKey(sku) ? ITEM_ALREADY_OWNED : paid ? OK : USER_CANCELED;
		Intent result = new Intent().putExtra(RESPONSE_CODE, code);
		if (code == OK)
		{
			JSONObject purchase = new JSONObject().put("orderId", "GPA." + UUID.randomUUID())
				.put("packageName", buyIntent.getStringExtra("packageName")).put("productId", sku)
				.put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
				.put("developerPayload", buyIntent.getStringExtra("developerPayload"))
				.put("purchaseToken", UUID.randomUUID().toString());
			owned.put(sku, purchase);
			result.putExtra(PURCHASE_DATA, purchase.toString()).putExtra(SIGNATURE, "");
		}
		return result;
	}

	public static int consumePurchase(String packageName, String purchaseToken)
	{
		for (JSONObject purchase : owned.values())
		{
			if (purchase.optString("purchaseToken").equals(purchaseToken))
			{
				owned.remove(purchase.optString("productId"));
				return OK;
			}
		}
		return ITEM_NOT_OWNED;
	}
}
