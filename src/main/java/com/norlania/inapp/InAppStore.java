/*
 * Bridges native code to in-app billing through a lazily created singleton that owns a
 * BillingService, a PurchaseObserver registered with ResponseHandler, and the activity's private
 * preferences. Native code calls the static entry points to check support, start purchases, or
 * learn that an item is already recorded as purchased. The observer's callbacks record the support
 * flags, start a restore when billing is supported, and send purchase results back through the
 * native callbacks. mCurrentAction is set on the request side and read by the observer to decide
 * whether a PURCHASED state counts as a new purchase or a restore.
 */
package com.norlania.inapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.Nornetia.Android.ClawActivity;
import com.norlania.inapp.BillingService.RequestPurchase;
import com.norlania.inapp.BillingService.RestoreTransactions;
import com.norlania.inapp.Consts.PurchaseState;
import com.norlania.inapp.Consts.ResponseCode;
import com.norlania.inapp.ToastNotifier.ToastNotifications;

public class InAppStore {

	public static final String TAG = "InAppStore";
	/**
	 * Preferences key marking that the store was set up; purchase flags live in the same
	 * preferences, keyed directly by product id.
	 */
	private static final String DB_INITIALIZED = "bb_db_initialized";
	
	private SharedPreferences mPrefs;
	private InAppStorePurchaseObserver mPurchaseObserver;
	private Handler mHandler;

	private static InAppStore s_instance;
	private BillingService mBillingService;

	/**
	 * -1 means no toast has been shown yet, so the first notification is never throttled.
	 */
	private long mLastToastNotificationTime = -1;
	
	
	/**
	 * Only onBillingSupported writes these flags; while mIsBillingChecked is false, a false
	 * mIsInAppBillingSupported means unknown rather than unsupported.
	 */
	public boolean mIsInAppBillingSupported = false;
	public boolean mIsBillingChecked = false;


	/**
	 * The first access runs initBilling, which reads ClawActivity.mActivity, so the activity must
	 * already be set by then.
	 */
	public static InAppStore getInstance() {
		if (s_instance == null) {
			s_instance = new InAppStore();
			s_instance.initBilling();
		}
		return s_instance;
	}

	/**
	 * The handler runs on the main looper and is shared by delayed purchase requests and the
	 * observer; the observer is registered before any request can be sent.
	 */
	public void initBilling() {
		Log.i(TAG, "initBilling");
		
		// Set up the handler for In-App Purchases
		mHandler = new Handler(Looper.getMainLooper());

		mPurchaseObserver = new InAppStorePurchaseObserver(mHandler);
		mBillingService = new BillingService();
		mBillingService.setContext(ClawActivity.mActivity);
		mPrefs = ClawActivity.mActivity.getPreferences(Context.MODE_PRIVATE);

		registerObserver();
		preferencesInitialize();
	}

	/**
	 * Only unbinds the service; the observer stays registered until unregisterObserver is called.
	 */
	public void closeBilling() {
		Log.i(TAG, "closeBilling");
		mBillingService.unbind();
	}

	public void registerObserver() {
		Log.i(TAG, "registerObserver");
		ResponseHandler.register(mPurchaseObserver);
	}
	
	public void unregisterObserver() {
		Log.i(TAG, "unregisterObserver");
		ResponseHandler.unregister(mPurchaseObserver);
	}

	enum IABActions {
		IAB_ACTION_PURCHASE_PRODUCT, IAB_ACTION_RESTORE_TRANSACTIONS
	}

	/**
	 * Null until a purchase or restore is requested; a restore started after a purchase request
	 * makes later PURCHASED states report as restores.
	 */
	private IABActions mCurrentAction;
	
	// Native functions
	private static native void nativeOnPurchaseSupport(boolean supported);
	private static native void nativeOnPurchaseFail(String productId, int quantity);
	private static native void nativeOnPurchaseComplete(String productId, int quantity);
	private static native void nativeOnPurchaseRestore(String productId, int quantity);

	public static boolean IsAvailable() {
		Log.i(TAG, "IsAvailable " + InAppStore.getInstance().mIsInAppBillingSupported);
		return InAppStore.getInstance().mIsInAppBillingSupported;
	}

	public static void RequireSignature(boolean requireSignature) {
		Log.i(TAG, "RequireSignature " + requireSignature);
		Security.sRequireSignature = requireSignature;
	}

	/**
	 * Asks the service only while no answer has been recorded; the answer arrives later through
	 * onBillingSupported.
	 */
	public static void CheckBillingSupport() {
		Log.i(TAG, "CheckBillingSupport " + InAppStore.getInstance().mIsBillingChecked);
		if (!InAppStore.getInstance().mIsBillingChecked) {
			InAppStore.getInstance().mBillingService.checkBillingSupported();
		}
	}

	public static void PurchaseProduct(final String productId,
			final int quantity) {

		Log.i(TAG, "PurchaseProduct " + productId + " " + quantity);

		InAppStore is = InAppStore.getInstance();

		// If billing has not been checked yet, a check is started and the code carries on to the
		// purchase path without waiting for its answer; the unsupported branch applies only after
		// a check has finished.
		if (!is.mIsBillingChecked) {
			// we have not checked billing yet
			CheckBillingSupport();
		} else if (!is.mIsInAppBillingSupported
				|| !is.arePreferencesInitialized()) {
			is.presentToastNotification(ToastNotifications.TN_BILLING_NOT_SUPPORTED);
			nativeOnPurchaseSupport(false);
			return;
		}

		// A product already flagged in preferences is reported complete at once with the requested
		// quantity, and no billing request is made.
		boolean isItemPurchased = is.preferencesIsItemPurchased(productId);

		if (isItemPurchased) {
			nativeOnPurchaseComplete(productId, quantity);
			is.presentToastNotification(ToastNotifications.TN_ITEM_RESTORED);
		} else {
			is.mCurrentAction = IABActions.IAB_ACTION_PURCHASE_PRODUCT;
			// Posted 100 ms later on the main-looper handler; if requestPurchase returns false,
			// the failure is reported to native code and a failed toast is shown.
			is.mHandler.postDelayed(new Runnable() {
				public void run() {
					if (!InAppStore.getInstance().mBillingService
							.requestPurchase(productId, "")) {
						InAppStore.nativeOnPurchaseFail(productId, quantity);
						InAppStore
								.getInstance()
								.presentToastNotification(
										ToastNotifications.TN_PURCHASE_FAILED);
					}
				}
			}, 100);
		}
	}

