/*
 * Extends ClawActivity with analytics and ads. onCreate stores the instance, reads whether the
 * package is debuggable into BB_DEBUG, and logs the device id. It then asks native code whether
 * Chartboost is enabled and sets it up only if so. onStart and onStop bracket a Flurry session.
 * The static methods, which other code calls, load an interstitial ad or log Flurry events; the ad
 * method relies on mInstance having been set by onCreate, and location events are turned from
 * numeric indexes into names.
 */
package com.norlania.BoomBeats;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.Nornetia.Android.ClawActivity;
import com.chartboost.sdk.ChartBoost;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class Game extends ClawActivity 
{
	private static final String FLURRY_AGENT_KEY = "YOUR_FLURRY_API_KEY";
	
	private static Game mInstance = null;
	
	public static boolean BB_DEBUG = false;
	
	public static String BB_LOG_TAG = "BB_DEBUG";
	
	private static ChartBoost _cb;
		
	/**
	 * Indexed by the numeric paramVal of location events in flurryLogEvent; the order defines the
	 * mapping.
	 */
	private static final String[] locationNames = new String[] {
		"HAZE",
		"EXPERIENCE",
		"MORPH",
		"ELEMENT",
		"ESCAPE",
		"WILDFIRE",
		"HERMETIC",
		"SHATTERED",
		"VIRUS",
		"ECLIPSE",
		"FRICTION",
		"LANDSCAPE",
		"SPINNING",
		"DARK MATTER"
	};
	
    private static native boolean isChartboostEnabled(); 
	
	private boolean chartboostEnabled = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// Set before super.onCreate; the native libraries are already loaded by ClawActivity's
		// static initializer, so the native query below can run.
		mInstance = this;
		
		super.onCreate(savedInstanceState);
		
		readApplicationInfo();
				
		chartboostEnabled = isChartboostEnabled();
		Log.v(BB_LOG_TAG, "chartboostEnabled " +  chartboostEnabled);
		
		if (chartboostEnabled )
		{
			chartboostInit();
		}
	}
	
	@Override
	protected void onStart()
	{
	    super.onStart();
	    
	    // Start Flurry session
	    FlurryAgent.onStartSession(this, FLURRY_AGENT_KEY);
	}
	
	@Override
	protected void onStop()
	{
	    super.onStop();
	    
	    // End Flurry session	    
	    FlurryAgent.onEndSession(this);
	}
	
	private void readApplicationInfo()
	{
		// At first check if the application in debuggable or not
		PackageManager packMgmr = this.getPackageManager();
	    
	    try
	    {
	    	String pn = this.getPackageName();
	    	packMgmr.getApplicationInfo(pn, 0);
	         
	    	PackageInfo pi = packMgmr.getPackageInfo(pn, 0);
	    	int flags = pi.applicationInfo.flags;
	    
	    	// BB_DEBUG becomes true only when the package is built with the debuggable flag.
	    	BB_DEBUG = (flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

	    	Log.v(BB_LOG_TAG, "This device ANDROID ID: " + 
    				Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID));
	    }
	    catch (PackageManager.NameNotFoundException e) 
	    {
	    	e.printStackTrace();
	    	// A missing package info aborts activity creation.
	    	throw new RuntimeException("Unable to get application info, aborting..");	    	        		      
	    }
	}
	
	private void chartboostInit() {
		_cb = ChartBoost.getSharedChartBoost();		
		// mInstance is this same activity at this point, because onCreate assigned it before
		// calling here.
		_cb.setContext(mInstance);
		_cb.setAppId("YOUR_CHARTBOOST_APP_ID");
		_cb.setAppSignature("YOUR_CHARTBOOST_APP_SIGNATURE");
		_cb.install();		
	}

	public static void chartboostLoadAd() {
		// Needs onCreate to have run; the ad is loaded on the UI thread because this may be called
		// from another thread.
		if (mInstance.chartboostEnabled)
		{
			mInstance.runOnUiThread(new Runnable() {		
				@Override
				public void run() {
					_cb.loadInterstitial();
				}
			});
		}
	}
	
	public static void flurryLogPurchaseEvent(String eventId, String itemId, String quantity) {
		Log.i("FlurryLog", "eventId " + eventId + "itemId" + itemId  + "quantity" + quantity);
		Map<String, String> params = new HashMap<String, String>(); 
		params.put("itemId", itemId); 
		params.put("quantity", quantity);
		FlurryAgent.logEvent(eventId, params);
	}

	public static void flurryLogEvent(String eventId, String paramName, String paramVal) {
		Log.i("FlurryLog", " flurryLogEvent ");
		
		// For these four event ids, paramVal is logged as given; for all other ids it is read as a
		// location index.
		if ((eventId.equals("PURCHASE COMPLETED")) || (eventId.equals("APPLICATION STARTED")) || (eventId.equals("PURCHASE BUTTON PRESSED")) || (eventId.equals("OPEN BROWSER")))
		{
			Log.i("FlurryLog", " eventId "  + eventId + " paramName " + paramName + " paramVal " + paramVal);
	        Map<String, String> params = new HashMap<String, String>(); 
	        params.put(paramName, paramVal); 
	        FlurryAgent.logEvent(eventId, params);
		}
		else
		{
			// A non-numeric paramVal makes parseInt throw NumberFormatException. For example, "2"
			// logs "MORPH", while "14" or "-1" logs nothing.
			int locationIndex = Integer.parseInt(paramVal);
			if ((locationIndex > -1) && (locationIndex < locationNames.length))
			{
				Map<String, String> params = new HashMap<String, String>(); 
		        params.put(paramName, locationNames[locationIndex]); 
		        FlurryAgent.logEvent(eventId, params);
				Log.i("FlurryLog", " eventId "  + eventId + " paramName " + paramName + " paramVal " + locationNames[locationIndex]);
			}
		}
	}
}
