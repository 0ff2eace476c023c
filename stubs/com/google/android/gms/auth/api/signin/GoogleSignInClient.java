// Stand-in for Google Sign-In (Play services auth, not served here): hands out the sign-in Intent.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    // The Intent says what was requested: the server client id for the id token, and whether the email is wanted.
    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN")
                .putExtra("serverClientId", options.serverClientId)
                .putExtra("requestEmail", options.requestEmail);
    }

    // No Google account is kept between sign-ins here, so there is nothing to clear.
    public Task<Void> signOut() {
        return Tasks.forResult(null);
    }
}
