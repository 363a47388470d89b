/*
 * Declares what the app can do with the privacy-policy consent: show the base and register
 * policies, read their texts and urls, check readiness, requirement and acceptance, and accept
 * either policy.
 */
package com.obrinex.gdpr;

/**
 * What the app can ask of the privacy-policy consent.
 */
public interface Facade {
    void showPolicyContent();

    void showRegisterPolicyContent();

    String getRegisterText();

    String getPrivacyUrl();

    String getEulaUrl();

    String getTosUrl();

    boolean isPolicyReady();

    boolean isRegisterPolicyAccepted();

    boolean isBasePolicyAccepted();

    boolean isBasePolicyRequired();

    boolean isRegisterPolicyRequired();

    void acceptBasePolicy();

    void acceptRegisterPolicy();

    String getBaseText();
}
