/*
 * Gathers the device and app fields of an event. A single instance, made on the first getInstance
 * call, holds the application context, a device id kept in the bemetrics preferences, and the
 * advertising id. BeMetrics runs the id loader on the io scheduler. The other getters read the
 * system, locale, network and display settings anew on each call.
 */
package com.obrinex.bemetrics;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * The device and app fields that each event carries.
 */
class GeneralEventsParameters {
    /**
     * Made by the first getInstance call; any context passed later is ignored.
     */
    private static GeneralEventsParameters instance;

    private final Context context;
    private final String deviceId;
    /**
     * Written on the io thread and read by event builders, so it is volatile. It keeps its initial
     * value until loadGaid succeeds.
     */
    private volatile String gaidId = "";

    private GeneralEventsParameters(Context context) {
        // Keeps the application context, so the singleton holds no activity alive.
        this.context = context.getApplicationContext();
        SharedPreferences preferences = this.context.getSharedPreferences("obrinex_bemetrics", Context.MODE_PRIVATE);
        // The id is a random UUID made once and then kept. apply updates the in-memory preferences
        // at once, so the read just below already sees it.
        if (!preferences.contains("device_id")) {
            preferences.edit().putString("device_id", UUID.randomUUID().toString()).apply();
        }
        deviceId = preferences.getString("device_id", "");
    }

    static synchronized GeneralEventsParameters getInstance(Context context) {
        if (instance == null) {
            instance = new GeneralEventsParameters(context);
        }
        return instance;
    }

    /** Fetches the advertising id; blocks, so it is called off the main thread. */
    void loadGaid() throws Exception {
        // Throws if the advertising id service fails; BeMetrics catches that and logs it.
        gaidId = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
    }

    long getSystemTimeInSeconds() {
        // Integer division truncates; for example, 1700000000999 ms gives 1700000000 s.
        return System.currentTimeMillis() / 1000;
    }

    String getManufacture() {
        return Build.MANUFACTURER;
    }

    String getModel() {
        return Build.MODEL;
    }

    String getOS() {
        return "android";
    }

    String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    String getCountry() {
        return Locale.getDefault().getCountry();
    }

    String getLocale() {
        return Locale.getDefault().getLanguage();
    }

    /** The offset from UTC now, in seconds. */
    int getTimezoneOffset() {
        // The offset includes daylight saving at the current moment; UTC+3 gives 10800000 ms /
        // 1000 = 10800.
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
    }

    String getTimezoneId() {
        return TimeZone.getDefault().getID();
    }

    String getConnectionType() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
        // No connectivity service, no active network, or a network that is not connected all give
        // "none".
        if (network == null || !network.isConnected()) {
            return "none";
        }
        switch (network.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return "wifi";
            case ConnectivityManager.TYPE_MOBILE:
                return "mobile";
            default:
                return "other";
        }
    }

    String getCarrierName() {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Gives "" when no telephony service is available.
        return manager != null ? manager.getNetworkOperatorName() : "";
    }

    String getDeviceId() {
        return deviceId;
    }

    String getDeviceName() {
        String name = Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME);
        // Falls back to the model when the system holds no device name.
        return name != null ? name : Build.MODEL;
    }

    String getAndroidId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    String getGaidId() {
        return gaidId;
    }

    int getScreenHeight() {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    int getScreenWidth() {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    String getBundle() {
        return context.getPackageName();
    }
}
