// Stand-in for the store's in-app billing helper: setup succeeds and nobody has paid; only a test's own call to recordPurchaseForTest records a purchase.
package com.garrirex.inappbilling.library;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int IABHELPER_USER_CANCELLED = -1005;

	/** sku to order id of the purchases a test has recorded. */
	private static final Map<String, String> purchases = new HashMap<String, String>();

	private final Context context;

	public IabHelper(Context ctx, String base64PublicKey) {
		context = ctx.getApplicationContext();
	}

	/** For tests only: from now on the purchase flow and the inventory report sku as bought. */
	public static synchronized void recordPurchaseForTest(String sku) {
		if (!purchases.containsKey(sku)) {
			purchases.put(sku, null);
		}
	}

	/** For tests only: forgets every recorded purchase. */
	public static synchronized void clearPurchasesForTest() {
		purchases.clear();
	}

	public void enableDebugLogging() {
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		Inventory inv = new Inventory();
		synchronized (IabHelper.class) {
			for (Map.Entry<String, String> e : purchases.entrySet()) {
				inv.add(new Purchase(context.getPackageName(), e.getValue(), e.getKey()));
			}
		}
		listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inv);
	}

	public void launchPurchaseFlow(Activity act, String sku, OnIabPurchaseFinishedListener listener, String extraData) {
		synchronized (IabHelper.class) {
			if (!purchases.containsKey(sku)) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User cancelled."), null);
				return;
			}
			// Keeps extraData as the order id; the real helper's purchases get their order id from
			// the store and hold the payload apart.
			purchases.put(sku, extraData);
		}
		listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"),
				new Purchase(context.getPackageName(), extraData, sku));
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Always false; the real helper returns true for its own purchase flow's request code.
		return false;
	}

	public void dispose() {
	}

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}
}
