/*
 * Lists the ways a product or subscription can be obtained.
 */
package com.evtetec.istorytime.api.model;

public enum PurchaseMethod {
	DEBUG_BYPASS,
	PURCHASE_GOOGLE,
    PURCHASE_AMAZON,
    PURCHASE_FUHU,
	SUBSCRIPTION,
    PROMO_CODE,
    TAPJOY;
	
	PurchaseMethod() {

	}
}
