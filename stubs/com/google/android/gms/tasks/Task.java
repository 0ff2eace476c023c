// Stand-in for Play services Tasks (not served here): the outcome of work the stand-ins have already done.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {
    // The stand-ins finish their work before handing out the Task, so it is complete from the start.
    private final TResult result;
    private final Exception exception;

    Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    /**
     * This stub has no pending or cancelled state, so a Task with no exception always counts as
     * successful; in Play services isSuccessful() is false until the Task completes.
     */
    public boolean isSuccessful() {
        return exception == null;
    }

    public TResult getResult() {
        if (exception != null) throw new RuntimeExecutionException(exception);
        return result;
    }

    public Exception getException() {
        return exception;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        post(() -> listener.onComplete(this));
        return this;
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        if (exception == null) post(() -> listener.onSuccess(result));
        return this;
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        if (exception != null) post(() -> listener.onFailure(exception));
        return this;
    }

    // Listeners run on the main thread, as in Play services; without a main looper they run at once.
    private static void post(Runnable callback) {
        Looper main = Looper.getMainLooper();
        if (main == null) callback.run();
        else new Handler(main).post(callback);
    }
}
