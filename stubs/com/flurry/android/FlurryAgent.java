package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for Flurry's analytics service, whose SDK with these calls is not served: it logs the
 * sessions and events that it is given and sends nothing.
 */
public final class FlurryAgent
{
	private static final String TAG = "FlurryAgent";

	public static void onStartSession(Context context, String apiKey)
	{
		Log.i(TAG, "session started with key " + apiKey);
	}

	public static void onEndSession(Context context)
	{
		Log.i(TAG, "session ended");
	}

	public static void logEvent(String eventId, Map<String, String> parameters)
	{
		Log.i(TAG, eventId + " " + parameters);
	}
}
