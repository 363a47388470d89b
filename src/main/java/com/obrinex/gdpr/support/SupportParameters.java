package com.obrinex.gdpr.support;

import org.json.JSONObject;

/**
 * How the app supports the policies: gdpr_support ("default" or "custom") and auth_gdpr.
 */
public class SupportParameters {
    private final JSONObject appJson;

    public SupportParameters(JSONObject appJson) {
        this.appJson = appJson;
    }

    public String getGdprSupport() {
        return appJson.optString("gdpr_support");
    }

    public boolean isAuthGdpr() {
        return appJson.optBoolean("auth_gdpr");
    }
}
