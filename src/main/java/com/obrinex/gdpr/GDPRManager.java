/*
 * Lets the app and the SDK reach the privacy-policy consent. init builds one static GDPRHandler
 * from the stored consent, the app json's support settings, a Presenter and a policy request, and
 * then starts it. Every Facade method of any GDPRManager instance forwards to that handler.
 * addPolicyListener turns the bus's policy events into PolicyListener calls.
 */
package com.obrinex.gdpr;

import android.content.Context;

import com.obrinex.gdpr.preference.GDPRPreference;
import com.obrinex.gdpr.preference.GDPRPreferenceApi;
import com.obrinex.gdpr.request.GDPRRequest;
import com.obrinex.gdpr.support.SupportParameters;
import com.obrinex.rxbase.Rx;

import io.reactivex.Observable;

import org.json.JSONObject;

/**
 * The app's way to the privacy-policy consent: answers through the one GDPRHandler that init made.
 */
public class GDPRManager implements Facade {
    /**
     * Static and shared by all instances. It is null until init runs, so any Facade call made
     * before init throws a NullPointerException.
     */
    private static GDPRHandler handler;

    /** Builds the consent parts from the app json (gdpr_support, auth_gdpr, gdpr_url) and starts them. */
    public static void init(Context context, JSONObject appJson) {
        // The preferences and the Presenter get the application context, so they outlive the
        // calling activity without holding it.
        Context app = context.getApplicationContext();
        GDPRPreferenceApi preference = new GDPRPreference(app);
        handler = new GDPRHandler(preference, new SupportParameters(appJson), new Presenter(app),
                new GDPRRequest(appJson.optString("gdpr_url"), preference));
        handler.init();
    }

    /**
     * The listener hears only events published after this call, because the bus keeps none.
     */
    public void addPolicyListener(PolicyListener listener) {
        Rx.subscribe("policy_ready", Object.class).subscribe(o -> listener.onPolicyReady());
        Rx.subscribe("policy_error", String.class).subscribe(listener::onPolicyError);
        Rx.subscribe("policy_shown", Object.class).subscribe(o -> listener.onPolicyShown());
        Rx.subscribe("policy_revoked", String.class).subscribe(listener::onPolicyRevoked);
        // Both kinds of acceptance reach onPolicyAccepted, and only String payloads pass the type
        // filter.
        Observable.merge(Rx.subscribe("policy_accepted", String.class),
                Rx.subscribe("non_eu_policy_accepted", String.class))
                .subscribe(listener::onPolicyAccepted);
    }

    @Override
    public void showPolicyContent() {
        handler.showPolicyContent();
    }

    @Override
    public void showRegisterPolicyContent() {
        handler.showRegisterPolicyContent();
    }

    @Override
    public String getRegisterText() {
        return handler.getRegisterText();
    }

    @Override
    public String getPrivacyUrl() {
        return handler.getPrivacyUrl();
    }

    @Override
    public String getEulaUrl() {
        return handler.getEulaUrl();
    }

    @Override
    public String getTosUrl() {
        return handler.getTosUrl();
    }

    @Override
    public boolean isPolicyReady() {
        return handler.isPolicyReady();
    }

    @Override
    public boolean isRegisterPolicyAccepted() {
        return handler.isRegisterPolicyAccepted();
    }

    @Override
    public boolean isBasePolicyAccepted() {
        return handler.isBasePolicyAccepted();
    }

    @Override
    public boolean isBasePolicyRequired() {
        return handler.isBasePolicyRequired();
    }

    @Override
    public boolean isRegisterPolicyRequired() {
        return handler.isRegisterPolicyRequired();
    }

    @Override
    public void acceptBasePolicy() {
        handler.acceptBasePolicy();
    }

    @Override
    public void acceptRegisterPolicy() {
        handler.acceptRegisterPolicy();
    }

    @Override
    public String getBaseText() {
        return handler.getBaseText();
    }
}
