/*
 * Starts the SDK from its onCreate, with settings whose URLs point at a server on the loopback
 * address and a fixed port.
 */
package com.obrinex.example;

import android.app.Activity;
import android.os.Bundle;

import com.obrinex.Obrinex;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host app's first activity: it starts the SDK with the app's settings, pointed at the
 * stand-in server on this machine.
 */
public class ExampleActivity extends Activity {
    /**
     * Fixed because ExampleRun starts its StubServer on this same port before opening the
     * activity.
     */
    static final int SERVER_PORT = 8089;

    /**
     * Same keys as TestSupport.appJson, with the example's own values.
     */
    static JSONObject appJson() throws JSONException {
        String server = "http://127.0.0.1:" + SERVER_PORT;
        return new JSONObject()
                .put("gdpr_support", "default")
                .put("auth_gdpr", false)
                .put("gdpr_url", server + "/policy")
                .put("bemetrics_url", server + "/metrics")
                .put("platform", "android")
                .put("inner_id", "example-1")
                .put("library", "example-app")
                .put("config", new JSONObject().put("config_group_id", "example-group")
                        .put("config_provider_versions", new JSONObject().put("acs", 1)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Obrinex.init(this, appJson());
        } catch (JSONException e) {
            // onCreate cannot throw a checked exception, so a JSON error is rethrown unchecked and
            // the activity fails to create.
            throw new IllegalStateException(e);
        }
    }
}
