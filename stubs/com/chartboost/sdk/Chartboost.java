// Stand-in for the Chartboost ad SDK. This is a stand-in with only the members ChartBoostAds uses: it
// follows the activity's life and never shows an interstitial, so it never takes a back press.
package com.chartboost.sdk;

import android.app.Activity;
import android.util.Log;

public final class Chartboost {
    private static final String TAG = "Chartboost";

    private static String sAppId;

    private Chartboost() {
    }

    /**
     * appSignature is ignored in this stub, while the Chartboost SDK starts with the app id and
     * the signature together.
     */
    public static void startWithAppId(Activity activity, String appId, String appSignature) {
        sAppId = appId;
        Log.i(TAG, "started with app " + appId + " for " + activity.getClass().getSimpleName());
    }

    public static void onCreate(Activity activity) {
        Log.i(TAG, "onCreate, app " + sAppId);
    }

    public static void onStart(Activity activity) {
        Log.i(TAG, "onStart, app " + sAppId);
    }

    public static void onStop(Activity activity) {
        Log.i(TAG, "onStop, app " + sAppId);
    }

    /** No interstitial is ever open, so the back press goes on to the activity. */
    public static boolean onBackPressed() {
        return false;
    }
}
