/*
 * Keeps a process-wide application context and a lazily opened private preferences file, and
 * builds app-level values from them: a first-run install timestamp, the version code, a cached
 * user-agent string and a certificate keystore. initialize must run first, because every other
 * helper reads the stored context or preferences. The HTTP helper then uses the keystore, if one
 * was loaded, to register the https scheme on a client and wrap that scheme's hostname verifier.
 */
package com.ixbevex.tech;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.ixbevex.mxoffroad.GameApplication;
import com.ixbevex.mxoffroad.R;
import com.ixbevex.tech.opengl.ManifestUtils;

import java.io.InputStream;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;

import unnamed.WildcardHostnameVerifier;
import unnamed.EditorCompat;

public class AndroidUtils {
	
	private static Context context = null;

	private static SharedPreferences preferences = null;

	/**
	 * The context is stored before getPreferences runs, because getPreferences opens nothing while
	 * context is null. The install date is then written under "install_date" only on the first
	 * run.
	 */
	public static void initialize(Context context) {
		AndroidUtils.context = context;
		getPreferences();
		setInstallDateIfMissing("install_date");
	}

	/**
	 * The activity the game shows now.
	 */
	public static Activity getActivity() {
		return GameApplication.getCurrentActivity();
	}

	/**
	 * Opens the file once and reuses it. Returns null while no context has been set, so callers
	 * that run before initialize would fail on the result.
	 */
	public static SharedPreferences getPreferences() {
		if (preferences == null && context != null) {
			preferences = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		}
		
		return preferences;
	}
	
	public static void applyEditor(SharedPreferences.Editor editor) {
		EditorCompat.applyOrCommit(editor);
	}
	
	private static final String PREFS_FILE = "2xl_prefs";
	
	/**
	 * Returns true only when the key was absent and a timestamp was written. Later calls leave the
	 * first value in place and return false. The pattern uses the default locale, which gives text
	 * such as "2024-01-31 13:05:09" for a Gregorian calendar.
	 */
	public static boolean setInstallDateIfMissing(String key) {
		SharedPreferences prefs = getPreferences();
		
		String s = prefs.getString(key, null);
		
		if (s == null) {
			Calendar cal = Calendar.getInstance();
			s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(cal.getTime());
			AndroidUtils.applyEditor(prefs.edit().putString(key, s));
			
			return true;
		}
		
		return false;		
	}

	
	/**
	 * Returns null on any failure, including a missing context, so callers must check the result.
	 */
	private static PackageInfo getPackageInfo() {
		PackageInfo res = null;
		
		try {
			Context c = AndroidUtils.context;
			res = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
		} catch (Exception e) {}
		
		return res;
	}
	
	/**
	 * Yields 0 when the package info could not be read.
	 */
	public static int getVersionCode() {
		PackageInfo info = getPackageInfo();
		int versionCode = 0;
		try {
			if (info != null) {
				versionCode = info.versionCode;
			}
		} catch (Exception e){}
		
		return versionCode;
	}
	
	/**
	 * The string is built once and stored under "user_agent". Later calls return the stored value
	 * even if the version, build or locale has since changed. Its shape is "package/versionName
	 * (Manufacturer Model; Brand; product/board/abi; display time; Android release;
	 * lang-country)".
	 */
	@SuppressWarnings("deprecation")
	public static String GetUserAgent() {
		SharedPreferences prefs = getPreferences();
		
		String res = prefs.getString("user_agent", null);
		
		if (res == null) {
			Context c = AndroidUtils.context;
			StringBuilder s = new StringBuilder();
			try {
				PackageManager pm = c.getPackageManager();
				String pn = c.getPackageName();
				PackageInfo info = pm.getPackageInfo(pn, 0);
				
				s.append(pn).append('/').append(info.versionName).append(' ').append('(');
			} catch (Exception e) {
			}
			// An empty builder means the package lookup threw before anything was appended, so a
			// fixed prefix with the same "name/version (" shape is used instead.
			if (s.length() == 0) {
				s.append("com.ixbevex.unknown/?? (");
			}
			s.append(ManifestUtils.capitalize(Build.MANUFACTURER)).append(' ').append(Build.MODEL).append(';').append(' ');
			s.append(ManifestUtils.capitalize(Build.BRAND)).append(';').append(' ');
			s.append(Build.PRODUCT).append('/').append(Build.BOARD).append('/').append(Build.CPU_ABI).append(';').append(' ');
			s.append(Build.DISPLAY).append(' ').append(Build.TIME).append(';').append(' ');
			s.append("Android ").append(Build.VERSION.RELEASE).append(';').append(' ');
			Locale country = Locale.getDefault();
			s.append(country.getLanguage().toLowerCase(Locale.US)).append('-')
					.append(country.getCountry().toLowerCase(Locale.US)).append(')');
			res = s.toString();
			AndroidUtils.applyEditor(prefs.edit().putString("user_agent", res));
		}
		
		return res;
	}

	/**
	 * Loads the BKS keystore from the raw resource only once. A missing context throws, and any
	 * load failure returns false and leaves keyStore null, so a later call tries again.
	 */
	public static boolean loadKeyStore(String keyPass) {
		if (keyStore == null) {
			
			if (context == null)
				throw new RuntimeException();
			
			try {
				KeyStore ks = KeyStore.getInstance("BKS");
				InputStream in = context.getResources().openRawResource(R.raw.certks);
				try {
					ks.load(in, keyPass.toCharArray());
				} finally {
					in.close();
				}
				// Assigned only after a successful load, so a partly loaded store is never kept.
				keyStore = ks;
			} catch (Exception e) {
				return false;
			}
		}
		
		return true;
	}
	
	private static KeyStore keyStore;
	
	/**
	 * Changes the scheme registry of the client passed in, or of a new DefaultHttpClient when base
	 * is null, and returns that same object.
	 */
	public static HttpClient GetSSLCompatibleHttpClient(HttpClient base) {
		final HttpClient client;
		if (base == null) {
			client = new DefaultHttpClient();
		} else client = base;
		
		SSLSocketFactory sslFactory = null;
		
		// With a loaded keystore, https on port 443 uses a factory built from that store with
		// strict hostname checks. Without one, or if building the factory fails, the client's
		// existing https factory is used.
		if (keyStore != null) {
			try {
				sslFactory = new SSLSocketFactory(keyStore);
				sslFactory.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
			} catch (Exception e) { sslFactory = null; }
		}
		
		SchemeRegistry schemeReg = client.getConnectionManager().getSchemeRegistry();
		
		if (sslFactory != null) {
			schemeReg.register(new Scheme("https", sslFactory, 443));
		} else {
			// This cast requires that the registry already has an https scheme whose factory is an
			// SSLSocketFactory.
			sslFactory = (SSLSocketFactory)schemeReg.getScheme("https").getSocketFactory();
		}
		
		X509HostnameVerifier verifier = sslFactory.getHostnameVerifier();
		// The instanceof check stops repeated calls on the same client from wrapping the verifier
		// again.
		if (!(verifier instanceof WildcardHostnameVerifier)) {
			sslFactory.setHostnameVerifier(new WildcardHostnameVerifier(verifier));
		}
		
		return client;
	}
}
