/*
 * Integer billing result codes: 1 means success and 0 means error.
 */
package com.garrirex.checkout;

/**
 * 支付结果码
 */
public final class BillingCodes {
	public static final int SUCCESS = 1;
	public static final int ERROR = 0;
}
