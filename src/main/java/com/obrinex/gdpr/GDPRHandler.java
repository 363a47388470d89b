/*
 * Coordinates consent for two privacy policies, a base one and a registration one, by wiring
 * RxJava subjects and named Rx events into one state machine. init subscribes the pipelines in a
 * fixed order: stored acceptance flags and URLs are loaded into the static subjects first. The
 * first parameter set that arrives, normally or after the GDPR_ERROR_RESPONSE event, then marks
 * the policies ready, is saved and is announced as policy_ready. "policy_accepted" events update
 * and persist the acceptance flags, while the two show events either re-announce an existing
 * acceptance or hand the parameters to the Presenter as a Bundle. Most state is static and shared
 * by every instance; the Facade methods read it or publish the matching events.
 */
package com.obrinex.gdpr;

import android.app.Activity;
import android.os.Bundle;

import com.obrinex.gdpr.activity.GDPRRegisterActivity;
import com.obrinex.gdpr.preference.GDPRPreferenceApi;
import com.obrinex.gdpr.request.GDPRParams;
import com.obrinex.gdpr.request.GDPRRequest;
import com.obrinex.gdpr.support.SupportParameters;
import com.obrinex.rxbase.ActivityCallback;
import com.obrinex.rxbase.Rx;
import com.obrinex.utils.Logger;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * GDPRHandler - GDPR manager
 */
public final class GDPRHandler implements Facade {

    private final GDPRPreferenceApi gdprPreferenceStorage;
    private final SupportParameters parameters;
    private final Presenter presenter;
    private final GDPRRequest gdprRequest;

    /**
     * Turns true once, when handleReady handles the first parameter set; isPolicyReady and the
     * show pipelines read it, and gdprBase drops acceptances seen while it is false.
     */
    private static final BehaviorSubject<Boolean> gdprReady = BehaviorSubject.createDefault(false);
    //Статус регистрационного текста
    static BehaviorSubject<String> registerText = BehaviorSubject.createDefault("");
    /**
     * Event name that switches handleReady to the fallback path, which stores the next parameter
     * set in gdprParamsSuccessAfterError.
     */
    public static final String GDPR_ERROR_RESPONSE = "gdpr_error_response";
    static final String TAG = "eco-gdpr-manager-static";
    /**
     * Holds the latest created or resumed activity; distinctUntilChanged keeps a resume of the
     * activity just created from emitting it twice.
     */
    private static final BehaviorSubject<Activity> activityBH = BehaviorSubject.create();
    /**
     * True between the onCreated and onDestroyed callbacks of GDPRRegisterActivity; it is passed
     * to the default presenter.
     */
    private static final BehaviorSubject<Boolean> isRegisterActive = BehaviorSubject.createDefault(false);
    //Боевой запрос параметров политик
    static BehaviorSubject<GDPRParams> gdprParams = BehaviorSubject.create();
    //Запрос c дефолтными параметрами
    static BehaviorSubject<GDPRParams> gdprParamsSuccessAfterError = BehaviorSubject.create();
    //Получение статуса принятия базовой политики из стора
    static BehaviorSubject<Boolean> gdprBaseStatus  = BehaviorSubject.create();
    //Получение статуса принятия регистрационной политики из стора
    static BehaviorSubject<Boolean> gdprRegisterStatus = BehaviorSubject.create();
    //authGdpr - нужно ли показывать регистрационную политику
    static BehaviorSubject<Boolean> authGdpr = BehaviorSubject.create();
    //Иниализация - все прочитанно
    static BehaviorSubject<Boolean> policyReadyStatus = BehaviorSubject.createDefault(false);

