/*
 * Keeps the device id and secret from registration in app-private shared preferences, so a later
 * start can log in instead of registering again. Every instance reads and writes the same named
 * file, so separate instances see the same values.
 */
package signaling.storage;

import android.content.Context;
import android.content.SharedPreferences;

public class DevicePrefs {
    private static final String PREFS_NAME = "comma_device";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_DEVICE_SECRET = "device_secret";

    private final SharedPreferences prefs;

    private DevicePrefs(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static DevicePrefs getInstance(Context context) {
        // A new wrapper on each call; no instance is cached.
        return new DevicePrefs(context);
    }

    public boolean isRegistered() {
        // Both values must be stored; either one missing counts as unregistered.
        return getDeviceId() != null && getDeviceSecret() != null;
    }

    public String getDeviceId() {
        return prefs.getString(KEY_DEVICE_ID, null);
    }

    public void setDeviceId(String deviceId) {
        // apply updates the in-memory values at once and writes to disk in the background.
        prefs.edit().putString(KEY_DEVICE_ID, deviceId).apply();
    }

    public String getDeviceSecret() {
        return prefs.getString(KEY_DEVICE_SECRET, null);
    }

    public void setDeviceSecret(String deviceSecret) {
        prefs.edit().putString(KEY_DEVICE_SECRET, deviceSecret).apply();
    }

    /**
     * Removes every key in the file, the id and the secret alike.
     */
    public void clear() {
        prefs.edit().clear().apply();
    }
}
