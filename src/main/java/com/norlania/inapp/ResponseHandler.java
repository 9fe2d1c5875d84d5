/*
 * Routes billing answers from BillingService to the single PurchaseObserver held in a static
 * field. Each answer becomes a callback posted to that observer's Handler, so observers run on
 * their own thread; with no observer registered, the answer is discarded. Purchase data is first
 * checked by Security and parsed as JSON, and each bought item is stored through InAppStore before
 * the observer hears of it.
 */
package com.norlania.inapp;

import android.util.Log;

import com.norlania.inapp.BillingService.RequestPurchase;
import com.norlania.inapp.BillingService.RestoreTransactions;
import com.norlania.inapp.Consts.PurchaseState;
import com.norlania.inapp.Consts.ResponseCode;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.function.Consumer;

/**
 * Hands the billing service's answers to the registered PurchaseObserver.
 */
public class ResponseHandler {
	private static PurchaseObserver sPurchaseObserver;

	public static synchronized void register(PurchaseObserver observer) {
		sPurchaseObserver = observer;
	}

	public static synchronized void unregister(PurchaseObserver observer) {
		// Only the observer currently held is cleared, so a stale unregister cannot remove a newer
		// registration.
		if (sPurchaseObserver == observer) {
			sPurchaseObserver = null;
		}
	}

	/** Runs the callback on the registered observer's Handler; with none registered, nobody hears. */
	private static synchronized void post(final Consumer<PurchaseObserver> callback) {
		// The observer is captured under the lock; a callback already posted still reaches it
		// after unregister.
		final PurchaseObserver observer = sPurchaseObserver;
		if (observer != null) {
			observer.post(() -> callback.accept(observer));
		}
	}

	static void checkBillingSupportedResponse(final boolean supported) {
		post(observer -> observer.onBillingSupported(supported));
	}

	static void responseCodeReceived(final RequestPurchase request, final ResponseCode responseCode) {
		post(observer -> observer.onRequestPurchaseResponse(request, responseCode));
	}

	static void responseCodeReceived(final RestoreTransactions request, final ResponseCode responseCode) {
		post(observer -> observer.onRestoreTransactionsResponse(request, responseCode));
	}

	/**
	 * Purchase data whose signature Security refuses is dropped; each bought item of the rest is
	 * recorded before the observer hears of it.
	 */
	static void purchaseStateChanged(String signedData, String signature) {
		if (!Security.verify(signedData, signature)) {
			Log.w(InAppStore.TAG, "purchase data refused");
			return;
		}
		try {
			JSONArray orders = new JSONObject(signedData).getJSONArray("orders");
			for (int i = 0; i < orders.length(); i++) {
				JSONObject order = orders.getJSONObject(i);
				// An unknown state number maps to CANCELED, so such an order is reported but never
				// recorded as bought.
				final PurchaseState state = PurchaseState.valueOf(order.getInt("purchaseState"));
				final String itemId = order.getString("productId");
				final long purchaseTime = order.getLong("purchaseTime");
				// optString yields an empty string when the payload is absent.
				final String developerPayload = order.optString("developerPayload");
				if (state == PurchaseState.PURCHASED) {
					InAppStore.getInstance().preferencesSetPurchased(itemId);
				}
				// The quantity reported is always 1.
				post(observer -> observer.onPurchaseStateChange(state, itemId, 1, purchaseTime, developerPayload));
			}
		} catch (JSONException e) {
			// A malformed order ends the loop; the orders before it have already been recorded and
			// posted.
			Log.w(InAppStore.TAG, "purchase data not read: " + e);
		}
	}
}
