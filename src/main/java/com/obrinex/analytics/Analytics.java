package com.obrinex.analytics;

public final class Analytics {
    private static final UserPropertiesApi userProperties = new UserProperties();

    private Analytics() {}

    /** The app's one set of user properties. */
    public static UserPropertiesApi getUserProperties() {
        return userProperties;
    }
}
