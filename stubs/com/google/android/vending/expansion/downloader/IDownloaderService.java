// Stand-in for Google Play's expansion downloader library: the client's handle on the download service.
// This is a stand-in with only the members the app uses.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/**
 * This stub lacks the library's pause, continue, abort and status requests.
 */
public interface IDownloaderService {
    /** Tells the service where to send state and progress. */
    void onClientUpdated(Messenger clientMessenger);
}
