/*
 * Robolectric tests that launch Game and check that ClawActivity's static entry points and the GL
 * view reach the engine or the device. Engine calls are observed as messages logged under the
 * ClawApp tag. Calls queued to the GL thread are waited for with engineLog before that log is
 * read, while sensor readings are read at once because onSensorChanged calls the engine directly.
 */
package com.Nornetia.Android;

import static com.norlania.BoomBeats.GameTest.log;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.norlania.BoomBeats.Game;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** The engine's calls into ClawActivity and the GL view, with Game started as Android does. */
@RunWith(RobolectricTestRunner.class)
public class ClawActivityTest
{
	private ActivityController<Game> controller;
	private Game game;
	private ClawGLSurfaceView view;

	@Before public void start()
	{
		// mInitialized is static and outlives each test; clearing it keeps one test's renderer
		// start from affecting the next.
		ClawActivity.mInitialized = false;
		controller = Robolectric.buildActivity(Game.class).setup();
		game = controller.get();
		// The GL view is expected as the first child of ClawActivity's static layout.
		view = (ClawGLSurfaceView) ClawActivity.mLayout.getChildAt(0);
	}

	/** What the engine was told once the GL thread has run what was queued before. */
	private List<String> engineLog() throws InterruptedException
	{
		CountDownLatch done = new CountDownLatch(1);
		// GL events run in the order queued, so when this latch falls every earlier event has run;
		// waiting longer than 10 seconds fails the test.
		view.queueEvent(done::countDown);
		assertTrue(done.await(10, TimeUnit.SECONDS));
		return log("ClawApp");
	}

	@Test public void keysReachTheEngineButVolumeKeysDoNot() throws InterruptedException
	{
		assertTrue(game.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		assertTrue(game.onKeyUp(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
		game.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		game.onKeyUp(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));

		// Only the A key's press (1) and release (0) are logged, because key code 29 is
		// KeyEvent.KEYCODE_A; the volume keys leave no line.
		assertEquals(List.of("key 29 action 1", "key 29 action 0"), engineLog());
	}

	@Test public void accelerometerReadingsReachTheEngineWhileEnabled() throws InterruptedException
	{
		ShadowSensorManager sensors = shadowOf((SensorManager) game.getSystemService(Context.SENSOR_SERVICE));
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		sensors.addSensor(accelerometer);

		ClawActivity.EnableAccelerometer();
		assertTrue(sensors.hasListener(view, accelerometer));
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {1, 2, 9.5f}).build());
		// No engineLog wait is needed here, because the reading reaches the engine on the calling
		// thread.
		assertEquals(List.of("accelerometer 1.0 2.0 9.5"), log("ClawApp"));

		// Pausing must unregister the listener, and resuming must register it again, since the
		// accelerometer is still enabled.
		controller.pause();
		assertFalse(sensors.hasListener(view));
		controller.resume();
		assertTrue(sensors.hasListener(view, accelerometer));
		ClawActivity.DisableAccelerometer();
		assertFalse(sensors.hasListener(view));
	}

	@Test public void rendererStartsTheEngineAndFocusThenPausesAndResumes() throws InterruptedException
	{
		game.onWindowFocusChanged(false);
		ClawGLSurfaceView.ClawRenderer renderer = new ClawGLSurfaceView.ClawRenderer();
		// The renderer is driven by hand with null GL arguments, which its methods do not use.
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 800, 480);
		renderer.onDrawFrame(null);
		assertTrue(ClawActivity.mInitialized);

		game.onWindowFocusChanged(true);
		game.onWindowFocusChanged(false);
		List<String> told = engineLog();
		// Focus was lost before the surface size arrived, so init is followed straight by pause.
		// The frame comes next, then the queued resume and pause from the two focus changes.
		assertEquals(List.of("init 800x480", "pause"), told.subList(0, 2));
		assertTrue(told.get(2).startsWith("frame "));
		assertEquals(List.of("resume", "pause"), told.subList(3, 5));
	}

	@Test public void engineCallsReachTheDevice()
	{
		ClawActivity.OpenWebBrowser("http://example.com/news");
		Intent browser = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://example.com/news", browser.getDataString());

		ClawActivity.StartVibra(250);
		Vibrator vibrator = (Vibrator) game.getSystemService(Context.VIBRATOR_SERVICE);
		assertTrue(shadowOf(vibrator).isVibrating());
		assertEquals(250, shadowOf(vibrator).getMilliseconds());
		ClawActivity.StopVibra();
		assertTrue(shadowOf(vibrator).isCancelled());

		// The expected mapping is 1 to portrait, and both 2 and 3 to landscape.
		ClawActivity.SetOrientation(1);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, game.getRequestedOrientation());
		ClawActivity.SetOrientation(2);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, game.getRequestedOrientation());
		ClawActivity.SetOrientation(3);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, game.getRequestedOrientation());
	}

	@Test public void assetDescriptorsReachTheEngine()
	{
		assertTrue(ClawActivity.FillAndroidFD("test.ogg"));
		// The length 12 matches the 12 characters of the test asset's text, engine asset.
		assertTrue(log("ClawApp").get(0).matches("asset offset=\\d+ length=12: engine asset"));
		try
		{
			ClawActivity.FillAndroidFD("missing.ogg");
			throw new AssertionError("no RuntimeException");
		}
		catch (RuntimeException expected)
		{
		}
	}

	@Test public void playsOneMovieAtATime()
	{
		assertTrue(ClawActivity.PlayMovie("intro"));
		// A second request while a movie is playing is refused.
		assertFalse(ClawActivity.PlayMovie("intro"));
		Intent movie = shadowOf(game).getNextStartedActivityForResult().intent;
		assertEquals(ClawVideoView.class.getName(), movie.getComponent().getClassName());
		assertEquals("android.resource://com.norlania.BoomBeats/0", movie.getDataString());
		assertTrue(ClawActivity.IsMoviePlaying());

		ClawVideoView player = Robolectric.buildActivity(ClawVideoView.class, movie).setup().get();
		ViewGroup content = (ViewGroup) player.findViewById(android.R.id.content);
		// Completion is fired by hand, and the player finishes without setting a result, so the
		// game is handed RESULT_CANCELED.
		shadowOf((VideoView) content.getChildAt(0)).getOnCompletionListener().onCompletion(null);
		assertTrue(player.isFinishing());
		shadowOf(game).receiveResult(movie, Activity.RESULT_CANCELED, null);
		// Receiving that result is what clears the playing flag.
		assertFalse(ClawActivity.IsMoviePlaying());
	}
}
