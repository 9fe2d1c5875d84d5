package com.norlania.inapp;

/**
 * Names and values of the store's in-app billing service, version 2.
 */
public class Consts {

	/** The service's answers, in the order of their numbers. */
	public enum ResponseCode {
		RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE, RESULT_DEVELOPER_ERROR, RESULT_ERROR;

		public static ResponseCode valueOf(int index) {
			ResponseCode[] values = values();
			return index >= 0 && index < values.length ? values[index] : RESULT_ERROR;
		}
	}

	/** The states of an order, in the order of their numbers. */
	public enum PurchaseState {
		PURCHASED, CANCELED, REFUNDED;

		public static PurchaseState valueOf(int index) {
			PurchaseState[] values = values();
			return index >= 0 && index < values.length ? values[index] : CANCELED;
		}
	}

	static final String MARKET_BILLING_SERVICE_ACTION = "com.android.vending.billing.MarketBillingService.BIND";
	static final String MARKET_PACKAGE = "com.android.vending";

	static final String BILLING_REQUEST = "BILLING_REQUEST";
	static final String API_VERSION = "API_VERSION";
	static final String PACKAGE_NAME = "PACKAGE_NAME";
	static final String ITEM_ID = "ITEM_ID";
	static final String DEVELOPER_PAYLOAD = "DEVELOPER_PAYLOAD";
	static final String NONCE = "NONCE";
	static final String RESPONSE_CODE = "RESPONSE_CODE";
	static final String INAPP_SIGNED_DATA = "INAPP_SIGNED_DATA";
	static final String INAPP_SIGNATURE = "INAPP_SIGNATURE";
}
