package unnamed;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client side of the market billing service's binder. Each request goes as the first transaction
 * of the service's interface, and the response bundle is read back from the reply.
 */
public final class BillingStub implements BillingInterface {
    static final String DESCRIPTOR = "com.android.vending.billing.IMarketBillingService";

    private final IBinder remote;

    private BillingStub(IBinder remote) {
        this.remote = remote;
    }

    /**
     * Returns null for a null binder, as a service that did not connect gives.
     */
    public static BillingInterface asInterface(IBinder binder) {
        return binder == null ? null : new BillingStub(binder);
    }

    @Override
    public Bundle sendBillingRequest(Bundle request) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeBundle(request);
            remote.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
            reply.readException();
            return reply.readBundle(getClass().getClassLoader());
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
