package unnamed;

import android.os.Bundle;
import android.os.RemoteException;

/**
 * The market billing service's one call: a request bundle in, a response bundle out.
 */
public interface BillingInterface {
    Bundle sendBillingRequest(Bundle request) throws RemoteException;
}
