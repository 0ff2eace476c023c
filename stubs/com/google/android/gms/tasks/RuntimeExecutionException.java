// Stand-in for Play services Tasks (not served here): thrown by Task.getResult() for a failed Task.
package com.google.android.gms.tasks;

public class RuntimeExecutionException extends RuntimeException {
    public RuntimeExecutionException(Throwable cause) {
        super(cause);
    }
}
