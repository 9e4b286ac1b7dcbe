/** Stand-in for the host app's preference helper: one preferences file, values typed by the default. */
package ctrip.foundation.sp;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferenceUtil {
    private static final String FILE = "ctrip_shared_prefs";

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static void put(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static void put(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static void put(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    // Doubles are kept as their long bits.
    public static void put(Context context, String key, double value) {
        prefs(context).edit().putLong(key, Double.doubleToRawLongBits(value)).apply();
    }

    // Answers in the default's type: Integer, Long, Double, else String.
    public static Object get(Context context, String key, Object defaultValue) {
        SharedPreferences sp = prefs(context);
        if (!sp.contains(key)) {
            return defaultValue;
        }
        if (defaultValue instanceof Integer) {
            return sp.getInt(key, 0);
        }
        if (defaultValue instanceof Long) {
            return sp.getLong(key, 0L);
        }
        if (defaultValue instanceof Double) {
            return Double.longBitsToDouble(sp.getLong(key, 0L));
        }
        return sp.getString(key, null);
    }
}
