/*
 * Routes a checkout request to a payment provider by action. Only CHECKOUT is handled, through the
 * shared BillingHelper, and any other action does nothing.
 */
package com.garrirex.checkout;

import android.content.Context;

import java.util.HashMap;

/**
 * 购物逻辑分发类，方便扩展不同服务商的支付方式
 * 
 */
public class CheckoutDispatcher {

	static final String TAG = CheckoutDispatcher.class.getSimpleName();

	/**
	 * 结算
	 * 
	 * @param context
	 * @param params
	 * @param action
	 *            支付渠道枚举类型
	 * @param callback
	 */
	public static void startCheckout(Context context,
			HashMap<String, String> params, BillingAction action,
			PurchaseCallback callback) {
		if (action == BillingAction.CHECKOUT) {
			BillingHelper billing = BillingHelper.getInstance(context, callback);
			billing.purchase(params);
		}
	}
}
