package com.draviria.remode.util;

import android.os.AsyncTask;

import java.util.concurrent.Executor;

/**
 * The app's background task: an {@link AsyncTask} with the executors the app runs its tasks on.
 */
public abstract class BackgroundTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    /** The executor most tasks run on. */
    public static Executor executor = THREAD_POOL_EXECUTOR;

    /** AsyncTask's default executor: one task after the other. */
    public static final Executor DEFAULT_EXECUTOR = SERIAL_EXECUTOR;

    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> executeOn(Executor exec, Params... params) {
        return executeOnExecutor(exec, params);
    }
}
