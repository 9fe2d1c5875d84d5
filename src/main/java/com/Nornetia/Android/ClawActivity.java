/*
 * Runs a native game inside a full-screen activity. The static initializer loads the two native
 * libraries. onCreate then stores storage paths, the asset manager, display size and system
 * services in static fields, and makes a ClawGLSurfaceView the only content. Lifecycle callbacks
 * pause and resume the view, the accelerometer listener and a screen wake lock, and every key
 * press except volume goes to the view. The static helpers (vibration, orientation, browser, movie
 * playback, asset descriptors) go through mActivity, so onCreate must have run before any of them
 * is called.
 */
package com.Nornetia.Android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileDescriptor;
import java.util.List;

public class ClawActivity extends Activity
{
	/**
	 * Single GL view, which is also the listener that EnableAccelerometer registers for sensor
	 * events.
	 */
	private static ClawGLSurfaceView mGLView;

	public static File   mFilesDir;
	public static String mExternalDir;

	public static Activity              mActivity          = null;
	/**
	 * onWindowFocusChanged forwards focus changes to the view only while this is true.
	 */
	public static boolean               mInitialized       = false;
	public static boolean               mPause             = false;
	public static boolean               mFocus             = false;
	public static AssetManager          gAssetManager      = null;
	public static boolean               mExternalAvailable = false;
	public static SensorManager         mSensorManager;
	public static boolean               mAccelerometerEnabled = false;
	public static PowerManager.WakeLock mWakeLock;
	public static RelativeLayout        mLayout;
	public static int initWidth;
	public static int initHeight;

	public static enum ChildActivity
	{
	    VIDEO_VIEW
	};
	/**
	 * True from a successful PlayMovie until the video child activity returns, so a second movie
	 * cannot be launched on top of the first.
	 */
	public static boolean mMoviePlaying = false;

	public static long mPackageTimeStamp;

	/**
	 * Runs once when the class loads, before any native method such as nativeFillAndroidFD can be
	 * called; stlport_shared is loaded before ClawApp.
	 */
	static
	{
		System.loadLibrary("stlport_shared");
		System.loadLibrary("ClawApp");
	}

	@Override protected void onCreate(Bundle savedInstanceState)
	{
		// Assigned before super.onCreate so the static helpers can reach this instance as early as
		// possible.
		mActivity = this;

		super.onCreate(savedInstanceState);

		gAssetManager = getAssets();

		try
		{
			// getFileStreamPath only builds a path, so the file need not exist; its parent is the
			// app's private files directory.
			mFilesDir = getFileStreamPath("aaa").getParentFile();
			Log.d(getClass().getName(), "files dir: " + mFilesDir);

			String state = android.os.Environment.getExternalStorageState();
			mExternalAvailable = android.os.Environment.MEDIA_MOUNTED.equals(state);
			if (mExternalAvailable)
			{
				// For a package named a.b this yields a path ending in "/Android/data/a.b/files/",
				// including the trailing slash.
				mExternalDir = android.os.Environment.getExternalStorageDirectory()
				 	.getAbsolutePath() + "/Android/data/" + getPackageName() + "/files/";
				Log.d(getClass().getName(), "external dir: " + mExternalDir);
			}
			else
			{
				Log.d(getClass().getName(), "SD card not available or not writable");
			}
		}
		catch (Exception e)
		{
			// Any failure while resolving directories aborts creation of the activity.
			throw new RuntimeException(e);
		}


		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		                     WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Window features must be requested before setContentView adds content, which happens at
		// the end of this method.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Lets the hardware volume keys, which onKeyDown and onKeyUp pass through to the platform,
		// adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		mWakeLock = ((PowerManager)getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "Claw");
		// Without reference counting, the single release in onPause undoes any number of acquires
		// from onResume.
		mWakeLock.setReferenceCounted(false);

		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

		Display display = getWindowManager().getDefaultDisplay();
		initWidth = display.getWidth();
		initHeight = display.getHeight();

		mGLView = new ClawGLSurfaceView(this);
		mLayout = new RelativeLayout(this);
		mLayout.addView(mGLView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		setContentView(mLayout);
	}

	@Override protected void onPause()
	{
		mPause = true;
		mGLView.onPause();
		super.onPause();

		// DisableAccelerometer unregisters the listener and clears the flag, so the flag is set
		// back to true to tell onResume to register again.
		if (mAccelerometerEnabled)
		{
			DisableAccelerometer();
			mAccelerometerEnabled = true;
		}

		mWakeLock.release();
	}

	@Override protected void onResume()
	{
		mGLView.onResume();

		super.onResume();

		// The flag is cleared first because EnableAccelerometer does nothing while it is true.
		if (mAccelerometerEnabled)
		{
			mAccelerometerEnabled = false;
			EnableAccelerometer();
		}

		mWakeLock.acquire();
		mPause = false;
	}

	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);

		mFocus = hasFocus;