	/**
	 * Throttle example: a toast at t=0 shows and records 0; a call at t=3000 returns because 3000
	 * < 5000; a call at t=5000 shows and records 5000.
	 */
	private void presentToastNotification(final ToastNotifications notification) {
		Log.i(TAG, "presentToastNotification");
		if (mLastToastNotificationTime == -1) {
			mLastToastNotificationTime = System.currentTimeMillis();
		} else {
			// Prevent from too many Toast notifications in a row
			if (System.currentTimeMillis() - mLastToastNotificationTime < 5000)
				return;
		}
		mLastToastNotificationTime = System.currentTimeMillis();
		// The toast is built and shown on the UI thread, whatever thread calls this method.
		ClawActivity.mActivity.runOnUiThread(new Runnable() {
			public void run() {
				ToastNotifier tn = new ToastNotifier();
				tn.create(notification);
				tn.show();
			}
		});
	}

	void restoreTransactions() {
		Log.i(TAG, "restoreTransactions");
		mCurrentAction = IABActions.IAB_ACTION_RESTORE_TRANSACTIONS;
		mBillingService.restoreTransactions();
	}

	/**
	 * commit writes synchronously, so arePreferencesInitialized sees the flag as soon as this
	 * returns.
	 */
	void preferencesInitialize() {
		Log.i(TAG, "preferencesInitialize");
		if (!arePreferencesInitialized()) {
			Editor edit = mPrefs.edit();
			edit.putBoolean(DB_INITIALIZED, true);
			edit.commit();
		}

	}

	boolean arePreferencesInitialized() {
		Log.i(TAG, "arePreferencesInitialized " + mPrefs.getBoolean(DB_INITIALIZED, false));
		return mPrefs.getBoolean(DB_INITIALIZED, false);
	}

	/**
	 * Sets the boolean that preferencesIsItemPurchased reads, keyed by the product id.
	 */
	void preferencesSetPurchased(String product) {
		Log.i(TAG, "preferencesSetPurchased " + product);
		Editor edit = mPrefs.edit();
		edit.putBoolean(product, true);
		edit.commit();
	}

	boolean preferencesIsItemPurchased(String product) {

		Log.i(TAG, "preferencesIsItemPurchased " + product + " " + mPrefs.getBoolean(product, false));

		return mPrefs.getBoolean(product, false);

	}

	private class InAppStorePurchaseObserver extends PurchaseObserver {
		public InAppStorePurchaseObserver(Handler handler) {
			super(ClawActivity.mActivity, handler);
			Log.i(TAG, "InAppStorePurchaseObserver init");
		}

		@Override
		public void onBillingSupported(boolean supported) {
			// The flags are stored before anything else so that later PurchaseProduct and
			// IsAvailable calls see the result; when billing is supported, a restore follows and
			// sets mCurrentAction to restore.
			InAppStore.getInstance().mIsInAppBillingSupported = supported;
			InAppStore.getInstance().mIsBillingChecked = true;
			InAppStore.nativeOnPurchaseSupport(supported);

			if (supported) {
				InAppStore.getInstance().restoreTransactions();
			}
		}

		@Override
		public void onPurchaseStateChange(PurchaseState purchaseState,
				String itemId, int quantity, long purchaseTime,
				String developerPayload) {
			// Only PURCHASED states are forwarded, and none are while mCurrentAction is still
			// null.
			if (purchaseState == PurchaseState.PURCHASED) {
				if (InAppStore.getInstance().mCurrentAction == IABActions.IAB_ACTION_PURCHASE_PRODUCT) {
					InAppStore.nativeOnPurchaseComplete(itemId, quantity);
					presentToastNotification(ToastNotifications.TN_PURCHASE_SUCCESSFUL);
				} else if (InAppStore.getInstance().mCurrentAction == IABActions.IAB_ACTION_RESTORE_TRANSACTIONS) {
					InAppStore.nativeOnPurchaseRestore(itemId, quantity);
				}
			}
		}

		@Override
		public void onRequestPurchaseResponse(RequestPurchase request,
				ResponseCode responseCode) {
			// Any non-OK response reports a failure with the quantity fixed at 1; a user cancel
			// differs only in the toast it shows.
			if (responseCode != ResponseCode.RESULT_OK) {
				if (responseCode == ResponseCode.RESULT_USER_CANCELED) {
					InAppStore.nativeOnPurchaseFail(request.mProductId, 1);
					presentToastNotification(ToastNotifications.TN_PURCHASE_CANCELLED);
				} else {
					InAppStore.nativeOnPurchaseFail(request.mProductId, 1);
					presentToastNotification(ToastNotifications.TN_PURCHASE_FAILED);
				}
			}
		}

		@Override
		public void onRestoreTransactionsResponse(
				RestoreTransactions request, ResponseCode responseCode) {
			if (responseCode == ResponseCode.RESULT_OK) {

			}
		}
	}

}
