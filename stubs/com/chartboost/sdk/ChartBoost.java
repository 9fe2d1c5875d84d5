package com.chartboost.sdk;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Chartboost's ad service, whose SDK is not served: it logs what the game asks of it
 * and shows no ad.
 */
public class ChartBoost
{
	private static final String TAG = "ChartBoost";

	private static ChartBoost sShared;

	private Context mContext;
	private String mAppId;
	private String mAppSignature;

	public static ChartBoost getSharedChartBoost()
	{
		if (sShared == null)
		{
			sShared = new ChartBoost();
		}
		return sShared;
	}

	public void setContext(Context context)
	{
		mContext = context;
	}

	public void setAppId(String appId)
	{
		mAppId = appId;
	}

	public void setAppSignature(String appSignature)
	{
		mAppSignature = appSignature;
	}

	public void install()
	{
		Log.i(TAG, "install " + mContext.getPackageName() + " app " + mAppId + " signature " + mAppSignature);
	}

	public void loadInterstitial()
	{
		Log.i(TAG, "loadInterstitial on " + Thread.currentThread().getName());
	}
}
