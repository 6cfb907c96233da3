/*
 * Stands in for the platform task, with one cached thread pool and one main-looper handler shared
 * by all instances. execute calls onPreExecute synchronously, submits doInBackground, and posts
 * either onPostExecute or onCancelled depending on a volatile flag. cancel sets that flag and
 * cancels the Future, and publishProgress reads the flag on the worker thread.
 */
package com.galroto.weightlosshypnosis.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs doInBackground on a thread of its own, so tasks run concurrently. onPreExecute runs on the
 * caller's thread; progress, the result and onCancelled are posted to the main thread.
 */
public abstract class AsyncTask<Params, Progress, Result> {

    /**
     * A cached pool creates a new thread when none is idle, so a task does not wait behind others.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private volatile boolean mCancelled = false;
    private Future<?> mFuture;

    protected void onPreExecute() {
    }

    protected abstract Result doInBackground(Params... params);

    protected void onProgressUpdate(Progress... values) {
    }

    protected void onPostExecute(Result result) {
    }

    protected void onCancelled() {
    }

    public final AsyncTask<Params, Progress, Result> execute(final Params... params) {
        onPreExecute();
        mFuture = EXECUTOR.submit(new Runnable() {
            @Override
            public void run() {
                // If doInBackground throws, nothing is posted and the exception stays inside the
                // Future.
                final Result result = doInBackground(params);
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        // A cancelled task gets onCancelled instead of its result.
                        if (mCancelled) {
                            onCancelled();
                        } else {
                            onPostExecute(result);
                        }
                    }
                });
            }
        });
        return this;
    }

    public final boolean cancel(boolean mayInterruptIfRunning) {
        mCancelled = true;
        // Returns false before execute or once the Future has completed, but the flag is set
        // either way, so a result that is posted but has not yet run still turns into onCancelled.
        return mFuture != null && mFuture.cancel(mayInterruptIfRunning);
    }

    public final boolean isCancelled() {
        return mCancelled;
    }

    protected final void publishProgress(final Progress... values) {
        // Progress stops reaching the main thread once the task is cancelled.
        if (!mCancelled) {
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    onProgressUpdate(values);
                }
            });
        }
    }
}
