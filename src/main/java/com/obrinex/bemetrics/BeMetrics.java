/*
 * Starts the event recording. The constructor puts the app json, its config and its library into
 * static subjects, and creates a static events storage that the package's other classes read. It
 * then loads the advertising id off the main thread and gives Session a subject that turns true
 * once the base policy is accepted or found not to be required. Finally it ties resumes and pauses
 * to open and hide events, logs an install event on first run and puts a crash logger in front of
 * any earlier crash handler. The static getters read the latest stored values, so they need the
 * constructor to have run.
 */
package com.obrinex.bemetrics;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.obrinex.analytics.AdStatus;
import com.obrinex.gdpr.GDPRManager;
import com.obrinex.gdpr.PolicyListener;
import com.obrinex.rxbase.ActivityCallback;
import com.obrinex.rxbase.Wrapper;
import com.obrinex.utils.Logger;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import org.json.JSONObject;

/**
 * Records the app's analytic events: keeps what Session reads, creates the storage and the
 * session, and logs the app's open, hide, first install and crash events.
 */
public class BeMetrics extends Wrapper {
    static final String TAG = "bemetrics";

    /** Emits once the general event parameters (with the GAID) are in. */
    static final BehaviorSubject<Boolean> eventParamsInit = BehaviorSubject.create();
    static final BehaviorSubject<JSONObject> appJson = BehaviorSubject.create();
    static final BehaviorSubject<JSONObject> appConfig = BehaviorSubject.create();
    static final BehaviorSubject<Integer> numberEvents = BehaviorSubject.createDefault(0);
    static final BehaviorSubject<String> library = BehaviorSubject.createDefault("");
    static EventsStorage eventsStorage;
    private static PackageInfo packageInfo;

    private final Session session;

    /**
     * Needs GDPRManager.init to have run first, as Obrinex.init does, because the policy checks
     * below go through the handler that init creates.
     */
    public BeMetrics(Context context, JSONObject json) {
        try {
            // On a lookup failure packageInfo stays null, and getMarketVersion and getTechVersion
            // then fall back to their defaults.
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e(TAG, e.getMessage());
        }
        library.onNext(json.optString("library"));
        // A missing config becomes an empty object, so the config getters get null from opt
        // instead of calling it on a null value.
        appConfig.onNext(json.optJSONObject("config") != null ? json.optJSONObject("config") : new JSONObject());
        appJson.onNext(json);
        // Static, so OldBlocksSender reaches this same storage; each new BeMetrics replaces it.
        eventsStorage = new EventsStorage(context);

        GeneralEventsParameters parameters = GeneralEventsParameters.getInstance(context);
        // loadGaid blocks, so it runs on the io scheduler. eventParamsInit emits only when the
        // load succeeds; a failure is only logged, and the id keeps its initial value.
        Completable.fromAction(parameters::loadGaid)
                .subscribeOn(Schedulers.io())
                .subscribe(() -> eventParamsInit.onNext(true), e -> Logger.e(TAG, e.getMessage()));

        BehaviorSubject<Boolean> policyAccepted = BehaviorSubject.create();
        GDPRManager gdprManager = new GDPRManager();
        // If the policy is already accepted or not required, the subject is true at once.
        // Otherwise a listener waits for a later acceptance, because the bus replays no earlier
        // events.
        if (gdprManager.isBasePolicyAccepted() || !gdprManager.isBasePolicyRequired()) {
            policyAccepted.onNext(true);
        } else {
            gdprManager.addPolicyListener(new PolicyListener() {
                @Override
                public void onPolicyReady() {
                }

                @Override
                public void onPolicyError(String error) {
                }

                @Override
                public void onPolicyShown() {
                }

                @Override
                public void onPolicyRevoked(String id) {
                }

                @Override
                public void onPolicyAccepted(String id) {
                    // The base screen publishes its type as the id, so accepting there gives
                    // "base". A "register" acceptance does not open recording.
                    if (id.equals("base")) {
                        policyAccepted.onNext(true);
                    }
                }
            });
        }
        session = new Session(context, policyAccepted);
        Session.setAdStatusBS(new AdStatus());

        // onResumed replays its latest activity, so if an activity is already resumed, an open
        // event is logged as soon as this subscribes.
        ActivityCallback.onResumed.subscribe(a -> session.logAppOpenEvent());
        ActivityCallback.onPaused.subscribe(a -> session.logAppHideEvent());
        SharedPreferences preferences = context.getSharedPreferences("obrinex_bemetrics", Context.MODE_PRIVATE);
        // The flag is written before the event is logged, so later starts find it set and the
        // install event is logged only once while these preferences last.
        if (!preferences.getBoolean("installed", false)) {
            preferences.edit().putBoolean("installed", true).apply();
            session.logAppInstallEvent();
        }
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // The crash is logged first and then handed to the handler that was set before, so the
        // usual crash handling still runs.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            session.logAppCrashEvent(thread, throwable);
            if (previous != null) {
                previous.uncaughtException(thread, throwable);
            }
        });
    }

    static Observable<Activity> getActivity() {
        return activity;
    }

    static String getPlatform() {
        return appJson.getValue().optString("platform");
    }

    static String getInnerId() {
        return appJson.getValue().optString("inner_id");
    }

    static Object getConfigGroupId() {
        return appConfig.getValue().opt("config_group_id");
    }

    static Object getAcsConfigData() {
        return appConfig.getValue().opt("config_provider_versions");
    }

    /**
     * The version getters return "" and 0 when the package lookup failed.
     */
    static String getMarketVersion() {
        return packageInfo != null ? packageInfo.versionName : "";
    }

    static long getTechVersion() {
        return packageInfo != null ? packageInfo.versionCode : 0;
    }
}
