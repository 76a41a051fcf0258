/*
 * Wraps the in-app billing helper so that a purchase can be launched and its outcome reported
 * through a PurchaseCallback. Building the object starts billing setup. Once setup succeeds, the
 * inventory is queried, and each owned product from a fixed set is reported as a success. A
 * purchase call hands the flow to the helper with purchaseListener, which turns the result into
 * onSuccess or onError with a map of string fields. The shared instance, its context and callback,
 * and the helper field are tied together. dispose clears the helper, and after that both listeners
 * ignore late results.
 */
package com.garrirex.checkout;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.garrirex.inappbilling.library.IabHelper;
import com.garrirex.inappbilling.library.IabResult;
import com.garrirex.inappbilling.library.Inventory;
import com.garrirex.inappbilling.library.Purchase;

import java.util.HashMap;

/**
 * 购物处理
 * 
 */
public final class BillingHelper {
	/**
	 * Shared instance, replaced whenever a different non-null context is supplied and cleared by
	 * dispose.
	 */
	private static BillingHelper instance;

	private Context context;
	private PurchaseCallback callback;

	/**
	 * 单例模式
	 */
	public static BillingHelper getInstance(Context context,
			PurchaseCallback callback) {
		// A null context or callback never builds a new instance, so this may return the existing
		// one or null. A new callback with the same context is not taken up.
		if (context != null && callback != null
				&& (null == instance || instance.context != context)) {
			instance = new BillingHelper(context, callback);
		}
		return instance;
	}

	private BillingHelper(Context context, PurchaseCallback callback) {
		this.context = context;
		this.callback = callback;
		helper = new IabHelper(this.context,
				"YOUR_BASE64_ENCODED_PUBLIC_KEY");

		// 开启debug模式
		helper.enableDebugLogging();
		// Setup runs asynchronously. queryListener is already assigned here because field
		// initializers run before the constructor body.
		helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				// helper is checked because dispose may have cleared it before setup finished.
				if (result.isSuccess() && helper != null) {
					helper.queryInventoryAsync(queryListener);
				}
			}
		});
	}

	IabHelper helper;

	/**
	 * 校验是否是ithouge商品
	 * 
	 * @param purchase
	 * @return
	 */
	static boolean isGarrirexPurchase(Purchase purchase) {
		// Accepts a purchase only when its package name is non-empty and contains "garrirex"; null
		// gives false.
		if (null != purchase) {
			String productId = purchase.getPackageName();
			if (!TextUtils.isEmpty(productId)
					&& productId.contains("garrirex")) {
				return true;
			}
		}
		return false;
	}

	IabHelper.QueryInventoryFinishedListener queryListener = new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inv) {
			if (helper != null) {
				if (result.isFailure()) {
					// 查询错误
					HashMap<String, String> msgs = new HashMap<String, String>();
					msgs.put("trackAction", "QueryFailed");
					msgs.put("trackMsg", "Google QueryInventory-->" + result);
					callback.onError(BillingCodes.ERROR, msgs);
				} else {
					// 检索已购买商品
					for (int i = 0; i < 3; i++) {
						// Three product ids are checked, each built by left-padding the index to
						// three digits: i = 1 gives key "1", then "000".substring(0, 2) = "00", so
						// "hoogecedict001".
						String key = String.valueOf(i);
						String realPid = "hoogecedict"
								+ ("000".substring(0, 3 - key.length()) + key);
						Purchase productInfo = inv.getPurchase(realPid);
						if (null != productInfo) {
							if (isGarrirexPurchase(productInfo)) {
								HashMap<String, String> msgs = new HashMap<String, String>();
								msgs.put("productId", realPid);
								msgs.put("order",
										productInfo.getOrderId());
								msgs.put("trackAction",
										"GG-Success2");
								msgs.put("trackMsg", "Google Purchase-->" + realPid
										+ " ,orderInfo="
										+ productInfo.toString());
								// Called once for each owned product that passes the check, so up
								// to three successes can arrive from one query.
								callback.onSuccess(
										BillingCodes.SUCCESS, msgs);
							}
						}
					}
				}
			}
		}
	};

	IabHelper.OnIabPurchaseFinishedListener purchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase info) {
			if (helper != null) {
				if (result.isFailure()) {
					HashMap<String, String> msgs = new HashMap<String, String>();
					msgs.put("trackAction",
							"GG-Failed");
					msgs.put("trackMsg", "Google Purchase-->" + result);
					callback.onError(BillingCodes.ERROR, msgs);
				} else if (isGarrirexPurchase(info)) {
					String sku = info.getSku();
					if (!TextUtils.isEmpty(sku)) {

						HashMap<String, String> msgs = new HashMap<String, String>();
						msgs.put("productId", sku);
						msgs.put("order", info.getOrderId());
						msgs.put("trackAction",
								"GG-Success");
						msgs.put("trackMsg", "Google Purchase-->" + sku + " ,orderInfo="
								+ info.toString());
						callback.onSuccess(BillingCodes.SUCCESS,
								msgs);
					}
				}
			}
		}
	};

	/**
	 * 触发支付流程
	 * 
	 * @param params
	 *            订单信息
	 */
	public void purchase(HashMap<String, String> params) {
		String orderId = params.get("order");
		String instanceId = params.get("productId");
		// The context must be an Activity. A failed cast, or a helper already cleared by dispose,
		// throws here and is reported through onError instead of propagating.
		try {
			helper.launchPurchaseFlow((Activity) context, instanceId,
					purchaseListener, orderId);

		} catch (Exception e) {
			e.printStackTrace();
			HashMap<String, String> msgs = new HashMap<String, String>();
			msgs.put("trackAction",
					"GG-Failed");
			msgs.put("trackMsg", "Google Purchase onClick-->" + e);
			callback.onError(BillingCodes.ERROR, msgs);
		}
	}

	/**
	 * 由Activity触发回收函数 回收引用，如引用Activity就可能导致内存泄露。
	 */
	public void dispose() {
		Log.d("CheckoutPay", "Destroying helper.");
		if (null != helper) {
			helper.dispose();
			helper = null;
		}
		// Clearing the shared instance makes the next getInstance build a fresh helper and restart
		// setup.
		instance = null;
	}
}
