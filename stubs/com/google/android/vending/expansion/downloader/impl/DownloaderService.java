// Stand-in for Google Play's expansion downloader library: the download service the app extends.
// This is a stand-in with only the members the app uses. Its licence check always refuses, since the
// Play licence server can't be had: the state becomes STATE_FAILED_UNLICENSED and no file is written.
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

public abstract class DownloaderService extends Service {

    private int mState = IDownloaderClient.STATE_IDLE;
    private Messenger mClientMessenger;

    private final Messenger mServiceMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE) {
                // The client (re)connected: remember it and tell it where things stand.
                mClientMessenger = msg.replyTo;
                sendState();
            } else {
                // Any other request falls to Handler's default, which ignores it, whereas the
                // library's service acts on pause, resume and abort messages.
                super.handleMessage(msg);
            }
        }
    });

    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    public abstract String getAlarmReceiverClassName();

    @Override
    public IBinder onBind(Intent intent) {
        return mServiceMessenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        checkLicense();
        return START_NOT_STICKY;
    }

    /** The licence server can't be reached from here, so the check refuses. */
    private void checkLicense() {
        String key = getPublicKey();
        byte[] salt = getSALT();
        Log.i("Expansion", "licence check (key " + (key == null ? 0 : key.length()) + " chars, salt "
                + (salt == null ? 0 : salt.length) + " bytes, retry receiver "
                + getAlarmReceiverClassName() + "): refused");
        setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
    }

    private void setState(int state) {
        mState = state;
        sendState();
    }

    private void sendState() {
        if (mClientMessenger == null) {
            return;
        }
        Message msg = Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, mState, 0);
        try {
            mClientMessenger.send(msg);
        } catch (RemoteException e) {
            Log.w("Expansion", "client gone: " + e);
            mClientMessenger = null;
        }
    }
}
