/*
 * Verifies a host against a certificate with the delegate, and if that fails retries with each
 * common name that starts with "*." stripped of that prefix.
 */
package unnamed;

import javax.net.ssl.SSLException;

import org.apache.http.conn.ssl.AbstractVerifier;
import org.apache.http.conn.ssl.X509HostnameVerifier;

public final class WildcardHostnameVerifier extends AbstractVerifier {
  private final X509HostnameVerifier delegate;

  public WildcardHostnameVerifier(X509HostnameVerifier x509HostnameVerifier) {
    delegate = x509HostnameVerifier;
  }

  @Override
  public final void verify(String host, String[] cns, String[] subjectAlts) throws SSLException {
    try {
      delegate.verify(host, cns, subjectAlts);
    } catch (SSLException e) {
      boolean matched = false;
      // The first failure is rethrown only if no stripped name passes; a name "*.a.b" is retried
      // as "a.b" with the same subject alternatives.
      for (String cn : cns) {
        if (cn.startsWith("*.")) {
          try {
            delegate.verify(host, new String[]{cn.substring(2)}, subjectAlts);
            matched = true;
          }
          catch (Exception ignored) {}
        }
      }

      if (!matched) {
        throw e;
      }
    }
  }

}
