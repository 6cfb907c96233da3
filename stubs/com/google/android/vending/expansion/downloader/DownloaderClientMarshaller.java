// Stand-in for Google Play's expansion downloader library: starts the download service and connects
// the client to it. This is a stand-in with only the members the app uses; it keeps no download
// database, so whenever it is asked (the app asks only when the file is missing) a download is required,
// which begins with the licence check.
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

/**
 * Each call to startDownloadServiceIfRequired starts the service and returns LVL_CHECK_REQUIRED.
 * The real library first reads its download database and the expansion files, and when they are
 * complete it returns NO_DOWNLOAD_REQUIRED without starting the service.
 */
public class DownloaderClientMarshaller {
    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int LVL_CHECK_REQUIRED = 1;
    public static final int DOWNLOAD_REQUIRED = 2;

    /** Service to client: arg1 is the new state. */
    public static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;
    /** Service to client: data holds a DownloadProgressInfo bundle. */
    public static final int MSG_ONDOWNLOADPROGRESS = 11;

    /** Extra of the service intent holding the notification's PendingIntent. */
    public static final String EXTRA_PENDING_INTENT = "EPI";

    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
            Class<?> serviceClass) throws PackageManager.NameNotFoundException {
        Intent service = new Intent(context, serviceClass);
        service.putExtra(EXTRA_PENDING_INTENT, notificationClient);
        context.startService(service);
        return LVL_CHECK_REQUIRED;
    }

    @SuppressWarnings("deprecation")
    public static int startDownloadServiceIfRequired(Context context, Intent notificationClient,
            Class<?> serviceClass) throws PackageManager.NameNotFoundException {
        PendingIntent pending = null;
        if (notificationClient != null) {
            pending = notificationClient.getParcelableExtra(EXTRA_PENDING_INTENT);
        }
        return startDownloadServiceIfRequired(context, pending, serviceClass);
    }

    public static IStub CreateStub(IDownloaderClient client, Class<?> serviceClass) {
        return new Stub(client, serviceClass);
    }

    private static class Stub implements IStub {
        private final IDownloaderClient mClient;
        private final Class<?> mServiceClass;
        private boolean mBound;

        private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case MSG_ONDOWNLOADSTATE_CHANGED:
                    mClient.onDownloadStateChanged(msg.arg1);
                    break;
                case MSG_ONDOWNLOADPROGRESS:
                    mClient.onDownloadProgress(DownloadProgressInfo.fromBundle(msg.getData()));
                    break;
                default:
                    super.handleMessage(msg);
                }
            }
        });

        private final ServiceConnection mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                if (binder == null) {
                    Log.w("Expansion", "service bound without a binder: " + name);
                    return;
                }
                mClient.onServiceConnected(new Messenger(binder));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };

        Stub(IDownloaderClient client, Class<?> serviceClass) {
            mClient = client;
            mServiceClass = serviceClass;
        }

        @Override
        public void connect(Context c) {
            if (mBound) {
                return;
            }
            Intent bind = new Intent(c, mServiceClass);
            mBound = c.bindService(bind, mConnection, Context.BIND_AUTO_CREATE);
            if (!mBound) {
                Log.w("Expansion", "cannot bind to " + mServiceClass.getName());
            }
        }

        @Override
        public void disconnect(Context c) {
            if (mBound) {
                c.unbindService(mConnection);
                mBound = false;
            }
        }

        @Override
        public Messenger getMessenger() {
            return mMessenger;
        }
    }
}
