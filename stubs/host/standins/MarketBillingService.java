package standins;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the market's billing service, which is not here. It answers every request
 * RESULT_BILLING_UNAVAILABLE, so nothing is ever paid; only a test's own call to answer() makes it
 * give another response code, and a purchase intent for REQUEST_PURCHASE. It keeps each request.
 */
public final class MarketBillingService extends Binder {
    public static final String ACTION = "com.android.vending.billing.MarketBillingService.BIND";
    public static final ComponentName COMPONENT =
            new ComponentName("com.android.vending", "com.android.vending.billing.MarketBillingService");
    public static final MarketBillingService INSTANCE = new MarketBillingService();

    private static final String DESCRIPTOR = "com.android.vending.billing.IMarketBillingService";
    private static final int RESULT_BILLING_UNAVAILABLE = 3;

    public final List<Bundle> requests = new CopyOnWriteArrayList<Bundle>();
    private final AtomicLong requestIds = new AtomicLong();
    private volatile int responseCode = RESULT_BILLING_UNAVAILABLE;
    private volatile PendingIntent purchaseIntent;

    /**
     * A test's own call: the response code of every later request, and the intent that
     * REQUEST_PURCHASE hands back (none for null).
     */
    public void answer(int responseCode, PendingIntent purchaseIntent) {
        this.responseCode = responseCode;
        this.purchaseIntent = purchaseIntent;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != FIRST_CALL_TRANSACTION) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(DESCRIPTOR);
        Bundle request = data.readBundle(getClass().getClassLoader());
        requests.add(request);

        Bundle response = new Bundle();
        response.putInt("RESPONSE_CODE", responseCode);
        response.putLong("REQUEST_ID", requestIds.incrementAndGet());
        if (purchaseIntent != null && "REQUEST_PURCHASE".equals(request.getString("BILLING_REQUEST"))) {
            response.putParcelable("PURCHASE_INTENT", purchaseIntent);
        }
        reply.writeNoException();
        reply.writeBundle(response);
        return true;
    }
}
