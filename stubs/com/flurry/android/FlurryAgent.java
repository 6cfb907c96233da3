// Stand-in for Flurry's analytics agent. This is a stand-in with only the members the app uses: it
// sends nothing anywhere, it logs sessions and counts the open ones.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    private static int sOpenSessions = 0;

    private FlurryAgent() {
    }

    /**
     * apiKey is ignored in this stub, while Flurry's agent starts its session under that key.
     */
    public static synchronized void onStartSession(Context context, String apiKey) {
        sOpenSessions++;
        Log.i(TAG, "session started for " + context.getClass().getSimpleName() + ", open: " + sOpenSessions);
    }

    public static synchronized void onEndSession(Context context) {
        if (sOpenSessions > 0) {
            sOpenSessions--;
        }
        Log.i(TAG, "session ended for " + context.getClass().getSimpleName() + ", open: " + sOpenSessions);
    }
}
