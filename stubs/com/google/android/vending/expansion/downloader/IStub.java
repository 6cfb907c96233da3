// Stand-in for Google Play's expansion downloader library: the client's connection to the service.
// This is a stand-in with only the members the app uses.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

public interface IStub {
    void connect(Context c);

    void disconnect(Context c);

    /** The messenger the service answers to. */
    Messenger getMessenger();
}
