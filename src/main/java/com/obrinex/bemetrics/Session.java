/*
 * Collects analytics events from several sources, turns each into a JSON string and stores it
 * under a rotating block id for later upload. Events arrive from topics subscribed through
 * Rx.subscribe or from the logEvent methods and are all pushed into one static replay subject. A
 * zip holds back writing until event parameters, ad status, app json, app config and at least one
 * event exist; after that each event is given properties, enriched with device and app fields, and
 * saved through BeMetrics.eventsStorage under the current requestId. A timer makes a new requestId
 * every 15 seconds and asks an OldBlocksSender to send stored blocks once the policy has been
 * accepted. All subjects are static, so every Session instance shares them.
 */
package com.obrinex.bemetrics;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.obrinex.analytics.AdStatus;
import com.obrinex.rxbase.Rx;
import com.obrinex.utils.Logger;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.exceptions.OnErrorNotImplementedException;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.ReplaySubject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Session {
    /**
     * Built-in event names; every constant passes false for isCustom, which makeEventString reads
     * when an event's name matches one of them.
     */
    public enum Event {
        APP_INSTALL_SYS("app_install_sys", false),
        APP_START_SYS("app_start_sys", false),
        APP_HIDE_SYS("app_hide_sys", false),
        ADS_SHOW_SYS("ads_show_sys", false),
        ADS_CLICK_SYS("ads_click_sys", false),
        ADS_CLOSE_SYS("ads_close_sys", false),
        REWARD_SHOW_SYS("reward_show_sys", false),
        REWARD_CLICK_SYS("reward_click_sys", false),
        REWARD_CLOSE_SYS("reward_close_sys", false),
        REWARD_COMPLETE_SYS("reward_complete_sys", false),
        POLICY_ACCEPT_SYS("policy_accept_sys", false),
        POLICY_REVOKE_SYS("policy_revoke_sys", false),
        APP_CRASH_SYS("app_crash_sys", false);

        private Event(String name, boolean isCustom) {
            this.name = name;
            this.isCustom = isCustom;
        }

        private String name;
        private boolean isCustom;

        public String getName() {
            return name;
        }

        public boolean getIsCustom() {
            return isCustom;
        }
    }

    static final String TAG = "bemetrics-session";

    /**
     * Maps a Java value type to the type label sent with a property: integral types and booleans
     * report "int", characters and strings "string", floats and doubles "float".
     */
    public enum Type {
        BOOLEAN("int"),
        BYTE("int"),
        SHORT("int"),
        INTEGER("int"),
        LONG("int"),
        CHAR("string"),
        STRING("string"),
        FLOAT("float"),
        DOUBLE("float");
        private String type;
        private Type(String type) {
            this.type = type;
        }
        /**
         * Narrows a value to the reported type, for example true becomes 1, 5000000000L is clamped
         * to Integer.MAX_VALUE, and 1.5d becomes 1.5f; BYTE, INTEGER and FLOAT fall to the default
         * branch and return the value unchanged.
         */
        public Object convert(Object obj) {
            switch(this) {
                case BOOLEAN: return ((boolean) obj) ? 1 : 0;
                case SHORT: return (int)(short)obj;
                case LONG: return ((long)obj > Integer.MAX_VALUE) 
                        ? Integer.MAX_VALUE 
                        : ((long)obj < Integer.MIN_VALUE)
                            ? Integer.MIN_VALUE
                            : (int)(long)obj;
                case CHAR: return obj.toString();
                case STRING: return obj.toString();
                case DOUBLE: return (float)(double)obj;
                default: return obj;
            }
        }
    }

    /**
     * Milliseconds between block id rotations, so a new block starts every 15 seconds.
     */
    static final long DEFAULT_INTERVAL_BETWEEN_REQUESTS = 15000;

    static final String FIELD_EVENT_NAME = "Event";
    static final String BEMETRICS = "bemetrics";
    CompositeDisposable sessionDisposable = new CompositeDisposable();
    private Context context;
    private static GeneralEventsParameters generalEventsParameters;


    /**
     * Carries each new sender built by sendEvent; the constructor's pipeline consumes them to
     * upload stored blocks.
     */
    private static BehaviorSubject<OldBlocksSender> oldBlocksSender = BehaviorSubject.create();

    /**
     * Starts with an empty string that the saving pipeline skips, so only real event strings get
     * stored.
     */
    private static BehaviorSubject<String> eventsWriter = BehaviorSubject.createDefault("");


    /**
     * Every event flows through this subject; ReplaySubject.create treats 100 only as an initial
     * capacity hint, so it replays all events received so far to each new subscriber.
     */
    private static ReplaySubject<Pair<String, Map<String, Object>>> logEventBehavior = ReplaySubject.create(100);

    /**
     * Session id in system seconds, set at construction and set again when the first event passes
     * the zip gate.
     */
    private static BehaviorSubject<Long> sid = BehaviorSubject.createDefault(0L);

    private static BehaviorSubject<Boolean> disableAd = BehaviorSubject.createDefault(false);

    private static BehaviorSubject<Boolean> policyAccepted = BehaviorSubject.createDefault(false);

    /**
     * Current block id; events are saved under it and it changes on each timer tick.
     */
    private static BehaviorSubject<String> requestId = BehaviorSubject.create();

    private static BehaviorSubject<String> adStatusValue = BehaviorSubject.create();

    /**
     * Wires every pipeline and keeps the subscriptions in sessionDisposable; because the subjects
     * are static, a second Session adds a further set of subscribers to the same subjects.
     */
    public Session(Context context, BehaviorSubject<Boolean> bsAccepted) {
        this.context = context;
        generalEventsParameters = GeneralEventsParameters.getInstance(this.context);

        sid.onNext(generalEventsParameters.getSystemTimeInSeconds());


        Log.d(TAG, "new session " + sid.getValue());

        // Only true values are forwarded, so policyAccepted is never set back to false from here.
        sessionDisposable.add(bsAccepted
                .filter(b -> b)
                .subscribe(b -> {
                    policyAccepted.onNext(b);
                }));


        // Each event topic is merged with the missed_event topic filtered to the same id, and
        // every map is converted by makeMap into a name and properties pair.
        sessionDisposable.add(Observable.mergeArray(
                Rx.subscribe("analytic_system_event"),
                                        Rx.subscribe("missed_event").filter(data -> data.get("id").equals("analytic_system_event")),
                                        Rx.subscribe("analytic_log_event"),
                                        Rx.subscribe("missed_event").filter(data -> data.get("id").equals("analytic_log_event")),
                                        Rx.subscribe("analytic_tech_event"),
                                        Rx.subscribe("missed_event").filter(data -> data.get("id").equals("analytic_tech_event"))
                                        )

                .filter(map -> !map.get("event_name").equals(Session.Event.APP_START_SYS.getName()))
                .filter(map -> !map.get("event_name").equals(Session.Event.APP_INSTALL_SYS.getName()))
                .filter(map -> !map.get("event_name").equals(Session.Event.APP_HIDE_SYS.getName()))
                .map(map -> makeMap(map))
                .subscribe(s -> Session.logEventBehavior.onNext(s)
                        , throwable -> {throw new OnErrorNotImplementedException(throwable);}));

        sessionDisposable.add(Observable.merge(
                Rx.subscribe("analytic_log_timed_event"),
                Rx.subscribe("missed_event").filter(data -> data.get("id").equals("analytic_log_timed_event")))
                .map(map -> makeMap(map))
                .subscribe(pairEventData -> Session.logEventBehavior.onNext(pairEventData)
                        , throwable -> {throw new OnErrorNotImplementedException(throwable);})
        );


        // Custom events are taken only when their "analytic" entry equals "bemetrics", on both the
        // direct and the missed_event topic.
        sessionDisposable.add(Observable.merge(
                Rx.subscribe("analytic_ad_event"),
                Rx.subscribe("missed_event").filter(data -> data.get("id").equals("analytic_ad_event")),
                Rx.subscribe("analytic_custom_event").filter(data -> data.get("analytic").equals(BEMETRICS)),
                Rx.subscribe("missed_event").filter(data-> data.get("id").equals("analytic_custom_event")).filter(data -> data.get("analytic").equals(BEMETRICS))
                )
                .map(map -> makeMap(map))
                .subscribe(pairEventData -> Session.logEventBehavior.onNext(pairEventData)
                        , throwable -> {throw new OnErrorNotImplementedException(throwable);}));

        sessionDisposable.add(Observable.merge(
                Rx.subscribe("analytic_error_event"),
                Rx.subscribe("missed_event").filter(data -> data.get("id").equals("analytic_error_event"))
        )
                .map(map -> makeMap(map))
                .subscribe(pairEventData -> Session.logEventBehavior.onNext(pairEventData)
                        , throwable -> {throw new OnErrorNotImplementedException(throwable);}));


        // startWith(0L) produces a block id at once, then one every 15 seconds; each id is
        // published to requestId before sendEvent runs, so the sender is built with the new id.
        sessionDisposable.add(
                Observable.interval(DEFAULT_INTERVAL_BETWEEN_REQUESTS, TimeUnit.MILLISECONDS)
                        .startWith(0L)
                        .doOnNext(value -> Logger.v(TAG,"generateBlockId " + value + " " + Thread.currentThread().getName()))
                        .flatMap(o -> Session.generateBlockId())
                        .doOnNext(requestId -> Session.requestId.onNext(requestId))
                        .doOnNext(value -> Session.sendEvent())
                        .doOnError(ex -> Logger.e(TAG, ex.getMessage()))
                        .subscribe(value -> Logger.d(TAG, "start send oldBlock"), Throwable::printStackTrace));


        // Events are only written once parameters, ad status, app json and config are all available
        sessionDisposable.add(Observable.zip(
                                    BeMetrics.eventParamsInit
                                    , Session.adStatusValue
                                    , Session.logEventBehavior
                                    , BeMetrics.appJson
                                    , BeMetrics.appConfig
                                    , (aBoolean, s, map, map2, map3) -> map)

                .take(1)
                .doOnNext(iValue -> Session.sid.onNext(generalEventsParameters.getSystemTimeInSeconds()))
                .switchMap(o -> logEventBehavior)
                        .doOnNext(map -> Logger.d("logevent", map.first))

                .map(Session::makeEventProperties)
                .map(Session::makeEventString)

                        .subscribe(value -> Session.eventsWriter.onNext(value)
                        , throwable -> {throw new OnErrorNotImplementedException(throwable);}));


        // withLatestFrom drops senders emitted before the first accepted policy, and a sender is
        // used only when the storage holds at least one block id, which it receives as the list to
        // send.
        sessionDisposable.add(oldBlocksSender
                        .withLatestFrom(policyAccepted.filter(b -> b).take(1), (sender, b) -> sender)
                        .filter(sender -> !BeMetrics.eventsStorage.readBlocksIds().isEmpty())
                        .doOnNext(sender -> sender.send(BeMetrics.eventsStorage.readBlocksIds()))
                        .doOnNext(event -> Logger.d(TAG,"try send old blocks. current: " + (requestId.hasValue() ? requestId.getValue() : null)))
                        .subscribe()
        );



        // Each event string is saved under the current requestId, so events written between two
        // timer ticks share one block id.
        sessionDisposable.add(eventsWriter
                .skip(1)
                .flatMap(request -> requestId
                        .take(1)
                        .doOnNext(rId -> BeMetrics.eventsStorage.save(rId, request))
                        .map(rId -> request)
                )
                .subscribe(request -> Logger.d(TAG, request)));
    }




    /**
     * Produces one random UUID string per subscription.
     */
    private static Observable<String> generateBlockId() {
        return Observable.just(UUID.randomUUID())
                         .map(UUID::toString);
    }


    /**
     * Pairs the first available activity with the current requestId and publishes a new
     * OldBlocksSender; because the timer sets requestId before calling this, requestId.take(1)
     * emits right away.
     */
    static void sendEvent() {

        BeMetrics.getActivity()
                .take(1)
                .flatMap(activity -> requestId
                        .take(1)
                        .doOnNext(rId -> Session.oldBlocksSender.onNext(new OldBlocksSender(activity, rId)))
                ).subscribe(answer -> Logger.d(TAG, "oldBlocksSender handl"), throwable -> Logger.e(TAG, throwable.getMessage()));

    }

    /**
     * Copies the "map" entry into a fresh HashMap so later changes to the caller's map do not
     * reach the queued event; a missing map gives an empty property map.
     */
    private static Pair<String, Map<String, Object>> makeMap(Map<String, Object> data) {
        String eventName = (String)data.get("event_name");
        HashMap<String, Object> mp = (HashMap<String, Object>)data.get("map");
        Map<String, Object> map = new HashMap<>();
        if (mp != null) {
            map.putAll(mp);
        }
        return Pair.create(eventName, map);
    }
    /**
     * Turns each property entry into a JSON object with name, type and value, all values written
     * as strings; a null property map gives an empty array.
     */
    private static Pair<String, JSONArray> makeEventProperties(Pair<String, Map<String, Object>> data) {
        JSONArray properties = new JSONArray();
        if (data.first.equals("analytic_error_event")) {
            properties = new JSONArray();
        }
        if (data.second != null) {
            for (Map.Entry<String, Object> e : data.second.entrySet()) {
                JSONObject property = new JSONObject();
                try {
                    property.put("name", e.getKey());
                    String value = "";
                    String type = "string";
                    // Booleans become "1" or "0"; any other value is converted by string
                    // concatenation, so a null value becomes "null".
                    value += (e.getValue() instanceof Boolean) ? (((boolean)e.getValue()) ? 1 : 0) : e.getValue();
                    try {
                      // The simple class name of the value selects the reported type
                      String[] path = e.getValue().getClass().toString().split("\\.");
                      // For an Integer the class string "class java.lang.Integer" splits to
                      // "Integer", upper-cases to INTEGER and reports "int"; for a Character the
                      // name CHARACTER is not a constant, valueOf throws and the type stays
                      // "string".
                      type = Type.valueOf(path[path.length - 1].toUpperCase()).type;
                    } catch (Exception ex) {
                        Logger.d(TAG,ex.getMessage());
                    }

                    property.put("type", type);
                    property.put("value", value);
                    properties.put(property);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    Logger.d(TAG,e1.getStackTrace().toString());
                }
            }
        }
        return Pair.create(data.first, properties);
    }


    /**
     * Builds the final event JSON from the name, properties, session id and device and app fields,
     * and returns it as a string.
     */
    private static String makeEventString(Pair<String, JSONArray> data) {

        // The counter is raised before the object is built, so sequence_number holds the
        // incremented value, starting at previous value plus one.
        BeMetrics.numberEvents.onNext(BeMetrics.numberEvents.getValue() + 1);
        JSONObject event = new JSONObject();
        boolean custom = true;
        try {
            // A name such as "ads_show_sys" maps to ADS_SHOW_SYS and gives custom false; a name
            // that matches no constant throws, is swallowed, and leaves custom true.
            Event e = Event.valueOf(data.first.toUpperCase());
            custom = e.getIsCustom();
        } catch (Exception e) {}
        Logger.d(TAG, "\n MAKE EVENT STRING");
        try {
            event.put("session_id", sid.getValue());
            event.put("event_name", data.first);
            event.put("event_properties", data.second);
            event.put("timestamp", generalEventsParameters.getSystemTimeInSeconds());
            event.put("sequence_number", BeMetrics.numberEvents.getValue());
            event.put("device_manufacturer", generalEventsParameters.getManufacture());
            event.put("device_model", generalEventsParameters.getModel());
            event.put("os_name", generalEventsParameters.getOS());
            event.put("platform", BeMetrics.getPlatform());
            event.put("config_group_id", BeMetrics.getConfigGroupId());
            event.put("os_version", generalEventsParameters.getOSVersion());
            event.put("country", generalEventsParameters.getCountry());
            event.put("language", generalEventsParameters.getLocale());
            event.put("timezone_offset", generalEventsParameters.getTimezoneOffset());
            event.put("connection_type", generalEventsParameters.getConnectionType());
            event.put("timezone", generalEventsParameters.getTimezoneId());
            event.put("carrier_name", generalEventsParameters.getCarrierName());
            event.put("device_id", generalEventsParameters.getDeviceId());
            event.put("device_name", generalEventsParameters.getDeviceName());
            event.put("device_idfv",generalEventsParameters.getAndroidId());
            event.put("device_idfa",generalEventsParameters.getGaidId());
            event.put("screen_height", generalEventsParameters.getScreenHeight());
            event.put("screen_width", generalEventsParameters.getScreenWidth());
            event.put("bundle_id", generalEventsParameters.getBundle());
            event.put("inner_id", BeMetrics.getInnerId());
            event.put("version_name" , BeMetrics.getMarketVersion());
            event.put("technical_version", BeMetrics.getTechVersion());
            event.put("library", BeMetrics.library.getValue().toString());
            event.put("disable_ad", disableAd.getValue());
            event.put("ad_status", adStatusValue.getValue());
            event.put("config_provider_versions", BeMetrics.getAcsConfigData());
            event.put("custom", custom);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return event.toString();

    }


    /**
     * Each ad status string first updates disableAd and then adStatusValue, so an event built
     * afterwards sees both values in step; the first status also satisfies the zip gate.
     */
    public static void setAdStatusBS(AdStatus adStatus) {
        adStatus.getAdStatus()
        .doOnNext(Session::sendDisableAd)
        .subscribe(Session.adStatusValue::onNext);
    }

    /**
     * disable_ad is true only for the exact status "nothing"; any other string sets it false.
     */
    private static void sendDisableAd(String value) {
        if (value.equals("nothing")) {
            Session.disableAd.onNext(true);
        } else {
            Session.disableAd.onNext(false);
        }
    }
    public Context getContext() {
        return context;
    }

    public Long getSid() {
        return sid.getValue();
    }

    public void logEvent(String eventName) {
        logEvent(eventName, null);
    }

    /**
     * Properties may be null; makeEventProperties then emits an empty array.
     */
    public void logEvent(String eventName, Map<String, Object> eventProperties) {
        Session.logEventBehavior.onNext(Pair.create(eventName, eventProperties));
    }

    /**
     * Logged as an ordinary event with no properties.
     */
    public void logTimedEvent(String eventName) {
        logEvent(eventName, null);
    }


    public void logAppInstallEvent() {
        Session.logEventBehavior.onNext(Pair.create(Event.APP_INSTALL_SYS.getName(), null));
    }

    public void logAppOpenEvent() {
        Session.logEventBehavior.onNext(Pair.create(Event.APP_START_SYS.getName(), null));
    }

    public void logAppHideEvent() {
        Session.logEventBehavior.onNext(Pair.create(Event.APP_HIDE_SYS.getName(), null));
    }

    /**
     * Records the thread description followed by the formatted exception chain as a single
     * "stacktrace" property.
     */
    public void logAppCrashEvent(Thread t, Throwable e) {
        String s = t.toString() + "\n" + getStackTrace(e, new StringBuilder(), "", null);
        Map<String, Object> map = new HashMap<>();
        map.put("stacktrace", s);
        Session.logEventBehavior.onNext(Pair.create(Event.APP_CRASH_SYS.getName(), map));

    }

    /**
     * Lives on the instance, so a cause already printed in an earlier call on this Session is
     * skipped later.
     */
    private List<Throwable> causeList = new ArrayList<>();
    /**
     * Formats like Throwable.printStackTrace: the exception line, its frames, then each cause
     * prefixed "Caused by:", with frames shared with the enclosing trace collapsed.
     */
    private String getStackTrace(Throwable e, StringBuilder sb, String prefix, StackTraceElement[] previousStack) {
        sb.append(e.toString()).append("\n");
        StackTraceElement[] currentStack = e.getStackTrace();
        if (currentStack != null) {
            // Only a cause has a previous stack; the outermost exception prints every frame.
            int duplicates = (previousStack == null) ? 0 : countDuplicates(currentStack, previousStack);
            for (int i = 0; i < currentStack.length - duplicates; i++) {
                sb.append(prefix).append("\tat ").append(currentStack[i].toString()).append("\n");
            }
            if (duplicates > 0) {
                sb.append(prefix).append("\t... ").append(duplicates).append(" more\n");
            }
        }
            Throwable cause = e.getCause();
            if (cause != null) {
                // Stopping on a cause equal to the exception or already listed keeps a cyclic
                // cause chain from recursing forever.
                if (cause != e && !causeList.contains(cause)) {
                    causeList.add(cause);
                    sb.append(prefix).append("Caused by: ");
                    sb.append(getStackTrace(cause, new StringBuilder(), prefix, currentStack));
                }
            }

        return sb.toString();
    }

    // Counts the frames shared at the bottom of both stacks
    private static int countDuplicates(StackTraceElement[] currentStack, StackTraceElement[] previousStack) {
        // For current [a, b, x, y] and previous [c, x, y] the walk from the end matches y and x,
        // stops at b against c and returns 2, so two frames print and "... 2 more" follows.
        int currentIndex = currentStack.length;
        int previousIndex = previousStack.length;
        int count = 0;
        while (--currentIndex >= 0 && --previousIndex >= 0) {
            StackTraceElement currentFrame = currentStack[currentIndex];
            StackTraceElement previousFrame = previousStack[previousIndex];
            if (previousFrame.equals(currentFrame)) {
                count ++;
            } else {
                break;
            }
        }
        return count;
    }
}
