/*
 * Stand-in for the Flurry analytics library, which no package registry serves. It sends nothing:
 * it only logs the session calls that MainActivity makes.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public class FlurryAgent {

    private static final String LOG_TAG = "FlurryAgent";

    /**
     * Ignores apiKey, which the Flurry library uses to identify the app.
     */
    public static void onStartSession(Context context, String apiKey) {
        Log.d(LOG_TAG, "session started");
    }

    public static void onEndSession(Context context) {
        Log.d(LOG_TAG, "session ended");
    }
}
