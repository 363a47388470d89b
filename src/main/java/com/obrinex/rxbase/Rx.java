package com.obrinex.rxbase;

import com.obrinex.utils.Logger;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.util.HashMap;
import java.util.Map;

/**
 * The event bus the modules talk over. Each event has a name and a payload; nothing is buffered,
 * so a subscriber sees only what is published after it subscribed.
 */
public final class Rx {
    private static final Subject<Object[]> bus = PublishSubject.<Object[]>create().toSerialized();

    private Rx() {}

    /**
     * Publishes an event. A single param is the payload itself; otherwise the params are key/value
     * pairs that make a map (no params: an empty map).
     */
    public static void publish(String name, String tag, Object... params) {
        Object payload;
        if (params.length == 1) {
            payload = params[0];
        } else {
            Map<String, Object> map = new HashMap<>();
            for (int i = 0; i + 1 < params.length; i += 2) {
                map.put(String.valueOf(params[i]), params[i + 1]);
            }
            payload = map;
        }
        Logger.v(tag, "publish " + name);
        bus.onNext(new Object[]{name, payload});
    }

    /** Events of that name whose payload is a map. */
    @SuppressWarnings("unchecked")
    public static Observable<Map<String, Object>> subscribe(String name) {
        return subscribe(name, Map.class).map(map -> (Map<String, Object>) map);
    }

    /** Payloads of the events of that name that are of the given type. */
    public static <T> Observable<T> subscribe(String name, Class<T> type) {
        return bus.filter(event -> name.equals(event[0]) && type.isInstance(event[1]))
                .map(event -> type.cast(event[1]));
    }

    public static Observable<Map<String, Object>> subscribeOnComputation(String name) {
        return subscribe(name).subscribeOn(Schedulers.computation());
    }
}
