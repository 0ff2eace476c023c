// Stand-in for Google Sign-In (Play services auth, not served here): the sign-in result Intent carries the id
// token as the String extra "idToken", put there by whoever answers the sign-in Intent; without one the sign-in
// failed.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    static final String EXTRA_ID_TOKEN = "idToken";

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String idToken = data == null ? null : data.getStringExtra(EXTRA_ID_TOKEN);
        if (idToken == null || idToken.isEmpty()) {
            // This stub fails with a plain Exception, where Google Sign-In fails with an
            // ApiException carrying a status code.
            return Tasks.forException(new Exception("Google sign in was cancelled or returned no account."));
        }
        return Tasks.forResult(new GoogleSignInAccount(idToken));
    }
}
