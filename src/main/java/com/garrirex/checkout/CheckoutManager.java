/*
 * Keeps one manager per Activity, holding the BillingHelper built for it. Checkout requests go to
 * CheckoutDispatcher, and activity results go to the billing helper. The Activity must call
 * onActivityResult so purchase results reach purchaseListener, and dispose to release its
 * references.
 */
package com.garrirex.checkout;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.garrirex.util.AppLog;

import java.util.HashMap;

/**
 * 支付管理类，用于维护一个实例
 * 
 */
public class CheckoutManager {

	static final String TAG = CheckoutManager.class.getSimpleName();

	private static CheckoutManager instance;
	private Activity activity;

	private PurchaseCallback callback;

	private CheckoutManager(Activity context, PurchaseCallback callback) {
		this.activity = context;
		this.callback = callback;
		billing = BillingHelper.getInstance(activity, this.callback);
	}

	public static CheckoutManager getInstance(Activity context,
			PurchaseCallback callback) {
		if (null == instance) {
			instance = new CheckoutManager(context, callback);
		}
		// A different non-null Activity replaces the manager. A null one keeps the current
		// instance, even when a new callback is passed.
		if (null != context && context != instance.activity) {
			instance = new CheckoutManager(context, callback);
		}
		return instance;
	}

	public void checkout(HashMap<String, String> params, BillingAction action) {
		CheckoutDispatcher
				.startCheckout(activity, params, action, callback);
	}

	/**
	 * 回收引用，如引用Activity就可能导致内存泄露。由Activity触发次函数
	 */
	public void dispose() {
		// Also clears the BillingHelper's shared instance, so the next manager starts billing
		// setup again.
		billing.dispose();
		instance = null;
	}

	/**
	 * 由Activity触发次函数
	 * 
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		AppLog.info("CheckoutPay", "onActivityResult(" + requestCode + ","
				+ resultCode + "," + data);
		// Only request code 10001 is forwarded, and only while the helper has not been disposed.
		if (requestCode == 10001 && billing.helper != null
				&& billing.helper.handleActivityResult(requestCode, resultCode, data)) {
			Log.d("CheckoutPay", "onActivityResult handled by IABUtil.");
		}
	}

	private BillingHelper billing;
}
