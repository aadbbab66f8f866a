/*
 * Builds and sends request bundles to a bound billing service. init stores the context and binds
 * the service. After that, makeRequestBundle gives every request its method name, API version 1
 * and package name. Purchase requests launch the pending intent the service returns, and results
 * arrive later through InAppBillingWrapper$BillingReceiver. restoreTransactions stores its nonce
 * in that receiver so incoming restore data can be matched.
 */
package com.ixbevex.mxoffroad;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.security.SecureRandom;

import unnamed.BillingResult;
import unnamed.BillingService;

public final class InAppBillingWrapper
{	
	/**
	 * Set by init. makeRequestBundle reads the package name from it, so no request can be built
	 * before init runs.
	 */
	private static Context context;
	static BillingService billingService = new BillingService((byte) 0);
	static final SecureRandom random = new SecureRandom();
	
	static Bundle makeRequestBundle(String method)
	{
		final Bundle request = new Bundle();
		
		request.putString("BILLING_REQUEST", method);
		request.putInt("API_VERSION", 1);
		request.putString("PACKAGE_NAME", context.getPackageName());
		
		return request;
	}
	
	public static void init(Context context_)
	{
		context = context_;
		billingService.bind(context);
	}
	
	/**
	 * Returns true only when the response code equals the ordinal of RESULT_OK. A
	 * NullPointerException from a missing response leads to one reconnect and one retry. Every
	 * other outcome returns false.
	 */
	public static boolean isBillingSupported() {
        final Bundle request = makeRequestBundle("CHECK_BILLING_SUPPORTED");
        Bundle response;
        try 
        {
        	response = billingService.sendRequest(request);
        	int responseCode = response.getInt("RESPONSE_CODE");
        	return (responseCode == BillingResult.RESULT_OK.ordinal());
        }
        catch(NullPointerException e)
        {
        	//no response from the service, try to re-establish the connection once
        	try
        	{
        		if(billingService.reconnect())
        		{
        			response = billingService.sendRequest(request);
		        	int responseCode = response.getInt("RESPONSE_CODE");
		        	return (responseCode == BillingResult.RESULT_OK.ordinal());
        		}
        	}
        	catch(NullPointerException ne)
        	{
        		//re-connect failed
        	}
        }
        
        return false;
    }
	
	/**
	 * Returns true only when the service answers OK with a purchase pending intent and that intent
	 * launches.
	 */
	public static boolean requestPurchase(String productId, Activity activity) {
        // Get a pending intent from Android Market representing
        // a new, pending purchase transaction for this item. When
        // Android Market responds with the pending intent, we can
        // launch it to display the screen for the user to buy the item.
         
        // BillingReceiver receives the result asynchronously.
        final Bundle request = makeRequestBundle("REQUEST_PURCHASE");
        
		request.putString("ITEM_ID", productId);
		Bundle response = billingService.sendRequest(request);
		int responseCode = response.getInt("RESPONSE_CODE");
        if(responseCode == BillingResult.RESULT_OK.ordinal())
        {
            response.getLong("REQUEST_ID");
            final PendingIntent pendingIntent = response.getParcelable("PURCHASE_INTENT");
            if(pendingIntent != null)
            {
            	Intent intent = new Intent();
                try
                {
                	// The blank Intent adds no fill-in data, and the three zeros leave the intent
                	// flags unchanged.
                	activity.startIntentSender(pendingIntent.getIntentSender(), intent, 0, 0, 0);
                	return true;
                }
                catch(Exception e)
                {
                	return false;
                }
            }
            else
            {
            	return false;
            }
        }
        else
        {
        	return false;
        }
    }
	
	public static void restoreTransactions()
	{
		final Bundle request = makeRequestBundle("RESTORE_TRANSACTIONS");
        final long nonce = random.nextLong();
        // The nonce is stored before the request is sent, so even a restore broadcast that arrives
        // at once can be matched.
        InAppBillingWrapper$BillingReceiver.restoreNonce = nonce;
        request.putLong("NONCE", nonce);
        final Bundle response = billingService.sendRequest(request);
        final int responseCode = response.getInt("RESPONSE_CODE");
        
        if(responseCode == BillingResult.RESULT_OK.ordinal())
        {
        	response.getLong("REQUEST_ID");
        }
	}
}
