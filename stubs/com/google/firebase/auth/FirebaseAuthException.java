// Stand-in for Firebase Auth (not served here): a failed sign-in or sign-up.
package com.google.firebase.auth;

public class FirebaseAuthException extends Exception {
    /**
     * There is no error code here, unlike Firebase's exception, whose constructor takes a code and
     * a message.
     */
    public FirebaseAuthException(String message) {
        super(message);
    }
}
