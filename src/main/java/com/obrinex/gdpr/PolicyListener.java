package com.obrinex.gdpr;

/**
 * Hears the policy events; ids are the policy types, "base" or "register".
 */
public interface PolicyListener {
    void onPolicyReady();

    void onPolicyError(String error);

    void onPolicyShown();

    void onPolicyRevoked(String id);

    void onPolicyAccepted(String id);
}
