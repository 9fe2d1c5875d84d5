package com.android.vending.billing;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the store's in-app billing service, version 2, which is not rebuilt here. It
 * answers unpaid: billing is supported, nothing has been bought, and a purchase request ends as
 * cancelled by the user. Where the real service reports purchases later by broadcast, this one
 * hands them back in its answer, as INAPP_SIGNED_DATA with an empty INAPP_SIGNATURE: the store's
 * signing key is not here.
 */
public class MarketBillingService extends IMarketBillingService.Stub
{
	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;
	private static final int PURCHASED = 0;

	private final List<String> mBought = new ArrayList<String>();

	/** Whether the user pays for the item rather than cancelling. */
	protected boolean pays(String itemId)
	{
		return false;
	}

	@Override public Bundle sendBillingRequest(Bundle request)
	{
		Bundle answer = new Bundle();
		int code = RESULT_OK;
		String kind = request.getString("BILLING_REQUEST");
		if ("REQUEST_PURCHASE".equals(kind))
		{
			String itemId = request.getString("ITEM_ID");
			if (pays(itemId))
			{
				mBought.add(itemId);
				putPurchases(answer, request, Collections.singletonList(itemId));
			}
			else
			{
				code = RESULT_USER_CANCELED;
			}
		}
		else if ("RESTORE_TRANSACTIONS".equals(kind))
		{
			putPurchases(answer, request, mBought);
		}
		answer.putInt("RESPONSE_CODE", code);
		return answer;
	}

	private static void putPurchases(Bundle answer, Bundle request, List<String> itemIds)
	{
		try
		{
			JSONArray orders = new JSONArray();
			for (String itemId : itemIds)
			{
				orders.put(new JSONObject().put("productId", itemId).put("purchaseState", PURCHASED)
					.put("purchaseTime", System.currentTimeMillis())
					.put("developerPayload", request.getString("DEVELOPER_PAYLOAD", "")));
			}
			answer.putString("INAPP_SIGNED_DATA", new JSONObject().put("nonce", request.getLong("NONCE"))
				.put("orders", orders).toString());
			answer.putString("INAPP_SIGNATURE", "");
		}
		catch (JSONException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
