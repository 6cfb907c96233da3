/*
 * Logs each uncaught exception under tag TAG with the thread's name, then passes it to the default
 * handler that was in place when this handler was constructed.
 */
package com.galroto.weightlosshypnosis.util;

import android.util.Log;

/**
 * Logs an uncaught exception, then hands it on to the handler it replaced.
 */
public class DebugHandler implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler mPrevious;

    public DebugHandler() {
        // Captured once at construction; later changes to the default handler are not seen.
        mPrevious = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.e("TAG", "Uncaught exception in " + thread.getName(), ex);
        // With no previous handler, the exception is only logged.
        if (mPrevious != null) {
            mPrevious.uncaughtException(thread, ex);
        }
    }
}