    static {
        // Subscribed once at class load, so activity tracking starts before any instance exists
        // and is never disposed.
        Observable.merge(ActivityCallback.onCreated, ActivityCallback.onResumed)
                .distinctUntilChanged()
                .subscribe(activity -> activityBH.onNext(activity));

        Observable.merge(
                ActivityCallback.onCreated
                        .filter(activity -> activity.getLocalClassName().equals(GDPRRegisterActivity.class.getCanonicalName()))
                        .map(activity -> true),

                ActivityCallback.onDestroyed
                        .filter(activity -> activity.getLocalClassName().equals(GDPRRegisterActivity.class.getCanonicalName()))
                        .map(activity -> false))
                .distinctUntilChanged()
                .subscribe(aBoolean -> isRegisterActive.onNext(aBoolean));
    }

    /**
     * Only stores collaborators; nothing is subscribed until init is called.
     */
    GDPRHandler(GDPRPreferenceApi gdprPreferenceStorage, SupportParameters parameters, Presenter presenter, GDPRRequest gdprRequest) {
        this.gdprPreferenceStorage = gdprPreferenceStorage;
        this.parameters = parameters;
        this.presenter = presenter;
        this.gdprRequest = gdprRequest;
    }

    /**
     * Order matters: setAuth fills authGdpr before gdprRegisterRequest zips on it. showDefault
     * loads the stored flags into gdprBaseStatus and gdprRegisterStatus before the take(1)
     * subscriptions and the getValue calls in the show pipelines read them. Called earlier,
     * take(1) would wait for a later value and the subjects would still be empty.
     */
    void init() {
        setAuth(); //Парсинг аторизаций
        showDefault(); // показать дефолтный тект политики, либо локальный текст политики(не актуальные данные)
        handleReady();
        gdprBase();
        gdprBaseRequest();
        gdprBaseAccepted();
        gdprBaseShow();

        gdprRegister();
        gdprRegisterRequest();
        gdprRegisterAccepted();
        gdprRegisterShow();
    }

    private void setAuth() {
        authGdpr.onNext(parameters.isAuthGdpr());
    }

    /**
     * Two one-shot races decide where parameters land. The normal path copies the first
     * arrivalOfParameters value into gdprParams unless the fallback already emitted. The fallback
     * path, started by a GDPR_ERROR_RESPONSE event, copies the next arrival into
     * gdprParamsSuccessAfterError unless gdprParams already emitted.
     */
    void handleReady() {
        GDPRRequest.arrivalOfParameters
                .observeOn(Schedulers.io())
                .doOnNext(params -> gdprParams.onNext(params))
                .takeUntil(gdprParamsSuccessAfterError)
                .take(1)
                .subscribe();

        Rx.subscribeOnComputation(GDPR_ERROR_RESPONSE)
                .flatMap(o -> GDPRRequest.arrivalOfParameters)
                .observeOn(Schedulers.io())
                .doOnNext(params -> gdprParamsSuccessAfterError.onNext(params))
                .takeUntil(gdprParams)
                .take(1)
                .subscribe();

        // Whichever subject emits first is handled exactly once: readiness flags, register text,
        // saved URLs, the policy_ready event and, when showOnStart is false, an automatic base
        // acceptance notice. The error handler swallows failures, so a throwing step simply ends
        // this pipeline.
        Observable.merge(gdprParamsSuccessAfterError, gdprParams)
                .take(1)
                .observeOn(Schedulers.io())
                .doOnNext(params -> gdprReady.onNext(true))
                .doOnNext(params -> policyReadyStatus.onNext(true))//Нужно передать статус "все проинициализировано всем подписчикам"
                .doOnNext(params -> registerText.onNext(params.getRegisterText()))
                .doOnNext(params -> saveGdprParams(params))//Сохранить параметры на диск
                .doOnNext(params -> sendReadyStatusToEvent(params))//Сигнал о готовности "policy_ready"
                .doOnNext(params -> {
                    if (!params.getShowOnStart()) {
                        Rx.publish("non_eu_policy_accepted", TAG, "base");//Если showOnStart = false, базовая политика считается принятой
                    }
                })
                .subscribe(params -> {
                           },
                        throwable -> {
                        });
    }


