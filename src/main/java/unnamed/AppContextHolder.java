/*
 * Holds one publicly writable static Android Context that any code in the program can read or
 * replace.
 */
package unnamed;

import android.content.Context;

public final class AppContextHolder {
    public static Context context;
}