		if (mInitialized)
		{
			if (hasFocus)
			{
				mGLView.resume();
			}
			else
			{
				mGLView.pause();
			}
		}
	}
	
    @Override public boolean onKeyUp(int keyCode, KeyEvent event)
    {
    	boolean result = false;
    	
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
		{
			result = super.onKeyUp(keyCode, event);
		}
		else
		{
			// The view receives 0 for a key release; onKeyDown sends 1 for a press, and all
			// non-volume keys are reported as consumed.
			mGLView.keyEvent(0, keyCode);
			result = true;
		}
		
		return result;
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	boolean result = true;
    	
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
		{
			result = super.onKeyDown(keyCode, event);
		}
		else
		{
			mGLView.keyEvent(1, keyCode);
			result = true;
		}
		
		return result;
    }

	public static void EnableAccelerometer()
	{
		Log.d("ClawActivity", "EnableAccelerometer");

		// Only the first accelerometer found is used, and the flag is set even when none exists.
		if (!mAccelerometerEnabled)
		{
			List<Sensor> sensors = mSensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);

			Log.d("ClawActivity", "detected " + sensors.size() + " accelerometer(s)");

			if (sensors.size() > 0)
			{
				mSensorManager.registerListener(mGLView, sensors.get(0), SensorManager.SENSOR_DELAY_GAME);
			}

			mAccelerometerEnabled = true;
		}
	}

	public static void DisableAccelerometer()
	{
		Log.d("ClawActivity", "DisableAccelerometer");

		if (mAccelerometerEnabled)
		{
			mSensorManager.unregisterListener(mGLView);
			mAccelerometerEnabled = false;
		}
	}

	public static boolean OpenWebBrowser(String aUrl)
	{
		Log.d("ClawActivity", "OpenWebBrowser " + aUrl);

		Uri webpage = Uri.parse(aUrl);
		Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
		// Always returns true; startActivity throws ActivityNotFoundException if no app can view
		// the URI.
		mActivity.startActivity(intent);
    
		return true;
	}
	
	public static void StartVibra(int nMilliSeconds)
	{
		Log.d("ClawActivity", "StartVibra time: " + nMilliSeconds + " ms, power: ignored");
		
		Vibrator v = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
		// Only the duration is used, and the vibration pattern is always a single pulse.
		v.vibrate(nMilliSeconds);
	}
	
	public static void StopVibra()
	{
		Log.d("ClawActivity", "StopVibra");
		
		Vibrator v = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
		v.cancel();
	}
	
	public static void SetOrientation(int nAOrientation)
	{
		Log.d("ClawActivity", "SetOrientation " + nAOrientation);

		// Accepts 1 for portrait and 2 for landscape; any other value leaves the orientation
		// unchanged.
		if (nAOrientation == 1)
		{
			mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		else if(nAOrientation == 2)
		{
			mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}

	public static boolean FillAndroidFD(String aFileName)
	{
		try
		{
			Log.d("ClawActivity", "Checking for: " + aFileName);

			// openFd only works for assets stored uncompressed in the package; for any other asset
			// it throws, and the exception is rethrown unchecked.
			AssetFileDescriptor desc = gAssetManager.openFd(aFileName);
			FileDescriptor fd = desc.getFileDescriptor();
			boolean result = false;

			if (!fd.valid())
			{
				Log.d("ClawActivity", "Invalid descriptor");
				desc.close();
			}
			else
			{
				Log.d("ClawActivity", "Descriptor found offset=" + desc.getStartOffset() + " length=" + desc.getLength());
				result = true;
				// The descriptor is handed to native code before desc.close, because closing desc
				// also closes that descriptor.
				nativeFillAndroidFD(fd, (int) desc.getStartOffset(), (int) desc.getLength());  
				desc.close();
			}

			return result;
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	public static boolean PlayMovie(String aFilePath)
	{
		Log.d("ClawActivity", "PlayMovie: " + aFilePath);

		boolean result;

		if (mMoviePlaying)
		{
			result = false;
		}
		else
		{
			mMoviePlaying = true;

			final String packageName = mActivity.getPackageName();
			final String uriString = "android.resource://" + packageName + "/" + mActivity.getResources().getIdentifier(packageName + ":raw/" + aFilePath, null, null);
			Uri uri = Uri.parse(uriString);
			// Request code is the VIDEO_VIEW ordinal, 0, which onActivityResult matches to clear
			// mMoviePlaying.
			mActivity.startActivityForResult(new Intent(Intent.ACTION_RUN, uri, mActivity, ClawVideoView.class),
		    	                                        ChildActivity.VIDEO_VIEW.ordinal());

			result = true;
		}

		return result;
	}

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Any result code, including cancellation, ends the movie state.
		if (requestCode == ChildActivity.VIDEO_VIEW.ordinal())
		{
			Log.d("ClawActivity", "Movie stopped");
			mMoviePlaying = false;
			return;
		}
	}

	public static boolean IsMoviePlaying()
	{
		return mMoviePlaying;
	}

	private static native void nativeFillAndroidFD(FileDescriptor aFD, int aOffset, int aLength);
}
