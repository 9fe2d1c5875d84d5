/*
 * Sends billing requests to the store's service over a bound connection, binding only when a
 * request finds no connection. Each request kind extends BillingRequest, which builds the common
 * Bundle, adds its own parameters, sends it, and passes the answer code and any signed purchase
 * data to ResponseHandler. While the connection is missing, requests wait in mPendingRequests, and
 * onServiceConnected sends them in arrival order. setContext must be called before any request,
 * because binding and the package name both use mContext.
 */
package com.norlania.inapp;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;
import com.norlania.inapp.Consts.ResponseCode;

import java.security.SecureRandom;
import java.util.LinkedList;

/**
 * Client of the store's billing service: binds it when a request is made and sends each request
 * once it is connected. Answers go on through ResponseHandler.
 */
public class BillingService implements ServiceConnection {
	/**
	 * One generator, shared by every RestoreTransactions request, for its nonce.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	private Context mContext;
	private IMarketBillingService mService;
	/**
	 * Requests waiting for onServiceConnected, oldest first; a non-empty queue means a bind is
	 * already under way.
	 */
	private final LinkedList<BillingRequest> mPendingRequests = new LinkedList<BillingRequest>();

	abstract class BillingRequest {
		private final String mName;

		BillingRequest(String name) {
			mName = name;
		}

		/** False when the service cannot be bound. */
		boolean run() {
			if (mService != null) {
				send();
				return true;
			}
			// Only the first waiting request starts a bind; later ones join the queue behind it.
			// If bindService refuses, the request is dropped, nothing is queued and false is
			// returned.
			if (mPendingRequests.isEmpty() && !bind()) {
				return false;
			}
			mPendingRequests.add(this);
			return true;
		}

		void send() {
			Bundle request = new Bundle();
			request.putString(Consts.BILLING_REQUEST, mName);
			request.putInt(Consts.API_VERSION, 2);
			request.putString(Consts.PACKAGE_NAME, mContext.getPackageName());
			addParameters(request);
			try {
				Bundle response = mService.sendBillingRequest(request);
				// An out-of-range code, such as 9 against the seven known ones, becomes
				// RESULT_ERROR through ResponseCode.valueOf.
				ResponseCode responseCode = ResponseCode.valueOf(response.getInt(Consts.RESPONSE_CODE));
				Log.i(InAppStore.TAG, mName + " " + responseCode);
				responseCodeReceived(responseCode);
				// The code is handed on before any purchase data, so the observer's Handler gets
				// the request's result ahead of the purchase callbacks.
				String signedData = response.getString(Consts.INAPP_SIGNED_DATA);
				if (signedData != null) {
					ResponseHandler.purchaseStateChanged(signedData, response.getString(Consts.INAPP_SIGNATURE));
				}
			} catch (RemoteException e) {
				Log.w(InAppStore.TAG, mName + " failed: " + e);
				// With the service dropped and the queue empty, the next run binds again instead
				// of sending on the dead connection.
				mService = null;
				responseCodeReceived(ResponseCode.RESULT_SERVICE_UNAVAILABLE);
			}
		}

		void addParameters(Bundle request) {
		}

		abstract void responseCodeReceived(ResponseCode responseCode);
	}

	class CheckBillingSupported extends BillingRequest {
		CheckBillingSupported() {
			super("CHECK_BILLING_SUPPORTED");
		}

		@Override void responseCodeReceived(ResponseCode responseCode) {
			ResponseHandler.checkBillingSupportedResponse(responseCode == ResponseCode.RESULT_OK);
		}
	}

	public class RequestPurchase extends BillingRequest {
		public final String mProductId;
		public final String mDeveloperPayload;

		RequestPurchase(String productId, String developerPayload) {
			super("REQUEST_PURCHASE");
			mProductId = productId;
			mDeveloperPayload = developerPayload;
		}

		@Override void addParameters(Bundle request) {
			request.putString(Consts.ITEM_ID, mProductId);
			request.putString(Consts.DEVELOPER_PAYLOAD, mDeveloperPayload);
		}

		@Override void responseCodeReceived(ResponseCode responseCode) {
			ResponseHandler.responseCodeReceived(this, responseCode);
		}
	}

	public class RestoreTransactions extends BillingRequest {
		RestoreTransactions() {
			super("RESTORE_TRANSACTIONS");
		}

		@Override void addParameters(Bundle request) {
			// Each restore gets a fresh random nonce; MarketBillingService puts it back into the
			// signed data.
			request.putLong(Consts.NONCE, RANDOM.nextLong());
		}

		@Override void responseCodeReceived(ResponseCode responseCode) {
			ResponseHandler.responseCodeReceived(this, responseCode);
		}
	}

	public void setContext(Context context) {
		mContext = context;
	}

	public boolean checkBillingSupported() {
		return new CheckBillingSupported().run();
	}

	public boolean requestPurchase(String productId, String developerPayload) {
		return new RequestPurchase(productId, developerPayload).run();
	}

	public boolean restoreTransactions() {
		return new RestoreTransactions().run();
	}

	private boolean bind() {
		// The explicit package means only the store's app can answer this bind action.
		Intent intent = new Intent(Consts.MARKET_BILLING_SERVICE_ACTION).setPackage(Consts.MARKET_PACKAGE);
		return mContext.bindService(intent, this, Context.BIND_AUTO_CREATE);
	}

	public void unbind() {
		try {
			mContext.unbindService(this);
		} catch (IllegalArgumentException e) {
			// Not bound.
		}
		// Cleared even when unbindService throws, so a later request binds anew.
		mService = null;
	}

	@Override public void onServiceConnected(ComponentName name, IBinder service) {
		mService = IMarketBillingService.Stub.asInterface(service);
		// If a send fails, mService becomes null and draining stops; the remaining requests stay
		// queued.
		while (mService != null && !mPendingRequests.isEmpty()) {
			mPendingRequests.removeFirst().send();
		}
	}

	@Override public void onServiceDisconnected(ComponentName name) {
		mService = null;
	}
}
