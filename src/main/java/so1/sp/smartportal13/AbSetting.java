package so1.sp.smartportal13;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;

/**
 * The app's settings, kept in one SharedPreferences file.
 */
public class AbSetting {
    static final String PREF_NAME = "smartportal13";

    static SharedPreferences pref(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static void putString(Context context, String key, String value) {
        pref(context).edit().putString(key, value).apply();
    }

    // An absent key gives "".
    public static String getString(Context context, String key) {
        return pref(context).getString(key, "");
    }

    public static void putInt(Context context, String key, int value) {
        pref(context).edit().putInt(key, value).apply();
    }

    // An absent key gives 0.
    public static int getInt(Context context, String key) {
        return pref(context).getInt(key, 0);
    }

    public static void putLong(Context context, String key, long value) {
        pref(context).edit().putLong(key, value).apply();
    }

    public static long getLong(Context context, String key, long def) {
        return pref(context).getLong(key, def);
    }

    // The site id of the logged-in user.
    public static void setId(Context context, String id) {
        putString(context, "id", id);
    }

    /**
     * The device's own number (line 1). "" when the device has none or the phone state permission
     * is not granted.
     */
    public static String getPhoneNumber(Context context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) return "";
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String number = (tm == null) ? null : tm.getLine1Number();
            return (number == null) ? "" : number;
        } catch (SecurityException e) {
            return "";
        }
    }
}
