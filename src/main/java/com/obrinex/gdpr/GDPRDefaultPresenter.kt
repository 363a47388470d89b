/*
 * Decides when the default GDPR consent screen is ready to show. Params come from three merged
 * sources: the params subject, a re-emission when a non-GDPR activity becomes current, and a
 * success-after-error signal. Each value waits for the register activity to be inactive. The
 * stream completes once the base status turns true, and passes values only when showOnStart is
 * set, the base status is false and defaultPrivacyShown is true.
 */
package com.obrinex.gdpr

import android.app.Activity
import com.obrinex.gdpr.activity.GDPRBaseActivity
import com.obrinex.gdpr.activity.GDPRRegisterActivity
import com.obrinex.gdpr.request.GDPRParams
import com.obrinex.rxbase.Rx
import io.reactivex.Observable
import io.reactivex.functions.BiFunction
import io.reactivex.subjects.BehaviorSubject

object GDPRDefaultPresenter {
    fun showDefault(
        gdprParams: BehaviorSubject<GDPRParams>,
        activityBH: BehaviorSubject<Activity>,
        isRegisterActive: BehaviorSubject<Boolean>,
        defaultPrivacyShown: Boolean
    ): Observable<GDPRParams> {
        // The first combined value is skipped, so this branch emits only for activity or params
        // changes after both subjects hold a value.
        val activeActivityWhenParams: Observable<GDPRParams> =
            Observable.combineLatest(gdprParams, activityBH
                // ignore the GDPR activities themselves
                .filter { it.localClassName != GDPRBaseActivity::class.java.canonicalName }
                .filter {
                    it.localClassName != GDPRRegisterActivity::class.java.canonicalName
                }, BiFunction { params: GDPRParams, _: Activity ->
                    // only the params are passed on
                    params
                })
            .skip(1)
        // switchMap drops a value still waiting when newer params arrive, and take(1) lets each
        // value through once.
        return Observable.merge<GDPRParams>(
                gdprParams,
                activeActivityWhenParams,
                GDPRHandler.gdprParamsSuccessAfterError
                )
                // wait until the register activity is no longer active
                .switchMap { params ->
                    isRegisterActive
                        .filter { active: Boolean -> !active }
                        .map { params }
                        .take(1)
                }
                // stop once the base status is granted
                .takeUntil(GDPRHandler.gdprBaseStatus!!.filter { allow: Boolean? -> allow!! })
                // showOnStart Rule
                .filter { it.showOnStart }
                // only while the base status is not granted
                .filter { !GDPRHandler.gdprBaseStatus!!.value!! }
                .filter { defaultPrivacyShown }
                .doOnNext { Rx.publish("default_ready", GDPRHandler.TAG, true) }
    }

}
