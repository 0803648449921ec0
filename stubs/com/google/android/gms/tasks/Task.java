// Stand-in for Google Play services' com.google.android.gms.tasks.Task (not served by any registry
// reachable here). A Task completes at once or later (Tasks.call); as with the real Task, its
// listeners are called on the main thread, after the caller's code has run and once it is complete.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * The result of an operation, either with a result or an exception.
 */
public class Task<TResult> {

    private TResult result;
    private Exception exception;
    private boolean complete;
    /** Listener calls added before the Task completed. */
    private final List<Runnable> waiting = new ArrayList<>();

    Task() {
    }

    Task(TResult result, Exception exception) {
        complete(result, exception);
    }

    synchronized void complete(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
        complete = true;
        for (Runnable call : waiting) {
            onMainThread(call);
        }
        waiting.clear();
    }

    public synchronized boolean isSuccessful() {
        return complete && exception == null;
    }

    public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> listener) {
        whenComplete(new Runnable() {
            public void run() {
                listener.onComplete(Task.this);
            }
        });
        return this;
    }

    public Task<TResult> addOnSuccessListener(final OnSuccessListener<? super TResult> listener) {
        whenComplete(new Runnable() {
            public void run() {
                if (isSuccessful()) {
                    listener.onSuccess(result);
                }
            }
        });
        return this;
    }

    public Task<TResult> addOnFailureListener(final OnFailureListener listener) {
        whenComplete(new Runnable() {
            public void run() {
                if (!isSuccessful()) {
                    listener.onFailure(exception);
                }
            }
        });
        return this;
    }

    private synchronized void whenComplete(Runnable call) {
        if (complete) {
            onMainThread(call);
        } else {
            waiting.add(call);
        }
    }

    private static void onMainThread(Runnable call) {
        new Handler(Looper.getMainLooper()).post(call);
    }
}
