package com.obrinex.analytics;

import com.obrinex.rxbase.Rx;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

/**
 * The ad status published on the bus as "ad_status"; "nothing" until one is published.
 */
public class AdStatus {
    private static final BehaviorSubject<String> adStatus = BehaviorSubject.createDefault("nothing");

    static {
        Rx.subscribe("ad_status", String.class).subscribe(adStatus::onNext);
    }

    public Observable<String> getAdStatus() {
        return adStatus;
    }
}
