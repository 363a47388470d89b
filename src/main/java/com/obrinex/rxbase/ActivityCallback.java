/*
 * Follows the app's activities and passes each create, resume, pause and destroy on to a static
 * subject. Create and resume use BehaviorSubjects, so a late subscriber gets the latest activity
 * at once. Pause and destroy use PublishSubjects, so a subscriber sees only those that come after
 * it subscribed.
 */
package com.obrinex.rxbase;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

/**
 * Follows the app's activities: the latest created and resumed ones are kept, pauses and
 * destructions are passed on as they come.
 */
public final class ActivityCallback implements Application.ActivityLifecycleCallbacks {
    /**
     * Obrinex.init feeds its own activity here by hand, because that activity was created before
     * registration.
     */
    public static final BehaviorSubject<Activity> onCreated = BehaviorSubject.create();
    public static final BehaviorSubject<Activity> onResumed = BehaviorSubject.create();
    /**
     * BeMetrics logs a hide event for each pause it receives.
     */
    public static final PublishSubject<Activity> onPaused = PublishSubject.create();
    public static final PublishSubject<Activity> onDestroyed = PublishSubject.create();

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        onCreated.onNext(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        onResumed.onNext(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        onPaused.onNext(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        onDestroyed.onNext(activity);
    }
}
