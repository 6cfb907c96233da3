// Stand-in for Tapjoy's TapjoyConnect (ad service). This is a stand-in with only the members the app
// uses: there is no network here, so a display ad is a plain placeholder view.
package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

public class TapjoyConnect {
    private static final String TAG = "TapjoyConnect";

    private static TapjoyConnect sInstance;

    private final String mAppId;

    /**
     * The context and secret key are ignored here, while the real SDK uses them for its connect
     * request.
     */
    private TapjoyConnect(Context context, String appId, String secretKey) {
        mAppId = appId;
        Log.i(TAG, "connected app " + appId);
    }

    public static void requestTapjoyConnect(Context context, String appId, String secretKey) {
        sInstance = new TapjoyConnect(context, appId, secretKey);
    }

    public static TapjoyConnect getTapjoyConnectInstance() {
        return sInstance;
    }

    /** Answers later on the main looper with a placeholder ad. */
    public void getDisplayAd(final Activity activity, final TapjoyDisplayAdNotifier notifier) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) {
                    notifier.getDisplayAdResponseFailed("activity is finishing");
                    return;
                }
                notifier.getDisplayAdResponse(placeholder(activity));
            }
        });
    }

    private TextView placeholder(Activity activity) {
        TextView ad = new TextView(activity);
        ad.setText("Ad");
        ad.setTextColor(Color.rgb(0xE0, 0xF2, 0xF1));
        ad.setBackgroundColor(Color.rgb(0x00, 0x4D, 0x40));
        ad.setGravity(Gravity.CENTER);
        ad.setContentDescription("Ad " + mAppId);
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
                activity.getResources().getDisplayMetrics());
        ad.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        return ad;
    }
}
