/*
 * Wraps the store's billing calls in a callback API: each operation calls a synchronous
 * PlayStoreBilling method on the caller's thread, then posts its listener to the main looper
 * through mHandler. Inventory query, purchase and consume share the mAsyncInProgress and
 * mAsyncOperation fields. flagStartAsync claims them before the store call, and the runnable that
 * finishAsync posts releases them, so a second operation started before the looper runs that
 * runnable throws IabAsyncInProgressException. A purchase spans two calls: launchPurchaseFlow
 * stores the request code, item type and listener, and handleActivityResult reads them back when
 * the checkout screen answers.
 */
package com.valtaren.startrigger.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.PlayStoreBilling;

import org.json.JSONException;

import java.util.List;

// Talks to the store's in-app billing service. Each listener is called on the main thread,
// after the call that started the operation has returned; one async operation runs at a time.
// No public key is given, so no signature is checked here: the game's server gets the purchase data and signature.
public class IabHelper
{
	/**
	 * Zero is the only code IabResult.isSuccess accepts; every nonzero code, store-made or made
	 * here, counts as failure.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	/**
	 * Codes made by this class itself: -1002 when store JSON cannot be parsed, -1010 when
	 * consumption is asked for a purchase that is not of type inapp.
	 */
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_INVALID_CONSUMPTION = -1010;
	/**
	 * Item type strings passed to every store call; the store matches them against each product's
	 * type field.
	 */
	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String ITEM_TYPE_SUBS = "subs";

	boolean mDebugLog = false;
	String mDebugTag = "IabHelper";
	/**
	 * Stays true from flagStartAsync until the main looper runs the runnable posted by
	 * finishAsync, not merely until the store call returns. It is a plain field with no locking.
	 */
	boolean mAsyncInProgress = false;
	String mAsyncOperation = "";
	Context mContext;
	/**
	 * Bound to the main looper whatever thread builds the helper, so listeners always run there.
	 */
	Handler mHandler = new Handler(Looper.getMainLooper());

	// the purchase waiting for the checkout's result
	int mRequestCode;
	String mPurchasingItemType;
	/**
	 * Non-null only between a successful launchPurchaseFlow and the matching handleActivityResult,
	 * which clears it first.
	 */
	OnIabPurchaseFinishedListener mPurchaseListener;

	public static class IabAsyncInProgressException extends Exception
	{
		public IabAsyncInProgressException(String message)
		{
			super(message);
		}
	}

	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener
	{
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/**
	 * The key argument is not stored. The application context is kept so the helper does not hold
	 * on to the calling activity.
	 */
	public IabHelper(Context ctx, String base64PublicKey)
	{
		mContext = ctx.getApplicationContext();
	}

	public void enableDebugLogging(boolean enable)
	{
		mDebugLog = enable;
	}

	void logDebug(String msg)
	{
		if (mDebugLog) Log.d(mDebugTag, msg);
	}

	/**
	 * Claims the single operation slot or throws, leaving the running operation's name untouched
	 * so the message can report both names.
	 */
	void flagStartAsync(String operation) throws IabAsyncInProgressException
	{
		if (mAsyncInProgress)
		{
			throw new IabAsyncInProgressException("Can't start async operation (" + operation
				+ ") because another async operation (" + mAsyncOperation + ") is in progress.");
		}
		mAsyncOperation = operation;
		mAsyncInProgress = true;
		logDebug("Starting async operation: " + operation);
	}

	// ends the async operation and calls its listener on the main thread
	void finishAsync(final Runnable listenerCall)
	{
		// The listener runs only after the starting method has returned, even though the store
		// call has already finished.
		mHandler.post(new Runnable() {
			public void run()
			{
				logDebug("Ending async operation: " + mAsyncOperation);
				// Cleared before the listener runs, so the listener itself may start the next
				// operation, such as a consume from a purchase callback.
				mAsyncInProgress = false;
				listenerCall.run();
			}
		});
	}

	/**
	 * Does not claim the operation slot, so it can run while another operation is pending; the
	 * listener sees success only when the store answers 0.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		logDebug("Checking for in-app billing support.");
		final int response = PlayStoreBilling.isBillingSupported(mContext.getPackageName(), ITEM_TYPE_INAPP);
		mHandler.post(new Runnable() {
			public void run()
			{
				listener.onIabSetupFinished(new IabResult(response,
					response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Billing is not available."));
			}
		});
	}

	/**
	 * Queries inapp and then subs. For each type it lists the owned purchases, then fetches SKU
	 * details if asked. The first nonzero code stops the loop: for example, if inapp details
	 * return 4, the result is 4 with "querying inapp", subs is never queried, and the listener
	 * gets a null inventory.
	 */
	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
			final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException
	{
		flagStartAsync("refresh inventory");
		Inventory inv = new Inventory();
		IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
		try
		{
			for (String itemType : new String[] {ITEM_TYPE_INAPP, ITEM_TYPE_SUBS})
			{
				int response = queryPurchases(inv, itemType);
				if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails)
				{
					response = querySkuDetails(inv, itemType, moreSkus);
				}
				if (response != BILLING_RESPONSE_RESULT_OK)
				{
					result = new IabResult(response, "Error refreshing inventory (querying " + itemType + ").");
					break;
				}
			}
		}
		catch (JSONException e)
		{
			// Any parse failure in either type replaces the result, so the partly filled inventory
			// is dropped.
			result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
		}
		final IabResult queryResult = result;
		// The inventory is handed over only on success; on failure the listener receives null.
		final Inventory queried = result.isSuccess() ? inv : null;
		finishAsync(new Runnable() {
			public void run()
			{
				listener.onQueryInventoryFinished(queryResult, queried);
			}
		});
	}

