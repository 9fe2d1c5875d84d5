/*
 * Robolectric tests of InAppStore's static entry points against a local billing service that
 * records each request kind and pays only when its paid flag is set. Each test installs that
 * service, launches Game and resets the InAppStore singleton. Outcomes are read from the ClawApp
 * log, the latest toast and the purchase records. idle must follow each call so that the posted
 * observer callbacks run.
 */
package com.norlania.inapp;

import static com.norlania.BoomBeats.GameTest.log;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.MarketBillingService;
import com.norlania.BoomBeats.Game;
import com.norlania.BoomBeats.GameTest;
import com.norlania.BoomBeats.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The in-app store as the engine calls it, against the billing service's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class InAppStoreTest
{
	/** The stand-in, set to paid by the test where it says so. */
	static class Store extends MarketBillingService
	{
		boolean paid;
		final List<String> requests = new ArrayList<String>();

		@Override protected boolean pays(String itemId)
		{
			return paid;
		}

		@Override public Bundle sendBillingRequest(Bundle request)
		{
			// Request kinds are recorded in order before the usual answer is built.
			requests.add(request.getString("BILLING_REQUEST"));
			return super.sendBillingRequest(request);
		}
	}

	private final Store store = new Store();

	@Before public void start() throws Exception
	{
		GameTest.installStore(store);
		Robolectric.buildActivity(Game.class).setup();
		newStore();
		InAppStore.RequireSignature(false);
	}

	/** A new InAppStore, as at the game's next start. */
	private static void newStore() throws Exception
	{
		// The singleton field is private, so it is cleared through reflection.
		Field instance = InAppStore.class.getDeclaredField("s_instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	private static String toastText()
	{
		Toast toast = ShadowToast.getLatestToast();
		return ((TextView) toast.getView().findViewById(R.id.text)).getText().toString();
	}

	private static void idle()
	{
		// Runs main-looper work due within one second of fake time, which includes the observer
		// callbacks posted by ResponseHandler.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	@Test public void checksSupportOnceAndRestores()
	{
		InAppStore.CheckBillingSupport();
		idle();
		assertTrue(InAppStore.IsAvailable());
		InAppStore.CheckBillingSupport();
		idle();
		// The second check sends nothing, and the one support check is followed by a single
		// restore.
		assertEquals(List.of("CHECK_BILLING_SUPPORTED", "RESTORE_TRANSACTIONS"), store.requests);
		assertEquals(List.of("purchase support true"), log("ClawApp"));
	}

	@Test public void unpaidPurchaseChecksFirstAndFailsAsCancelled()
	{
		InAppStore.PurchaseProduct("gold", 1);
		idle();
		// A purchase with no check done runs the check and the restore first; the unpaid service
		// then answers cancelled.
		assertEquals(List.of("CHECK_BILLING_SUPPORTED", "RESTORE_TRANSACTIONS", "REQUEST_PURCHASE"), store.requests);
		assertEquals(List.of("purchase support true", "purchase fail gold 1"), log("ClawApp"));
		assertEquals("Purchase cancelled", toastText());
	}

	@Test public void paidPurchaseCompletesIsRecordedAndIsRestored() throws Exception
	{
		store.paid = true;
		InAppStore.CheckBillingSupport();
		idle();
		InAppStore.PurchaseProduct("gold", 1);
		idle();
		assertEquals("purchase complete gold 1", log("ClawApp").get(1));
		assertEquals("Purchase successful", toastText());
		assertTrue(InAppStore.getInstance().preferencesIsItemPurchased("gold"));

		InAppStore.PurchaseProduct("gold", 1);
		idle();
		// Log entries so far: 0 is support true, 1 the paid purchase and 2 this repeat, which is
		// answered from the record without a second REQUEST_PURCHASE.
		assertEquals("purchase complete gold 1", log("ClawApp").get(2));
		assertEquals(1, Collections.frequency(store.requests, "REQUEST_PURCHASE"));

		newStore();
		InAppStore.CheckBillingSupport();
		idle();
		// After the reset, entry 3 is the new support line and entry 4 the restored purchase.
		assertEquals("purchase restore gold 1", log("ClawApp").get(4));
	}

	@Test public void unsupportedBillingToastsOnceInFiveSeconds()
	{
		InAppStore store = InAppStore.getInstance();
		// Setting the flags directly skips the support check.
		store.mIsBillingChecked = true;
		store.mIsInAppBillingSupported = false;
		InAppStore.PurchaseProduct("gold", 1);
		idle();
		assertEquals("Billing not supported", toastText());
		InAppStore.PurchaseProduct("gold", 1);
		idle();
		// The second attempt comes one second of fake time later, still inside the five-second
		// window, so only one toast is shown.
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals(List.of("purchase support false", "purchase support false"), log("ClawApp"));
	}

	@Test public void requiredSignatureRefusesUnsignedPurchases()
	{
		store.paid = true;
		InAppStore.RequireSignature(true);
		InAppStore.PurchaseProduct("gold", 1);
		idle();
		// The service's signature is empty, so Security refuses the data: neither complete nor
		// fail is logged, and nothing is recorded.
		assertEquals(List.of("purchase support true"), log("ClawApp"));
		assertFalse(InAppStore.getInstance().preferencesIsItemPurchased("gold"));
	}

	@Test public void unboundServiceFailsThePurchase()
	{
		// bindService now fails, so run returns false and the purchase fails without reaching the
		// service.
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(Consts.MARKET_BILLING_SERVICE_ACTION);
		InAppStore.PurchaseProduct("gold", 1);
		idle();
		assertEquals(List.of("purchase fail gold 1"), log("ClawApp"));
		assertEquals("Purchase failed", toastText());
	}

	@Test public void closedStoreLetsTheServiceGoAndHearsNoMore()
	{
		InAppStore.CheckBillingSupport();
		idle();
		InAppStore store = InAppStore.getInstance();
		store.closeBilling();
		store.unregisterObserver();
		// closeBilling is expected to unbind the service connection.
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().isEmpty());

		store.mIsBillingChecked = false;
		InAppStore.CheckBillingSupport();
		idle();
		// With no observer registered, the second check's answer is dropped, so the log keeps its
		// single line.
		assertEquals(List.of("purchase support true"), log("ClawApp"));
	}
}