    // обработка базовой политики
    void gdprBase() {
        // withLatestFrom drops acceptance events that arrive before gdprReady turns true rather
        // than queuing them, and take(1) handles only the first one that passes. The flatMap then
        // waits on gdprParams, so parameters delivered only through gdprParamsSuccessAfterError
        // never reach the status update here.
        Rx.subscribe("policy_accepted", String.class)
                .filter(policy -> policy.equals("base"))
                .withLatestFrom(gdprReady.filter(isReady -> isReady), (basePolicyAccepted, isReady) -> basePolicyAccepted)
                .take(1)
                .flatMap(basePolicyAccepted -> gdprParams)
                .doOnNext(params -> gdprBaseStatus.onNext(true))
                .doOnNext(params -> saveAcceptedStatusBasePrivacy(params.getShowOnStart()))
                .subscribe(aBoolean -> {
                           },
                        throwable -> {
                        });
    }

    /**
     * Re-announces a stored base acceptance as a policy_accepted event; only the first status
     * value, the one loaded from preferences, is checked.
     */
    void gdprBaseAccepted() {
        gdprBaseStatus.take(1)
                .filter(basePolicyStatus -> basePolicyStatus)
                .doOnNext(aBoolean -> Rx.publish("policy_accepted", TAG, "base"))
                .subscribe(aBoolean -> {},
                        throwable -> {
                        });
    }

    /**
     * Requests parameters only when the first status value is false; with a stored acceptance this
     * method makes no request.
     */
    void gdprBaseRequest() {
        gdprBaseStatus.take(1)
                .filter(basePolicyStatus -> !basePolicyStatus)
                .doOnNext(aBoolean -> gdprRequest.request())
                .subscribe(aBoolean -> {
                           },
                        throwable -> {
                        });
    }

    void gdprBaseShow() {
        // The first block runs for every event, even before readiness: an accepted base policy is
        // re-announced, and known params with showOnStart false produce non_eu_policy_accepted.
        // The content path then applies its gates. withLatestFrom drops events until gdprParams
        // holds a value, readiness and non-acceptance are checked, and content is shown only when
        // showOnStart is true.
        Rx.subscribe("show_policy_content")
                .doOnNext(event -> {
                    boolean regular = false;
                    if (gdprParams.hasValue()) {
                        regular = !gdprParams.getValue().getShowOnStart();
                    }
                    if (gdprBaseStatus.getValue().equals(true)) {
                        Rx.publish("policy_accepted", TAG, "base");
                    } else if (regular) {
                        Rx.publish("non_eu_policy_accepted", TAG, "base");
                    }
                })

                .withLatestFrom(gdprParams, (o, gdprParams) -> o)
                .filter(event -> gdprReady.getValue())
                .doOnError(throwable -> Rx.publish("policy_error", TAG, "base"))
                .filter(event -> !gdprBaseStatus.getValue())
                .flatMap(event -> gdprParams)
                .filter(params -> params.getShowOnStart())
                .doOnNext(params -> showPrivacyContent("base", params))
                .subscribe(params -> {
                           },
                        throwable -> Logger.e(TAG, "show base policy content error")
                );
    }

    //обработка регистрационной политики
    void gdprRegister() {
        // Unlike gdprBase there is no readiness gate: the first register acceptance is stored at
        // once and always persisted, whatever showOnStart says.
        Rx.subscribe("policy_accepted", String.class)
                .filter(policy -> policy.equals("register"))
                .take(1)
                .doOnNext(policyAccepted -> gdprRegisterStatus.onNext(true))
                .doOnNext(policyAccepted -> gdprPreferenceStorage.setRegisterPolicyAcceptStatus())
                .subscribe(
                        policyAccepted -> {
                        },
                        throwable -> {
                        });
    }

    private void gdprRegisterAccepted() {
        gdprRegisterStatus.take(1)
                .filter(registerStatus -> registerStatus)
                .doOnNext(aBoolean -> Rx.publish("policy_accepted", TAG, "register"))
                .subscribe(aBoolean -> {
                           },
                        throwable -> {
                        });
    }

