// Stand-in for Firebase Auth (not served here): Google credentials by id token.
package com.google.firebase.auth;

public class GoogleAuthProvider {
    private GoogleAuthProvider() {
    }

    // Only the id token names the account here; the access token is not used.
    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential(idToken);
    }
}
