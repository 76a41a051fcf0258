// Stand-in for the store's in-app billing Purchase: package name, order id and sku of one purchase.
package com.garrirex.inappbilling.library;

public class Purchase {
	private final String packageName, orderId, sku;

	Purchase(String packageName, String orderId, String sku) {
		this.packageName = packageName;
		this.orderId = orderId;
		this.sku = sku;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getSku() {
		return sku;
	}

	@Override
	public String toString() {
		return "Purchase(package:" + packageName + ", order:" + orderId + ", sku:" + sku + ")";
	}
}