    private void gdprRegisterRequest() {
        // zipWith pairs the first status with the first true auth value, so nothing happens when
        // registration consent is disabled. Example: stored false with auth true makes one
        // request, while stored true or auth false makes none.
        gdprRegisterStatus.take(1)
                .zipWith(authGdpr.filter(auth -> auth), (registerPolicyStatus, auth) -> registerPolicyStatus)
                .doOnNext(registerStatus -> Logger.d(TAG, "registerStatus = " + registerStatus + "\t auth = " + authGdpr.getValue()))
                .filter(registerStatus -> !registerStatus)
                .doOnNext(registerStatus -> gdprRequest.request())
                .subscribe(
                        registerStatus -> {
                        },
                        throwable -> {Logger.e(TAG, "request to policy error");}
                );
    }

    void gdprRegisterShow() {
        // The re-announce step runs even when auth is off; the content path then needs readiness,
        // enabled auth and no stored acceptance, and uses the current gdprParams value.
        Rx.subscribe("show_register_policy_content")
                .doOnNext(event -> {
                    if (gdprRegisterStatus.getValue().equals(true)) {
                        Rx.publish("policy_accepted", TAG, "register");
                    }
                })

                .filter(event -> gdprReady.getValue())
                .doOnError(throwable -> Rx.publish("policy_error", TAG, "register"))
                .filter(event -> authGdpr.getValue())
                .filter(event -> !gdprRegisterStatus.getValue())
                .flatMap(event -> gdprParams)
                .doOnNext(params -> showPrivacyContent("register", params))
                .subscribe(params -> {
                           },
                        throwable -> Logger.e(TAG, "show register policy content error")
                );
    }

