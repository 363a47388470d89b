/*
 * STAND-IN for the app store's update service entry point (not served by any reachable registry).
 */
package com.huawei.hms.jos;

import android.app.Activity;

public final class JosApps {
    private JosApps() {}

    public static AppUpdateClient getAppUpdateClient(Activity activity) {
        return new AppUpdateClient();
    }
}
