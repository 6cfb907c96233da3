// Stand-in for Google Play's expansion downloader library: download progress as the client sees it.
// This is a stand-in with only the members the app uses. It travels as two longs in a Bundle.
package com.google.android.vending.expansion.downloader;

import android.os.Bundle;

public class DownloadProgressInfo {
    static final String KEY_TOTAL = "overallTotal";
    static final String KEY_PROGRESS = "overallProgress";

    /**
     * Only total and progress are kept, while the library's DownloadProgressInfo also carries the
     * time remaining and the current speed.
     */
    public long mOverallTotal;
    public long mOverallProgress;

    public DownloadProgressInfo(long overallTotal, long overallProgress) {
        mOverallTotal = overallTotal;
        mOverallProgress = overallProgress;
    }

    /** Reads the two longs a progress message carries. */
    static DownloadProgressInfo fromBundle(Bundle b) {
        return new DownloadProgressInfo(b.getLong(KEY_TOTAL), b.getLong(KEY_PROGRESS));
    }
}
