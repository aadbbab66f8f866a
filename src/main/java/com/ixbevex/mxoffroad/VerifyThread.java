/*
 * Posts the signed purchase data and its signature as form fields to a verification server. For
 * purchase notifications it then sends a confirm-notifications request for the stored id and sets
 * GameApplication.billingState to 1. For restored transactions it sets the state directly.
 */
package com.ixbevex.mxoffroad;

import android.os.Bundle;

import com.ixbevex.tech.AndroidUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import unnamed.BillingResult;

final class VerifyThread extends Thread
{
	private String signedData;
	private String signature;
	private String notificationId;
	/**
	 * True for purchase notifications, false for restored transactions.
	 */
	private boolean acknowledgeOnSuccess;

	VerifyThread(String data, String signature_, String notifyId, boolean confirm)
	{
		signedData = data;
		signature = signature_;
		notificationId = notifyId;
		acknowledgeOnSuccess = confirm;
	}
	
	public final void run()
	{
		HttpClient client = AndroidUtils.GetSSLCompatibleHttpClient(new DefaultHttpClient());
		
		// The device UUID from GameApplication goes into the query string, so it must already be
		// set by onCreate.
		final HttpPost request = new HttpPost("https://billing.example/processor.ashx?RequestID=6&AppID=YOUR_APP_ID&UDID=" + GameApplication.getDeviceUuid());

		request.setHeader("User-Agent", AndroidUtils.GetUserAgent());
		
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
	    nameValuePairs.add(new BasicNameValuePair("data", signedData));
	    nameValuePairs.add(new BasicNameValuePair("sig", signature));
	    try
		{
			request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse response = client.execute(request);
			// The confirmation step runs after any response that arrives, whatever its body says.
			String answer = EntityUtils.toString(response.getEntity());
			if(acknowledgeOnSuccess)
			{
				final Bundle req = InAppBillingWrapper.makeRequestBundle("CONFIRM_NOTIFICATIONS");
	            req.putStringArray("NOTIFY_IDS", new String[] {notificationId});
	            final Bundle res = InAppBillingWrapper.billingService.sendRequest(req);
	            // billingState is set only when the service answers. An exception anywhere, for
	            // example in the network call or the form encoding, leaves it unchanged.
	            if(null != res)
	            {
	            	int responseCode = res.getInt("RESPONSE_CODE");
	            	if(responseCode == BillingResult.RESULT_OK.ordinal())
	            	{
	            		final long requestId = res.getLong("REQUEST_ID");
	            	}
	            	
	            	GameApplication.billingState = 1;
	            }
			}
			else
			{
				GameApplication.billingState = 1;
			}
		}
		catch(Exception e)
		{
			
		}
	}
}
