/*
 * Stand-in for the Flurry analytics library (com.flurry.android.FlurryAgent), which no registry
 * serves. It keeps the static calls the app makes and sends nothing anywhere: events are only
 * written to the Android log when logging is enabled.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";
    private static boolean logEnabled;
    private static int logLevel = Log.WARN;

    private FlurryAgent() {
    }

    /**
     * The key is ignored and no session opens here; the library starts a session reported under
     * that key.
     */
    public static void onStartSession(Context context, String apiKey) {
        log("session started");
    }

    public static void onEndSession(Context context) {
        log("session ended");
    }

    public static void logEvent(String eventId) {
        log("event " + eventId);
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        log("event " + eventId + " " + parameters);
    }

    public static void logEvent(String eventId, boolean timed) {
        log("event " + eventId + (timed ? " (timed)" : ""));
    }

    public static void onPageView() {
        log("page view");
    }

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    private static void log(String message) {
        if (logEnabled) {
            Log.println(logLevel, TAG, message);
        }
    }
}
