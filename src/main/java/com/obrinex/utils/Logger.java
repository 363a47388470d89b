/*
 * Static wrappers over android.util.Log for four levels; String.valueOf turns a null message into
 * the text "null" before it reaches Log.
 */
package com.obrinex.utils;

import android.util.Log;

public final class Logger {
    private Logger() {}

    public static void d(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void e(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void i(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void v(String tag, String message) {
        Log.v(tag, String.valueOf(message));
    }
}
