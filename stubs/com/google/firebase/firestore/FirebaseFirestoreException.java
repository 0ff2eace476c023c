// Stand-in for Cloud Firestore (not served here): a failed Firestore call.
package com.google.firebase.firestore;

public class FirebaseFirestoreException extends Exception {
    /**
     * This stub has fewer codes than Firestore, which also has OK, CANCELLED, NOT_FOUND and
     * others.
     */
    public enum Code {
        DEADLINE_EXCEEDED,
        PERMISSION_DENIED,
        RESOURCE_EXHAUSTED,
        UNAVAILABLE,
        UNAUTHENTICATED
    }

    private final Code code;

    public FirebaseFirestoreException(String message, Code code) {
        super(message);
        this.code = code;
    }

    public Code getCode() {
        return code;
    }
}
