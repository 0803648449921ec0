// Stand-in for Google Play services' com.google.android.gms.tasks.Tasks: makes completed Tasks,
// and Tasks that complete when their work has run.
package com.google.android.gms.tasks;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

public final class Tasks {

    private Tasks() {
    }

    public static <TResult> Task<TResult> forResult(TResult result) {
        return new Task<>(result, null);
    }

    public static <TResult> Task<TResult> forException(Exception e) {
        return new Task<>(null, e);
    }

    /** The Task completes with the callable's result or exception once the executor has run it. */
    public static <TResult> Task<TResult> call(Executor executor, final Callable<TResult> callable) {
        final Task<TResult> task = new Task<>();
        executor.execute(new Runnable() {
            public void run() {
                try {
                    task.complete(callable.call(), null);
                } catch (Exception e) {
                    task.complete(null, e);
                }
            }
        });
        return task;
    }
}
