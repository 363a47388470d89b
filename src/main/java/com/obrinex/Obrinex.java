package com.obrinex;

import android.app.Activity;

import com.obrinex.appgalleryupdatehandler.AppGalleryUpdateManager;
import com.obrinex.bemetrics.BeMetrics;
import com.obrinex.gdpr.GDPRManager;
import com.obrinex.rxbase.ActivityCallback;

import org.json.JSONObject;

/**
 * The SDK's start.
 */
public final class Obrinex {
    private Obrinex() {}

    /**
     * Called by the app from its first activity's onCreate, with the app's settings: follows the
     * app's activities, then starts the privacy-policy consent, the event recording and the
     * update check.
     */
    public static void init(Activity activity, JSONObject appJson) {
        ActivityCallback callback = new ActivityCallback();
        activity.getApplication().registerActivityLifecycleCallbacks(callback);
        // The calling activity was created before the callback was registered.
        callback.onActivityCreated(activity, null);
        GDPRManager.init(activity, appJson);
        new BeMetrics(activity, appJson);
        new AppGalleryUpdateManager();
    }
}
