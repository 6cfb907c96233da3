// Stand-in for Pushwoosh's PushManager (push registration). This is a stand-in with only the members
// the app uses: there is no push service here, so onStartup answers as a registration would, with
// the registration broadcast carrying a registration id it makes.
package com.arellomobile.android.push;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.UUID;

public class PushManager {
    private static final String REGISTER_BROAD_CAST_ACTION = "com.arellomobile.android.push.REGISTER_BROAD_CAST_ACTION";
    private static final String REGISTER_EVENT = "REGISTER_EVENT";

    private final String mAppId;
    private final String mSenderId;
    private String mRegistrationId;

    public PushManager(Context context, String appId, String senderId) {
        mAppId = appId;
        mSenderId = senderId;
    }

    public void onStartup(Context context) {
        if (mRegistrationId == null) {
            // A random UUID, made once per PushManager and kept, is used here in place of the id
            // Pushwoosh gets by registering the device with Google's push service.
            mRegistrationId = UUID.randomUUID().toString();
        }
        Log.i("PushManager", "registered app " + mAppId + " (sender " + mSenderId + ") as " + mRegistrationId);
        Intent registered = new Intent(context.getPackageName() + "." + REGISTER_BROAD_CAST_ACTION);
        registered.putExtra(REGISTER_EVENT, mRegistrationId);
        context.sendBroadcast(registered);
    }
}
