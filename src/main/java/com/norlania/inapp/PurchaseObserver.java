/*
 * Base for the listener of billing answers. Subclasses implement the four callbacks, and
 * ResponseHandler runs each one through post, so they execute on the thread of the Handler given
 * at construction.
 */
package com.norlania.inapp;

import android.app.Activity;
import android.os.Handler;

import com.norlania.inapp.BillingService.RequestPurchase;
import com.norlania.inapp.BillingService.RestoreTransactions;
import com.norlania.inapp.Consts.PurchaseState;
import com.norlania.inapp.Consts.ResponseCode;

/**
 * Hears the billing service's answers, which ResponseHandler runs on the observer's Handler.
 */
public abstract class PurchaseObserver {
	private final Handler mHandler;

	public PurchaseObserver(Activity activity, Handler handler) {
		mHandler = handler;
	}

	public abstract void onBillingSupported(boolean supported);

	public abstract void onPurchaseStateChange(PurchaseState purchaseState,
			String itemId, int quantity, long purchaseTime,
			String developerPayload);

	public abstract void onRequestPurchaseResponse(RequestPurchase request,
			ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(
			RestoreTransactions request, ResponseCode responseCode);

	/**
	 * Queues the callback on mHandler, so it runs later and never inside the billing call.
	 */
	void post(Runnable callback) {
		mHandler.post(callback);
	}
}
