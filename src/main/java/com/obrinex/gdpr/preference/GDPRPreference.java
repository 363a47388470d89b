/*
 * Stores the consent state in its own "obrinex_gdpr" preferences file: two acceptance flags and
 * the three policy urls. Reads fall back to false or "" when nothing is stored, and writes go
 * through apply.
 */
package com.obrinex.gdpr.preference;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The consent state in the app's SharedPreferences.
 */
public class GDPRPreference implements GDPRPreferenceApi {
    /**
     * These keys are private to this file, so other code reaches the values only through these
     * methods.
     */
    private static final String BASE_ACCEPTED = "base_policy_accepted";
    private static final String REGISTER_ACCEPTED = "register_policy_accepted";
    private static final String PRIVACY_URL = "privacy_url";
    private static final String EULA_URL = "eula_url";
    private static final String TOS_URL = "tos_url";

    private final SharedPreferences preferences;

    public GDPRPreference(Context context) {
        preferences = context.getSharedPreferences("obrinex_gdpr", Context.MODE_PRIVATE);
    }

    @Override
    public void setBasePolicyAcceptStatus() {
        // This class only ever sets acceptance to true; it has no method that clears it.
        preferences.edit().putBoolean(BASE_ACCEPTED, true).apply();
    }

    @Override
    public boolean getBasePolicyAcceptStatus() {
        return preferences.getBoolean(BASE_ACCEPTED, false);
    }

    @Override
    public void setRegisterPolicyAcceptStatus() {
        preferences.edit().putBoolean(REGISTER_ACCEPTED, true).apply();
    }

    @Override
    public boolean getRegisterPolicyAcceptStatus() {
        return preferences.getBoolean(REGISTER_ACCEPTED, false);
    }

    @Override
    public void savePrivacyUrl(String url) {
        // apply writes to disk in the background, but later reads in this process see the new
        // value at once.
        preferences.edit().putString(PRIVACY_URL, url).apply();
    }

    @Override
    public String getPrivacyUrl() {
        return preferences.getString(PRIVACY_URL, "");
    }

    @Override
    public void saveEulaUrl(String url) {
        preferences.edit().putString(EULA_URL, url).apply();
    }

    @Override
    public String getEulaUrl() {
        return preferences.getString(EULA_URL, "");
    }

    @Override
    public void saveTosUrl(String url) {
        preferences.edit().putString(TOS_URL, url).apply();
    }

    @Override
    public String getTosUrl() {
        return preferences.getString(TOS_URL, "");
    }
}
