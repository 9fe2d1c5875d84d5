/*
 * Robolectric tests that launch Game and check what it sets up and logs. Third-party services and
 * the engine are observed through their log tags, which log collects in order; installStore
 * registers a billing service for binding, so other tests can reuse it. The life-cycle test ties
 * the wake lock and the analytics session to pause, resume and stop.
 */
package com.norlania.BoomBeats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.PowerManager;

import com.Nornetia.Android.ClawActivity;
import com.Nornetia.Android.ClawGLSurfaceView;
import com.android.vending.billing.MarketBillingService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

/** Starts Game as Android does and takes it through its life cycle; the engine's log is ClawApp. */
@RunWith(RobolectricTestRunner.class)
public class GameTest
{
	/** The messages logged under a tag, in order. */
	public static List<String> log(String tag)
	{
		List<String> messages = new ArrayList<String>();
		// ShadowLog keeps every message logged during the test, so the indexes count from the
		// test's start.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
		{
			messages.add(item.msg);
		}
		return messages;
	}

	/** The device's part: the store with its billing service is installed. */
	public static void installStore(MarketBillingService store)
	{
		// Registers store as the binder that a bind to this component name receives.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
			new ComponentName("com.android.vending", "MarketBillingService"), store);
	}

	@Test public void startsAndRunsItsLifeCycle()
	{
		installStore(new MarketBillingService());
		ActivityController<Game> controller = Robolectric.buildActivity(Game.class).setup();
		Game game = controller.get();

		assertSame(game, ClawActivity.mActivity);
		assertTrue(ClawActivity.mLayout.getChildAt(0) instanceof ClawGLSurfaceView);
		assertTrue(ClawActivity.mFilesDir.isDirectory());
		assertTrue(log("ChartBoost").get(0).startsWith("install com.norlania.BoomBeats"));
		assertEquals("session started with key YOUR_FLURRY_API_KEY", log("FlurryAgent").get(0));
		PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
		// The wake lock is held only while the activity is resumed.
		assertTrue(wakeLock.isHeld());

		controller.pause();
		assertFalse(wakeLock.isHeld());
		controller.resume();
		assertTrue(wakeLock.isHeld());
		controller.pause().stop();
		// Stopping ends the analytics session; its message is the second one under the tag.
		assertEquals("session ended", log("FlurryAgent").get(1));
		controller.destroy();
	}

	@Test public void logsAnalyticsEvents()
	{
		Robolectric.buildActivity(Game.class).setup();

		Game.flurryLogEvent("OPEN BROWSER", "url", "7");
		Game.flurryLogEvent("LEVEL STARTED", "location", "0");
		Game.flurryLogEvent("LEVEL STARTED", "location", "13");
		Game.flurryLogEvent("LEVEL STARTED", "location", "14");
		Game.flurryLogPurchaseEvent("PURCHASE", "gold", "2");
		// Index 0 is the session start. The four entries after it show that location 14 logged
		// nothing between the event for 13 and the purchase.
		List<String> events = log("FlurryAgent").subList(1, 5);
		assertEquals("OPEN BROWSER {url=7}", events.get(0));
		// Location numbers are mapped to names: 0 to HAZE and 13 to DARK MATTER.
		assertEquals("LEVEL STARTED {location=HAZE}", events.get(1));
		assertEquals("LEVEL STARTED {location=DARK MATTER}", events.get(2));
		// The parameter map's order is not fixed, so either order is accepted.
		assertTrue(events.get(3).matches("PURCHASE \\{(itemId=gold, quantity=2|quantity=2, itemId=gold)\\}"));
		try
		{
			Game.flurryLogEvent("LEVEL STARTED", "location", "HAZE");
			throw new AssertionError("no NumberFormatException");
		}
		catch (NumberFormatException expected)
		{
		}
	}

	@Test public void loadsAnAdOnTheUiThread()
	{
		Robolectric.buildActivity(Game.class).setup();

		Game.chartboostLoadAd();
		// The load is posted to the main looper, so nothing is logged until the looper is idled;
		// Robolectric's main thread is the test thread.
		ShadowLooper.idleMainLooper();
		assertEquals("loadInterstitial on " + Thread.currentThread().getName(), log("ChartBoost").get(1));
	}
}
