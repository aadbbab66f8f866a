/*
 * Derives a process-wide UUID for the device from an identifier kept in shared preferences. The
 * constructor fills the static uuid once under a class lock; readDeviceId reuses the stored value
 * or tries ANDROID_ID, the telephony device id and Build.SERIAL in turn, pads short results, falls
 * back to random bits, and saves the value with its source label. deriveUuid XORs the bytes with a
 * repeating key and hashes them into a name-based UUID, which getUuid returns.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.ixbevex.tech.AndroidUtils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.UUID;

public class DeviceId {
  /**
   * Shared by all instances; stays null until the first constructor call finishes.
   */
  private static UUID uuid;

  /**
   * Text used to pad short identifiers; each appended pair is the two hex digits of one byte.
   */
  private static final String hexSeed = new StringBuilder(16 * 2)
    .append("0123456789ABCDEF".charAt((0xb0 & 0xf0) >> 4)).append("0123456789ABCDEF".charAt(0xb0 & 0x0f))
    .append("0123456789ABCDEF".charAt((0x9b & 0xf0) >> 4)).append("0123456789ABCDEF".charAt(0x9b & 0x0f))
    .append("0123456789ABCDEF".charAt((0x9b & 0xf0) >> 4)).append("0123456789ABCDEF".charAt(0x9b & 0x0f))
    .append("0123456789ABCDEF".charAt((0x6b & 0xf0) >> 4)).append("0123456789ABCDEF".charAt(0x6b & 0x0f))
    .append("0123456789ABCDEF".charAt((0x66 & 0xf0) >> 4)).append("0123456789ABCDEF".charAt(0x66 & 0x0f))
    .append("0123456789ABCDEF".charAt((0xb5 & 0xf0) >> 4)).append("0123456789ABCDEF".charAt(0xb5 & 0x0f))
    .append("0123456789ABCDEF".charAt((0x47 & 0xf0) >> 4)).append("0123456789ABCDEF".charAt(0x47 & 0x0f))
    .append("0123456789ABCDEF".charAt((0x42 & 0xf0) >> 4)).append("0123456789ABCDEF".charAt(0x42 & 0x0f))
    .append("0123456789ABCDEF".charAt((0x9b & 0xf0) >> 4)).append("0123456789ABCDEF".charAt(0x9b & 0x0f))
    .append("0123456789ABCDEF".charAt((0x72 & 0xf0) >> 4)).append("0123456789ABCDEF".charAt(0x72 & 0x0f))
    .append("0123456789ABCDEF".charAt((0xee & 0xf0) >> 4)).append("0123456789ABCDEF".charAt(0xee & 0x0f))
    .append("0123456789ABCDEF".charAt((0x57 & 0xf0) >> 4)).append("0123456789ABCDEF".charAt(0x57 & 0x0f))
    .append("0123456789ABCDEF".charAt((0xd2 & 0xf0) >> 4)).append("0123456789ABCDEF".charAt(0xd2 & 0x0f))
    .append("0123456789ABCDEF".charAt((0xb1 & 0xf0) >> 4)).append("0123456789ABCDEF".charAt(0xb1 & 0x0f))
    .append("0123456789ABCDEF".charAt((0xaf & 0xf0) >> 4)).append("0123456789ABCDEF".charAt(0xaf & 0x0f))
    .append("0123456789ABCDEF".charAt((0xea & 0xf0) >> 4)).append("0123456789ABCDEF".charAt(0xea & 0x0f))
    .toString();

  // placeholder key
  private static final byte[] xorKey = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

  private Context context;

  public DeviceId(Context context) {
    // Double-checked locking: the outer test skips the lock once uuid is set, the inner one stops
    // two racing threads from deriving twice.
    if (uuid == null) {
      synchronized (DeviceId.class) {
        if (uuid == null) {
          this.context = context;

          String deviceId;

          deviceId = readDeviceId();

          try {
            uuid = deriveUuid(deviceId.getBytes("utf8"));
          }
          catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported
            throw new RuntimeException(e);
          }
        }
      }
    }
  }

  /**
   * Key bytes are applied cyclically, so byte n is XORed with key byte n mod key length;
   * nameUUIDFromBytes then hashes the result, so one identifier maps to one UUID.
   */
  private static UUID deriveUuid(byte[] bytes) {
    byte[] deviceIdBytes = new byte[bytes.length];
    int keyLength = xorKey.length;
    int i = 0;
    for (int n = 0, length = bytes.length; n < length; n++) {
      deviceIdBytes[i] = (byte) (bytes[n] ^ xorKey[i++ % keyLength]);
    }
    return UUID.nameUUIDFromBytes(deviceIdBytes);
  }

  public static UUID getUuid() {
    return uuid;
  }

  private String readDeviceId() {
    SharedPreferences sharedPreferences = AndroidUtils.getPreferences();

    String deviceId = sharedPreferences.getString("device_hwid", null);
    String sourceOfDid = sharedPreferences.getString("device_hwid_method", null);

    // Both preferences must be present to reuse the stored value; if either is missing the
    // identifier is rebuilt and both are rewritten.
    if (deviceId == null || sourceOfDid == null) {
      deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
      final String trashAndroidId = "9774d56d682e549c";

      // ANDROID_ID is rejected when null, equal to one fixed known value, or shorter than 15
      // characters.
      boolean notSafe = deviceId == null || (trashAndroidId.equals(deviceId)) || deviceId.length() < 15;
      if (notSafe) {
        sourceOfDid = "ID";
        try {
          TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
          if (telephonyManager != null) {
            deviceId = telephonyManager.getDeviceId();
            sourceOfDid = "MEID";
          }
          else {
            deviceId = null;
          }
        }
        catch (Exception ignored) {
          deviceId = null;
        }

        boolean ok = deviceId != null;
        // Build.SERIAL is read by reflection and only on SDK 9 or later; a failed read leaves
        // deviceId null for the random fallback.
        if (!ok && Integer.parseInt(Build.VERSION.SDK) >= 9) {
          try {
            Field field = Build.class.getField("SERIAL");
            try {
              deviceId = (String) field.get(null);
              sourceOfDid = "SERIAL";
            }
            catch (Exception ignored) {
              deviceId = null;
            }
          }
          catch (NoSuchFieldException e) {
            // Build.SERIAL not available
          }
        }
      }
      else {
        sourceOfDid = "ID";
      }

      // Short values are padded from the start of hexSeed: a 12-character id gets the first 4 seed
      // characters and its source gains "+PADDING".
      if (deviceId != null && deviceId.length() < 16) {
        int n = 16 - deviceId.length();
        deviceId = deviceId + hexSeed.substring(0, n);
        sourceOfDid += "+PADDING";
        assert hexSeed.length() >= 16;
        assert hexSeed.regionMatches(0, hexSeed, 0, n);
      }

      if (deviceId == null) {
        // no device identifier available, fall back to a random one
        SecureRandom sr = new SecureRandom();
        // Hex of 64 random bits, which is shorter than 16 characters when leading bits are zero;
        // this value is not padded.
        deviceId = new BigInteger(64, sr).toString(16);
        sourceOfDid = "RANDOM";
      }

      SharedPreferences.Editor editor = sharedPreferences.edit();
      editor.putString("device_hwid", deviceId);
      editor.putString("device_hwid_method", sourceOfDid);
      // Saving both keys lets later runs reuse the same identifier instead of repeating the
      // lookup.
      AndroidUtils.applyEditor(editor);
    }

    return deviceId;
  }
}
