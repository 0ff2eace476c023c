// Stand-in for Cloud Firestore (not served here): a marker the store replaces with the write time.
package com.google.firebase.firestore;

public final class FieldValue {
    private FieldValue() {
    }

    public static FieldValue serverTimestamp() {
        return new FieldValue();
    }
}
