/*
 * Handles billing broadcasts. A notify broadcast triggers a purchase-information request tagged
 * with a fresh random nonce. The signed JSON of a purchase-state broadcast is then matched against
 * that nonce or the restore nonce before a VerifyThread checks the data.
 */
package com.ixbevex.mxoffroad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.BillingResult;

public class InAppBillingWrapper$BillingReceiver extends BroadcastReceiver
{
	//nonce sent with the last purchase information request,
	//incoming purchase data must carry it to be accepted
	static long lastPurchaseNonce = 0;
	
	//nonce sent with the last restore transactions request
	static long restoreNonce = 0;
	
	@Override
	public void onReceive(Context ctx, Intent intent)
	{
		String action = intent.getAction();
		if("com.android.vending.billing.RESPONSE_CODE".equals(action))
		{
			long requestId = intent.getLongExtra("request_id", 0);
            int responseCode = intent.getIntExtra("response_code", 
            								BillingResult.RESULT_ERROR.ordinal());
		}
		else if("com.android.vending.billing.IN_APP_NOTIFY".equals(action))
		{
            String notifyId = intent.getStringExtra("notification_id");
            
            // The new nonce replaces any earlier one, so only data answering the latest request
            // passes the check below.
            lastPurchaseNonce = InAppBillingWrapper.random.nextLong();
            final Bundle request = InAppBillingWrapper.makeRequestBundle("GET_PURCHASE_INFORMATION");
            request.putLong("NONCE", lastPurchaseNonce);
            request.putStringArray("NOTIFY_IDS", new String[] {notifyId});
            final Bundle response = InAppBillingWrapper.billingService.sendRequest(request);
            if(null != response)
            {
	             final int responseCode = response.getInt("RESPONSE_CODE");
	             if(responseCode == BillingResult.RESULT_OK.ordinal())
	             {
	            	 final long requestId = response.getLong("REQUEST_ID");
	             }
            }
		}
		else if("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action))
		{
			String data = intent.getStringExtra("inapp_signed_data");
			if(data != null)
			{
			try
			{
				JSONObject jo = new JSONObject(data);
				// A missing nonce becomes -1.
				long nonce = jo.optLong("nonce", -1);
				JSONArray orders = jo.optJSONArray("orders");
				if(orders != null)
				{
					int len = orders.length();
					for(int i=0; i< len; ++i)
					{
						JSONObject o = orders.getJSONObject(i);
						if(o.has("purchaseState"))
						{
							String signature = intent.getStringExtra("inapp_signature");
							// Only purchaseState 0 is acted on. Orders in other states are
							// skipped.
							if(0 == o.getInt("purchaseState"))
							{
								// Clearing the nonce means only the first matching order with a
								// notificationId starts verification, and a repeat of the same
								// data is ignored.
								if(nonce == lastPurchaseNonce)
								{
									if(o.has("notificationId"))
									{
										lastPurchaseNonce = 0;
										startVerification(data, signature,
												o.getString("notificationId"), true);
									}
								}
								else if(nonce == restoreNonce)
								{
									// Restored orders are verified without acknowledgement and
									// with an empty notification id. Clearing restoreNonce lets
									// only the first such order start a thread.
									restoreNonce = 0;
									startVerification(data, signature,
											"", false);
								}
							}
						}
					}
				}
			}
			catch(JSONException e){}
			}
		}
	}
	
	/**
	 * Each verification runs on its own thread, so the network work stays off the receiver's
	 * thread.
	 */
	private static void startVerification( String data, String signature, String notifyId, boolean confirm)
	{
		new VerifyThread(data, signature, notifyId, confirm).start();
	}
}
