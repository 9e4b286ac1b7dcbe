/** Stand-in for the host app's string helper: emptiness check. */
package ctrip.foundation.util;

public class StringUtil {
    public static boolean emptyOrNull(String s) {
        return s == null || s.length() == 0;
    }
}
