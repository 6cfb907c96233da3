/*
 * Keeps the activity given to init in a static field and forwards start, stop and back-press
 * events to the Chartboost SDK. init starts the SDK with the app id and key read from string
 * resources.
 */
package com.galroto.weightlosshypnosis.util;

import android.app.Activity;

import com.chartboost.sdk.Chartboost;
import com.galroto.weightlosshypnosis.R;

/**
 * Wraps the Chartboost ad SDK for MainActivity, which it follows through start and stop.
 */
public class ChartBoostAds {

    private static Activity sActivity;

    public static void init(Activity activity) {
        sActivity = activity;
        Chartboost.startWithAppId(activity, activity.getString(R.string.chartboost_api_id),
                activity.getString(R.string.chartboost_api_key));
        Chartboost.onCreate(activity);
    }

    public static void onStart() {
        // Before init has run, start and stop are skipped.
        if (sActivity != null) {
            Chartboost.onStart(sActivity);
        }
    }

    public static void onStop() {
        if (sActivity != null) {
            Chartboost.onStop(sActivity);
        }
    }

    /**
     * True when an open ad took the back press.
     */
    public static boolean IsOnBackPressed() {
        return Chartboost.onBackPressed();
    }
}
