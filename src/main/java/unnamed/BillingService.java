/*
 * Binds to the billing service named by the BIND action in the com.android.vending package, and
 * forwards request bundles to the interface received when the connection completes. Until
 * onServiceConnected runs, billingInterface is null, so sendRequest returns null. Any failed
 * request also clears the interface, so later requests return null until the connection is made
 * again. reconnect unbinds and binds through this object's own context, which bind supplies by
 * attaching the caller's context on success.
 */
package unnamed;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

public final class BillingService extends Service implements ServiceConnection {
    private BillingInterface billingInterface = null;
    private boolean bound = false;

    private BillingService() {
    }

    public final IBinder onBind(Intent intent) {
        return null;
    }

    public final void onServiceConnected(ComponentName name, IBinder service) {
        this.billingInterface = BillingStub.asInterface(service);
    }

    public final void onServiceDisconnected(ComponentName name) {    	
        this.billingInterface = null;
    }

    public final void bind(Context context) {
        try {
        	// Flag 1 is Context.BIND_AUTO_CREATE, so the bind creates the billing service if it is
        	// not already running.
        	boolean res = context.bindService(new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"), this, 1);
            bound = res;
            if (res) {
                // Attaching the caller's context gives this object the base context that
                // reconnect's unbindService and bindService calls run through.
                super.attachBaseContext(context);
            }
        }  catch (SecurityException e) {}
    }

    public final boolean reconnect() {
        try {
            this.unbindService(this);
            bound = bindService(new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"), this, 1);
            return bound;
        } catch (SecurityException e) {}
        return false;
    }

    public final Bundle sendRequest(Bundle request) {
        try {
            return this.billingInterface.sendBillingRequest(request);
        } catch (Exception e) {
            // A null interface or a remote failure both land here; clearing the interface makes
            // later requests return null until onServiceConnected sets it again.
            this.billingInterface = null;
        }
        return null;
    }

    /**
     * The byte argument is ignored; this public constructor only delegates to the private
     * no-argument one.
     */
    public BillingService(byte b) {
        this();
    }
}