    /**
     * A JSONException is only logged; the event is still published, without the show_on_start key
     * in that case.
     */
    private void sendReadyStatusToEvent(GDPRParams params) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("show_on_start", params.getShowOnStart());
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.e(TAG, "Ошибка при отправке POLICY_READY" + e.getMessage());
        }
        Rx.publish("policy_ready", TAG, jsonObject);
    }

    /**
     * Persisted only when showOnStart is true, so an acceptance implied by showOnStart false is
     * never written and isBasePolicyAccepted keeps returning the stored false.
     */
    private void saveAcceptedStatusBasePrivacy(boolean showOnStart) {
        if (showOnStart) {
            gdprPreferenceStorage.setBasePolicyAcceptStatus();
        }
    }

    /**
     * Each URL is published for live listeners and also written to preferences, so the getters and
     * the next loadFromPreference return it.
     */
    private void saveGdprParams(GDPRParams data) {
        Rx.publish("privacy_url", TAG, data.getPrivacyUrl());
        Rx.publish("eula_url", TAG, data.getEulaUrl());
        Rx.publish("tos_url", TAG, data.getTosUrl());
        gdprPreferenceStorage.savePrivacyUrl(data.getPrivacyUrl());
        gdprPreferenceStorage.saveEulaUrl(data.getEulaUrl());
        gdprPreferenceStorage.saveTosUrl(data.getTosUrl());
    }

    void showDefault() {
        // The default presenter combines gdprParams, the current activity and the
        // register-activity flag; each parameter set it emits is shown as base content.
        GDPRDefaultPresenter.INSTANCE
                .showDefault(gdprParams, activityBH, isRegisterActive, isDefaultPrivacyShown())
                .doOnNext(params -> showPrivacyContent("base", params))
                .subscribeOn(Schedulers.computation())
                .subscribe(params -> Logger.d(TAG,"show default privacy content"));
        // Runs after the presenter subscription; init relies on this call for the stored flags
        // before the later pipelines subscribe.
        loadFromPreference();
    }

    private boolean isDefaultPrivacyShown() {
        // Only the gdprSupport value "default" enables the default presentation passed to
        // showDefault.
        return "default".equals(parameters.getGdprSupport());
    }

    private void loadFromPreference() {
        // Seeds both status subjects from storage; until new parameters arrive, the URLs published
        // below are the last saved ones.
        gdprBaseStatus.onNext(gdprPreferenceStorage.getBasePolicyAcceptStatus());
        gdprRegisterStatus.onNext(gdprPreferenceStorage.getRegisterPolicyAcceptStatus());
        Rx.publish("privacy_url", TAG, gdprPreferenceStorage.getPrivacyUrl());
        Rx.publish("eula_url", TAG, gdprPreferenceStorage.getEulaUrl());
        Rx.publish("tos_url", TAG, gdprPreferenceStorage.getTosUrl());
    }

    void showPrivacyContent(String type, GDPRParams params) {
        // These Bundle keys are the contract with the Presenter; type is "base" or "register" in
        // this class.
        Bundle data = new Bundle();
        data.putString("privacy_url", params.getPrivacyUrl());
        data.putString("start_text", params.getStartText());
        data.putString("key_link", params.getKeyLink());
        data.putString("title", params.getTitle());
        data.putString("type", type);
        data.putString("agree_button", params.getAgreeButton());
        data.putString("disagree_button", params.getDisagreeButton());
        data.putString("ok_button", params.getOkButton());
        data.putString("back_button", params.getBackButton());
        data.putString("button_mode", params.getButtonMode());
        presenter.showPrivacyContent(data);
    }


    //Работа с фасадом
    @Override
    public void showPolicyContent() {
        // Only "custom" support lets a caller trigger base content; in other modes the call does
        // nothing.
        if (parameters.getGdprSupport().equals("custom")) {
            Rx.publish("show_policy_content", TAG);
        }
    }

    @Override
    public void showRegisterPolicyContent() {
        // Register content can only be requested when registration consent is enabled in the
        // parameters.
        if (parameters.isAuthGdpr()) {
            Rx.publish("show_register_policy_content", TAG);
        }
    }

    @Override
    public String getRegisterText() {
        // Returns an empty string until the first parameter set is handled.
        return registerText.getValue();
    }

    @Override
    public String getPrivacyUrl() {
        return gdprPreferenceStorage.getPrivacyUrl();
    }

    @Override
    public String getEulaUrl() {
        return gdprPreferenceStorage.getEulaUrl();
    }

    @Override
    public String getTosUrl() {
        return gdprPreferenceStorage.getTosUrl();
    }

    @Override
    public boolean isPolicyReady() {
        // False until handleReady handles the first parameter set.
        return gdprReady.getValue();
    }

    @Override
    public boolean isRegisterPolicyAccepted() {
       return gdprPreferenceStorage.getRegisterPolicyAcceptStatus();
    }

    @Override
    public boolean isBasePolicyAccepted() {
        return gdprPreferenceStorage.getBasePolicyAcceptStatus();
    }

    @Override
    public boolean isBasePolicyRequired() {
        // Before parameters arrive, showOnStart is assumed true. Example: nothing stored and no
        // params gives true; params with showOnStart false give false regardless of storage.
        final boolean regular = gdprParams.hasValue() ? gdprParams.getValue().getShowOnStart() : true;
        return !gdprPreferenceStorage.getBasePolicyAcceptStatus() && regular;
    }

    @Override
    public boolean isRegisterPolicyRequired() {
        return !gdprPreferenceStorage.getRegisterPolicyAcceptStatus() && parameters.isAuthGdpr();
    }

    @Override
    public void acceptBasePolicy() {
        // Base acceptance is published only in custom mode, while acceptRegisterPolicy below
        // publishes unconditionally; in both cases gdprBase or gdprRegister does the storing.
        if (parameters.getGdprSupport().equals("custom")) {
            Rx.publish("policy_accepted", TAG, "base");
        }
    }

    @Override
    public void acceptRegisterPolicy() {
            Rx.publish("policy_accepted", TAG, "register");
    }

    @Override
    public String getBaseText() {
        // Returns an empty string until gdprParams has a value; fallback parameters do not fill
        // it.
        return gdprParams.hasValue() ? gdprParams.getValue().getStartText() : "";
    }

}
