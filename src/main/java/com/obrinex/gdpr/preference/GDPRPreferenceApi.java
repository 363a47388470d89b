/*
 * Declares the stored consent state: the set calls take no value and only mark a policy accepted,
 * while the url calls save and read text.
 */
package com.obrinex.gdpr.preference;

/**
 * The stored consent state: acceptances and the policy urls.
 */
public interface GDPRPreferenceApi {
    void setBasePolicyAcceptStatus();

    boolean getBasePolicyAcceptStatus();

    void setRegisterPolicyAcceptStatus();

    boolean getRegisterPolicyAcceptStatus();

    void savePrivacyUrl(String url);

    String getPrivacyUrl();

    void saveEulaUrl(String url);

    String getEulaUrl();

    void saveTosUrl(String url);

    String getTosUrl();
}
