/*
 * Fetches the policy parameters for the device's country. request runs the GET on the io scheduler
 * and checks for a 2xx status. The body is read as a UTF-8 JSON object. Each request emits exactly
 * one GDPRParams on arrivalOfParameters: the server's parameters, or defaults built from the
 * stored urls when any step fails. A failure also publishes an error event on the bus.
 */
package com.obrinex.gdpr.request;

import android.net.Uri;

import com.obrinex.gdpr.GDPRHandler;
import com.obrinex.gdpr.preference.GDPRPreferenceApi;
import com.obrinex.rxbase.Rx;
import com.obrinex.utils.Logger;

import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the policy server for the policy parameters, for the device's country.
 */
public class GDPRRequest {
    static final String TAG = "eco-gdpr-request";
    /** The parameters of each answered request; default parameters after a failed one. */
    public static final PublishSubject<GDPRParams> arrivalOfParameters = PublishSubject.create();

    private final String url;
    private final GDPRPreferenceApi preference;

    public GDPRRequest(String url, GDPRPreferenceApi preference) {
        this.url = url;
        this.preference = preference;
    }

    /** Sends the request off the main thread. */
    public void request() {
        // Subscribers to arrivalOfParameters must be in place before this runs, because a
        // PublishSubject replays nothing.
        Schedulers.io().scheduleDirect(() -> {
            GDPRParams params;
            try {
                params = new GDPRParams(new JSONObject(get()));
            } catch (Exception e) {
                Logger.e(TAG, "policy request failed: " + e);
                // Two params become a map payload, so subscribers get {"error": message}.
                Rx.publish(GDPRHandler.GDPR_ERROR_RESPONSE, TAG, "error", String.valueOf(e));
                params = defaultParams();
            }
            // Emitted on the io thread, on success and on failure alike.
            arrivalOfParameters.onNext(params);
        });
    }

    private String get() throws Exception {
        // The device's country is added as a query parameter; a German locale, for example, adds
        // country=DE.
        String address = Uri.parse(url).buildUpon()
                .appendQueryParameter("country", Locale.getDefault().getCountry()).build().toString();
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            int code = connection.getResponseCode();
            // A status outside 200 to 299 is thrown, so it takes the same fallback path as a
            // network failure.
            if (code / 100 != 2) {
                throw new IllegalStateException("policy server answered " + code);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                return out.toString(StandardCharsets.UTF_8.name());
            }
        } finally {
            connection.disconnect();
        }
    }

    /** Shown on start, with the stored urls and no texts. */
    private GDPRParams defaultParams() {
        // The urls come from the preferences and are "" if none were ever saved.
        JSONObject json = new JSONObject();
        try {
            json.put("show_on_start", true)
                    .put("privacy_url", preference.getPrivacyUrl())
                    .put("eula_url", preference.getEulaUrl())
                    .put("tos_url", preference.getTosUrl());
        } catch (JSONException e) {
            Logger.e(TAG, e.getMessage());
        }
        return new GDPRParams(json);
    }
}
