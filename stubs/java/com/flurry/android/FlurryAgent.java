package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the Flurry analytics SDK: no analytics service is reachable here, so each call is
 * written to the log under the tag "Flurry".
 */
public final class FlurryAgent {
    private static final String TAG = "Flurry";
    private static boolean logEnabled;

    private FlurryAgent() {
    }

    public static void setUserId(String userId) {
        log("user " + userId);
    }

    public static void setAge(int age) {
        log("age " + age);
    }

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static void setCaptureUncaughtExceptions(boolean capture) {
        log("capture uncaught exceptions " + capture);
    }

    public static void init(Context context, String apiKey) {
        log("init " + apiKey);
    }

    public static void logEvent(String event) {
        log("event " + event);
    }

    public static void logEvent(String event, Map<String, String> params) {
        log("event " + event + " " + params);
    }

    private static void log(String message) {
        if (logEnabled) {
            Log.i(TAG, message);
        }
    }
}
