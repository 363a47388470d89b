/*
 * Collects user properties in one map through chainable edits, then apply sends the whole map
 * through Rx.publish under "analytic_user_properties" with the "map" key. Every mutator edits the
 * shared userProperties field in place and returns this, so calls can be chained before apply;
 * apply does not clear the map, so a later apply resends earlier values too.
 */
package com.obrinex.analytics;

import com.obrinex.rxbase.Rx;
import com.obrinex.utils.DictionaryUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class UserProperties implements UserPropertiesApi {
    /**
     * Either setUserProperties overload replaces this field; the Map overload stores the caller's
     * map itself, so later edits write into that map.
     */
    Map<String, Object> userProperties = new HashMap<>();

    public UserProperties() {}

    @Override
    public UserPropertiesApi set(String property, Object value) {
        userProperties.put(property, value);
        return this;
    }

    @Override
    public void apply() {
        publish("analytic_user_properties", "map", this.userProperties);
    }

    @Override
    public UserPropertiesApi setOnce(String property, Object value) {
        // Keeps the first value: a key already present, even one mapped to null, is left
        // unchanged.
        if (!userProperties.containsKey(property)) {
            userProperties.put(property, value);
        }
        return this;
    }

    @Override
    public UserPropertiesApi unset(String property) {
        userProperties.remove(property);
        return this;
    }

    @Override
    public UserPropertiesApi add(String property, int value) {
        // Missing keys, non-numeric values and other Number types such as Byte are left untouched.
        // Each listed type adds in its own width except Short, where shortValue() + int promotes
        // to int, so Short 5 plus 3 is stored as Integer 8.
        if (userProperties.get(property) instanceof Number) {
            Number source = (Number) userProperties.get(property);
            if (source instanceof Integer) {
                userProperties.put(property, (source.intValue() + value));
            }
            if (source instanceof Long) {
                userProperties.put(property, (source.longValue() + value));
            }
            if (source instanceof Float) {
                userProperties.put(property, (source.floatValue() + value));
            }
            if (source instanceof Double) {
                userProperties.put(property, (source.doubleValue() + value));
            }
            if (source instanceof Short) {
                userProperties.put(property, (source.shortValue() + value));
            }
        }

        return this;
    }

    @Override
    public UserPropertiesApi append(String property, Object value) {
        // A missing key gets an empty list first, so the list branch below adds the value to it.
        if (!userProperties.containsKey(property)) {
            userProperties.put(property, new ArrayList());
        }
        // A single value already stored is wrapped with the new value after it, e.g. "a" then
        // append "b" gives ["a", "b"].
        if (!(userProperties.get(property) instanceof List)) {
            final Object temp = userProperties.get(property);
            userProperties.put(property, new ArrayList() {{
                add(temp);
                add(value);
            }});
        } else {
            List target = (List) userProperties.get(property);
            target.add(value);
        }
        return this;
    }

    @Override
    public UserPropertiesApi prepend(String property, Object value) {
        if (!userProperties.containsKey(property)) {
            userProperties.put(property, new ArrayList());
        }
        // Mirrors append but puts the new value first: "a" then prepend "b" gives ["b", "a"], and
        // an existing list gets the value at index 0.
        if (!(userProperties.get(property) instanceof List)) {
            final Object temp = userProperties.get(property);
            userProperties.put(property, new ArrayList() {{
                add(value);
                add(temp);
            }});
        } else {
            List target = (List) userProperties.get(property);
            target.add(0, value);
        }
        return this;
    }

    @Override
    public void clearUserProperties() {
        userProperties.clear();
    }

    @Override
    public void setUserProperties(JSONObject userProperties) {
        // On a JSONException the stack trace is printed and the previous map stays in place.
        try {
            this.userProperties = DictionaryUtils.toMap(userProperties);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setUserProperties(Map userProperties) {
        //noinspection unchecked
        this.userProperties = userProperties;
    }

    /**
     * Forwards name and params to Rx.publish with the fixed "Analytic" argument between them.
     */
    private void publish(String name, Object... params) {
        Rx.publish(name, "Analytic", params);
    }
}
