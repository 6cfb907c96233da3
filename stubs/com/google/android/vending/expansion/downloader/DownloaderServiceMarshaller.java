// Stand-in for Google Play's expansion downloader library: the client-side proxy of the download service.
// This is a stand-in with only the members the app uses.
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

public class DownloaderServiceMarshaller {
    /** Client to service: replyTo carries the client's messenger. */
    public static final int MSG_REQUEST_CLIENT_UPDATE = 1;

    public static IDownloaderService CreateProxy(final Messenger serviceMessenger) {
        return new IDownloaderService() {
            @Override
            public void onClientUpdated(Messenger clientMessenger) {
                Message msg = Message.obtain(null, MSG_REQUEST_CLIENT_UPDATE);
                // The client messenger goes in replyTo here, whereas the library packs it into the
                // message's data Bundle.
                msg.replyTo = clientMessenger;
                try {
                    serviceMessenger.send(msg);
                } catch (RemoteException e) {
                    Log.w("Expansion", "service gone: " + e);
                }
            }
        };
    }
}
