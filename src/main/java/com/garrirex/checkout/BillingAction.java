/*
 * Billing actions as an enum, with CHECKOUT as its only constant.
 */
package com.garrirex.checkout;

/**
 * 支付渠道
 */
public enum BillingAction {
	CHECKOUT
}
