// Stand-in for Cloud Firestore (not served here).
package com.google.firebase.firestore;

public interface ListenerRegistration {
    void remove();
}
