package com.obrinex.rxbase;

import android.app.Activity;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

/**
 * Base of the modules that work on the app's current activity.
 */
public abstract class Wrapper {
    /** The app's current activity: the latest one created or resumed. */
    protected static final BehaviorSubject<Activity> activity = BehaviorSubject.create();

    static {
        Observable.merge(ActivityCallback.onCreated, ActivityCallback.onResumed)
                .subscribe(activity::onNext);
    }
}