	/**
	 * Pairs the i-th purchase JSON with the i-th signature; a later purchase with the same SKU
	 * replaces an earlier one in the inventory.
	 */
	int queryPurchases(Inventory inv, String itemType) throws JSONException
	{
		Bundle owned = PlayStoreBilling.getPurchases(mContext.getPackageName(), itemType);
		int response = owned.getInt(PlayStoreBilling.RESPONSE_CODE);
		// A failing code returns before anything is added for this type.
		if (response != BILLING_RESPONSE_RESULT_OK) return response;
		List<String> data = owned.getStringArrayList(PlayStoreBilling.PURCHASE_DATA_LIST);
		List<String> signatures = owned.getStringArrayList(PlayStoreBilling.SIGNATURE_LIST);
		for (int i = 0; i < data.size(); ++i)
		{
			inv.addPurchase(new Purchase(itemType, data.get(i), signatures.get(i)));
		}
		return response;
	}

	/**
	 * The same SKU list is sent for both item types, and the store returns details only for SKUs
	 * of the requested type.
	 */
	int querySkuDetails(Inventory inv, String itemType, List<String> skus) throws JSONException
	{
		Bundle details = PlayStoreBilling.getSkuDetails(mContext.getPackageName(), itemType, skus);
		int response = details.getInt(PlayStoreBilling.RESPONSE_CODE);
		if (response != BILLING_RESPONSE_RESULT_OK) return response;
		for (String json : details.getStringArrayList(PlayStoreBilling.DETAILS_LIST))
		{
			inv.addSkuDetails(new SkuDetails(json));
		}
		return response;
	}

	/**
	 * If the store refuses the buy intent, the operation ends at once with a null purchase.
	 * Otherwise the slot stays claimed while the checkout screen is open, and only
	 * handleActivityResult releases it.
	 */
	public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
			final OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException
	{
		flagStartAsync("launchPurchaseFlow");
		logDebug("Constructing buy intent for " + sku + ", item type: " + itemType);
		Bundle buyIntentBundle = PlayStoreBilling.getBuyIntent(mContext.getPackageName(), sku, itemType, extraData);
		final int response = buyIntentBundle.getInt(PlayStoreBilling.RESPONSE_CODE);
		if (response != BILLING_RESPONSE_RESULT_OK)
		{
			finishAsync(new Runnable() {
				public void run()
				{
					listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				}
			});
			return;
		}
		// Stored before the checkout starts, so handleActivityResult can match the request code
		// and know the item type.
		mRequestCode = requestCode;
		mPurchasingItemType = itemType;
		mPurchaseListener = listener;
		act.startActivityForResult(buyIntentBundle.getParcelable(PlayStoreBilling.BUY_INTENT), requestCode);
	}

	// the checkout's result: false when it is not the purchase's request
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returns false, changing nothing, for other request codes or when no purchase is waiting,
		// so the caller can route the result elsewhere.
		if (requestCode != mRequestCode || mPurchaseListener == null) return false;
		final OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before processing, so a second delivery of the same result returns false.
		mPurchaseListener = null;
		// No data counts as a cancel, while data without a response code defaults to 0.
		int response = data == null ? BILLING_RESPONSE_RESULT_USER_CANCELED
			: data.getIntExtra(PlayStoreBilling.RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		IabResult result = new IabResult(response, "Purchase did not complete.");
		Purchase purchase = null;
		// A store OK with a non-OK activity result is reported as a cancel. For example,
		// RESULT_CANCELED with no response extra gives response 0, so the result becomes 1
		// "Purchase canceled.". A nonzero store code such as 7 keeps "Purchase did not complete."
		// with code 7.
		if (resultCode != Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK)
		{
			result = new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Purchase canceled.");
		}
		else if (response == BILLING_RESPONSE_RESULT_OK)
		{
			try
			{
				purchase = new Purchase(mPurchasingItemType, data.getStringExtra(PlayStoreBilling.PURCHASE_DATA),
					data.getStringExtra(PlayStoreBilling.SIGNATURE));
				result = new IabResult(response, "Success");
			}
			catch (JSONException | NullPointerException e)
			{
				// A missing or malformed purchase-data extra becomes -1002 with a null purchase
				// instead of throwing out of the activity callback.
				result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
			}
		}
		final IabResult purchaseResult = result;
		final Purchase purchased = purchase;
		finishAsync(new Runnable() {
			public void run()
			{
				listener.onIabPurchaseFinished(purchaseResult, purchased);
			}
		});
		return true;
	}

	/**
	 * Only inapp purchases reach the store, which looks them up by token; any other type gets
	 * -1010 without a store call. No Inventory is updated here.
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
			throws IabAsyncInProgressException
	{
		flagStartAsync("consume");
		final int response = ITEM_TYPE_INAPP.equals(purchase.getItemType())
			? PlayStoreBilling.consumePurchase(mContext.getPackageName(), purchase.getToken())
			: IABHELPER_INVALID_CONSUMPTION;
		finishAsync(new Runnable() {
			public void run()
			{
				listener.onConsumeFinished(purchase, new IabResult(response,
					(response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku " : "Error consuming sku ") + purchase.getSku()));
			}
		});
	}

	/**
	 * Throws while an operation is pending. After it succeeds every store call fails, because each
	 * one reads mContext, so the helper cannot be reused.
	 */
	public void dispose() throws IabAsyncInProgressException
	{
		if (mAsyncInProgress)
		{
			throw new IabAsyncInProgressException("Can't dispose because an async operation (" + mAsyncOperation + ") is in progress.");
		}
		logDebug("Disposing.");
		mPurchaseListener = null;
		mContext = null;
	}
}
