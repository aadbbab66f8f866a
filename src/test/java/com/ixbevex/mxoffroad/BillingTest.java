/*
 * Exercises the in-app billing wrapper against a market service object and a local verification
 * server. The market object records every request Bundle and replies with whatever response code
 * and optional pending intent were last queued. The verification server records the requests
 * posted to it. Each test starts from an unpaid market and a billing state of 0. Tests then drive
 * the wrapper by direct calls, or by broadcasting the market's intents on the main looper. They
 * check the last request's fields, the nonces the receiver keeps and the verifier's log.
 */
package com.ixbevex.mxoffroad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import standins.Host;
import standins.MarketBillingService;
import standins.VerificationServer;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    private final MarketBillingService market = MarketBillingService.INSTANCE;
    private final Application app = RuntimeEnvironment.getApplication();
    private VerificationServer verifier;

    @Before
    public void unpaidMarket() throws Exception {
        // Queues response code 3 with no pending intent, which the wrapper treats as a refusal; a
        // test switches the market to success with answer(0, ...).
        market.answer(3, null);
        market.requests.clear();
        // Hands the market object to the wrapper's connection as if a binding had just completed,
        // so requests reach it. Doing this in every setup undoes any disconnect an earlier test
        // left behind.
        InAppBillingWrapper.billingService.onServiceConnected(MarketBillingService.COMPONENT, market);
        // billingState is static and a verified purchase sets it to 1, so it must be reset for
        // each test to start unpaid.
        GameApplication.billingState = 0;
        verifier = new VerificationServer();
    }

    @After
    public void stopVerifier() {
        // Releases the server that each setup creates, so every test gets its own server and
        // request log.
        verifier.close();
    }

    /**
     * Takes the newest recorded request and checks the fields every request must carry: the method
     * name, API version 1 and this app's package name. It throws if nothing was recorded, because
     * the index is then -1.
     */
    private Bundle lastRequest(String method) {
        Bundle request = market.requests.get(market.requests.size() - 1);
        assertEquals(method, request.getString("BILLING_REQUEST"));
        assertEquals(1, request.getInt("API_VERSION"));
        assertEquals(app.getPackageName(), request.getString("PACKAGE_NAME"));
        return request;
    }

    /**
     * Receivers run on the main looper, so idling it delivers the broadcast before this returns
     * and assertions can follow at once.
     */
    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds the signed data the market broadcasts: the given nonce and one order with
     * notification id n1, product bikes and the given purchase state. The signature text is passed
     * on unchanged and later appears as the verifier's sig parameter.
     */
    private void purchaseStateChanged(long nonce, int state) {
        String data = "{\"nonce\":" + nonce + ",\"orders\":[{\"notificationId\":\"n1\",\"productId\":\"bikes\","
                + "\"purchaseState\":" + state + "}]}";
        broadcast(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED")
                .putExtra("inapp_signed_data", data).putExtra("inapp_signature", "c2ln"));
    }

    @Test
    public void billingIsSupportedOnlyWhenTheMarketSaysSoAndAMissingServiceIsReconnectedOnce() {
        // With code 3 queued, the check sends CHECK_BILLING_SUPPORTED and answers false.
        assertFalse(InAppBillingWrapper.isBillingSupported());
        lastRequest("CHECK_BILLING_SUPPORTED");
        market.answer(0, null);
        assertTrue(InAppBillingWrapper.isBillingSupported());

        // After one disconnect the call still reaches the market and succeeds, so the wrapper
        // reconnects on its own.
        InAppBillingWrapper.billingService.onServiceDisconnected(null);
        assertTrue(InAppBillingWrapper.isBillingSupported());

        InAppBillingWrapper.billingService.onServiceDisconnected(null);
        // After a second disconnect, binding is made impossible. The wrapper then returns false
        // without sending anything, so the request count stays unchanged.
        shadowOf(app).declareActionUnbindable(MarketBillingService.ACTION);
        int sent = market.requests.size();
        assertFalse(InAppBillingWrapper.isBillingSupported());
        assertEquals(sent, market.requests.size());
    }

    @Test
    public void aPurchaseIsRefusedUnpaidAndLaunchesTheMarketsIntentWhenItHasOne() {
        // Without a valid licence the game activity finishes into the abort dialog instead of
        // running.
        ReflectionHelpers.setStaticField(GameApplication.class, "licenseValid", true);
        mxoffroad game = Robolectric.buildActivity(mxoffroad.class).setup().get();
        // Code 3 refuses the purchase and nothing is launched, yet the request still names the
        // item.
        assertFalse(InAppBillingWrapper.requestPurchase("bike_pack", game));
        assertEquals("bike_pack", lastRequest("REQUEST_PURCHASE").getString("ITEM_ID"));

        Intent checkout = new Intent("com.android.vending.billing.CHECKOUT").setPackage("com.android.vending");
        // With code 0 and a pending intent, requestPurchase returns true and starts the intent's
        // checkout activity, which Host.nextStarted reports.
        market.answer(0, PendingIntent.getActivity(app, 0, checkout, PendingIntent.FLAG_IMMUTABLE));
        assertTrue(InAppBillingWrapper.requestPurchase("bike_pack", game));
        assertEquals(checkout.getAction(), Host.nextStarted().getAction());
    }

    @Test
    public void restoreTransactionsSendsItsNonce() {
        InAppBillingWrapper.restoreTransactions();
        long nonce = lastRequest("RESTORE_TRANSACTIONS").getLong("NONCE");
        // The restore nonce is never 0, and the receiver keeps the same value in restoreNonce so a
        // later state change can be matched to it.
        assertNotEquals(0, nonce);
        assertEquals(nonce, InAppBillingWrapper$BillingReceiver.restoreNonce);
    }

    @Test
    public void aNotificationAsksForItsPurchaseInformationWithAFreshNonce() {
        // IN_APP_NOTIFY makes the receiver ask for purchase information for the notified id, with
        // a new nonce kept in lastPurchaseNonce.
        broadcast(new Intent("com.android.vending.billing.IN_APP_NOTIFY").putExtra("notification_id", "n1"));
        Bundle request = lastRequest("GET_PURCHASE_INFORMATION");
        assertArrayEquals(new String[] {"n1"}, request.getStringArray("NOTIFY_IDS"));
        long nonce = request.getLong("NONCE");
        assertEquals(nonce, InAppBillingWrapper$BillingReceiver.lastPurchaseNonce);

        // A second notification for the same id draws a different nonce, so an earlier nonce no
        // longer matches the latest request.
        broadcast(new Intent("com.android.vending.billing.IN_APP_NOTIFY").putExtra("notification_id", "n1"));
        assertNotEquals(nonce, lastRequest("GET_PURCHASE_INFORMATION").getLong("NONCE"));
    }

    @Test
    public void aPurchasedOrderWithItsNonceIsVerifiedConfirmedAndPassedOn() {
        broadcast(new Intent("com.android.vending.billing.IN_APP_NOTIFY").putExtra("notification_id", "n1"));
        // Answers with the nonce just issued and state 0. Verification finishes off the main
        // thread, so the test waits until billingState turns 1.
        purchaseStateChanged(InAppBillingWrapper$BillingReceiver.lastPurchaseNonce, 0);
        Host.waitFor(() -> GameApplication.billingState == 1);

        // One post must reach the verifier. It uses request id 6, the app id and a UDID made of
        // the device uuid followed by the package name and version, and it ends with the signature
        // as sig.
        List<String> posted = verifier.requests;
        assertEquals(1, posted.size());
        assertTrue(posted.get(0), posted.get(0).startsWith("/processor.ashx?RequestID=6&AppID=YOUR_APP_ID&UDID="
                + GameApplication.getDeviceUuid() + " | com.ixbevex.mxoffroad/1.0 ("));
        assertTrue(posted.get(0), posted.get(0).endsWith("&sig=c2ln"));
        // Once the order is verified, notification n1 is confirmed to the market.
        assertArrayEquals(new String[] {"n1"}, lastRequest("CONFIRM_NOTIFICATIONS").getStringArray("NOTIFY_IDS"));
    }

    @Test
    public void theRestoreNonceVerifiesWithoutConfirming() {
        InAppBillingWrapper.restoreTransactions();
        // An order carrying the restore nonce is verified in the same way.
        purchaseStateChanged(InAppBillingWrapper$BillingReceiver.restoreNonce, 0);
        Host.waitFor(() -> GameApplication.billingState == 1);
        assertEquals(1, verifier.requests.size());
        // The last request is still RESTORE_TRANSACTIONS, which shows that no
        // CONFIRM_NOTIFICATIONS was sent for a restored order.
        lastRequest("RESTORE_TRANSACTIONS");
    }

    @Test
    public void aWrongNonceOrAnotherPurchaseStateDoesNothing() throws InterruptedException {
        broadcast(new Intent("com.android.vending.billing.IN_APP_NOTIFY").putExtra("notification_id", "n1"));
        long nonce = InAppBillingWrapper$BillingReceiver.lastPurchaseNonce;
        // Two broadcasts are sent: one with a nonce one above the issued value, and one with the
        // right nonce but purchase state 1. Both must be ignored.
        purchaseStateChanged(nonce + 1, 0);
        purchaseStateChanged(nonce, 1);
        // There is no state change to wait for, so a fixed 500 ms pause gives any verification
        // that did start wrongly time to reach the server.
        Thread.sleep(500);
        // Mismatched broadcasts leave the issued nonce as it was.
        assertEquals(nonce, InAppBillingWrapper$BillingReceiver.lastPurchaseNonce);
        assertTrue(verifier.requests.isEmpty());
        assertEquals(0, GameApplication.billingState);
    }
}
