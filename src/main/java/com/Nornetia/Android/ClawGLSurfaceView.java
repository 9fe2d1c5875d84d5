package com.Nornetia.Android;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The engine's GL view: the engine draws each frame and is handed the keys and the accelerometer's
 * readings.
 */
public class ClawGLSurfaceView extends GLSurfaceView implements SensorEventListener
{
	public ClawGLSurfaceView(Context context)
	{
		super(context);
		setRenderer(new ClawRenderer());
	}

	/** 1 for a key press, 0 for a release; handed on on the GL thread. */
	public void keyEvent(final int action, final int keyCode)
	{
		queueEvent(() -> nativeKeyEvent(action, keyCode));
	}

	public void pause()
	{
		queueEvent(() -> nativePause());
	}

	public void resume()
	{
		queueEvent(() -> nativeResume());
	}

	@Override public void onSensorChanged(SensorEvent event)
	{
		nativeAccelerometer(event.values[0], event.values[1], event.values[2]);
	}

	@Override public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}

	static class ClawRenderer implements GLSurfaceView.Renderer
	{
		@Override public void onSurfaceCreated(GL10 gl, EGLConfig config)
		{
		}

		/**
		 * Starts the engine with the surface's size. A window that lost its focus before then
		 * pauses the game at once.
		 */
		@Override public void onSurfaceChanged(GL10 gl, int width, int height)
		{
			nativeInit(width, height);
			ClawActivity.mInitialized = true;
			if (!ClawActivity.mFocus)
			{
				nativePause();
			}
		}

		@Override public void onDrawFrame(GL10 gl)
		{
			nativeRender();
		}
	}

	private static native void nativeInit(int width, int height);
	private static native void nativeRender();
	private static native void nativeKeyEvent(int action, int keyCode);
	private static native void nativeAccelerometer(float x, float y, float z);
	private static native void nativePause();
	private static native void nativeResume();
}
