/*
 * Declares the user-property calls: the editing calls return a UserPropertiesApi so that they can
 * be chained, while apply, clearUserProperties and the two setUserProperties overloads return
 * nothing and end a chain.
 */
package com.obrinex.analytics;

import org.json.JSONObject;

import java.util.Map;

/**
 * The app's user properties: the calls change them locally, apply() publishes them.
 */
public interface UserPropertiesApi {
    UserPropertiesApi set(String property, Object value);

    void apply();

    UserPropertiesApi setOnce(String property, Object value);

    UserPropertiesApi unset(String property);

    UserPropertiesApi add(String property, int value);

    UserPropertiesApi append(String property, Object value);

    UserPropertiesApi prepend(String property, Object value);

    void clearUserProperties();

    void setUserProperties(JSONObject userProperties);

    void setUserProperties(Map userProperties);
}
