/*
 * Two maps keyed by SKU that IabHelper fills while querying: one holds product details, the other
 * owned purchases. Adding an entry for a SKU already present replaces the old one, and looking up
 * an unknown SKU returns null.
 */
package com.valtaren.startrigger.util;

import java.util.HashMap;
import java.util.Map;

// The details of the queried SKUs and the purchases owned.
public class Inventory
{
	Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public SkuDetails getSkuDetails(String sku) { return mSkuMap.get(sku); }

	public Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }

	public boolean hasPurchase(String sku) { return mPurchaseMap.containsKey(sku); }

	public void erasePurchase(String sku) { mPurchaseMap.remove(sku); }

	public void addSkuDetails(SkuDetails d) { mSkuMap.put(d.getSku(), d); }

	public void addPurchase(Purchase p) { mPurchaseMap.put(p.getSku(), p); }
}
