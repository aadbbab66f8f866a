/*
 * Static facade that forwards billing calls to a store-specific interface held by the most
 * recently constructed instance. The constructor asks native code for the store type and creates a
 * Play billing interface only for type 1. With any other type, every forwarded call does nothing
 * and handleActivityResult returns false. initialize starts the interface with a callback bound to
 * this instance, and shutdown clears the static instance so that later static calls do nothing.
 */
package com.ixbevex.tech.services.billing;

import android.content.Context;
import android.content.Intent;

import com.ixbevex.tech.NativeDelegate;

import unnamed.BillingInterface;
import unnamed.InitCallback;
import unnamed.PlayBillingInterface;

public class BillingSystem {

	static final String mDebugTag = "BillingSystem";
	static final boolean mDebugLog = false;

	private static BillingSystem mInstance = null;
	private BillingInterface mBillingInterface = null;

	public BillingSystem(Context context) {
		int storeType = NativeGetStoreType();
		if (storeType == 1) {
			mBillingInterface = new PlayBillingInterface(context);
		}

		// Each construction replaces the shared instance, so static calls go to the newest
		// BillingSystem.
		mInstance = this;
	}

	public static native int NativeGetStoreType();

	public static native void NativeStoreInited();

	public static void finalizeReceipt(String productID, String json) {
		if (mInstance != null && mInstance.mBillingInterface != null) {
			mInstance.mBillingInterface.finalizeReceipt(productID, json);
		}
	}

	public static void getProductPrices(String[] productIDs, NativeDelegate callback, NativeDelegate errorCallback) {
		if (mInstance != null && mInstance.mBillingInterface != null) {
			mInstance.mBillingInterface.fetchProductPrices(productIDs, callback, errorCallback);
		}
	}

	private static void logDebug(String message) {
	}

	public static void purchaseProduct(String productID, String json) {
		if (mInstance != null && mInstance.mBillingInterface != null) {
			mInstance.mBillingInterface.purchaseProduct(productID, json);
		}
	}

	public static void restoreTransactions(NativeDelegate callback, NativeDelegate errorCallback) {
		if (mInstance != null && mInstance.mBillingInterface != null) {
			mInstance.mBillingInterface.restoreTransactions(callback, errorCallback);
		}
	}

	public static void setPrimaryCallbacks(NativeDelegate purchaseCB, NativeDelegate purchaseErrorCB,
			NativeDelegate restoreCB, NativeDelegate restoreErrorCB) {
		if (mInstance != null && mInstance.mBillingInterface != null) {
			mInstance.mBillingInterface.setPrimaryCallbacks(purchaseCB, purchaseErrorCB, restoreCB, restoreErrorCB);
		}
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		boolean result = false;
		if (mInstance != null && mInstance.mBillingInterface != null) {
			// Goes through the static instance rather than this one, so after shutdown it returns
			// false even when called on a live object.
			result = mInstance.mBillingInterface.handleActivityResult(requestCode, resultCode, data);
		}

		return result;
	}

	public void initialize() {
		if (mBillingInterface != null) {
			// Without an interface nothing is initialised and no callback is created.
			mBillingInterface.init(new InitCallback(this));
		}
	}

	public void shutdown() {
		mInstance = null;
	}
}
