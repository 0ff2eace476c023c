// Stand-in for Firebase Auth (not served here): an in-memory account.
package com.google.firebase.auth;

import android.net.Uri;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseUser {
    private final String uid;
    private final String email;
    private volatile String displayName;
    // Null for accounts made from a Google credential.
    final String password;
    private String idToken;
    private long idTokenExpiry;

    FirebaseUser(String uid, String email, String displayName, String password) {
        this.uid = uid;
        this.email = email;
        this.displayName = displayName;
        this.password = password;
    }

    public String getUid() {
        return uid;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    // Accounts here carry no photo.
    public Uri getPhotoUrl() {
        return null;
    }

    // The stand-in has no anonymous sign-in.
    public boolean isAnonymous() {
        return false;
    }

    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        if (request.displayNameSet) displayName = request.displayName;
        return Tasks.forResult(null);
    }

    // The user object is the stored account itself, so it is always current.
    public Task<Void> reload() {
        return Tasks.forResult(null);
    }

    // An unsigned JWT ("alg":"none") whose payload carries sub/user_id (the uid), email, iat and exp; it is kept for
    // an hour (less five minutes) unless a refresh is forced.
    public synchronized Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        long now = System.currentTimeMillis() / 1000;
        if (idToken == null || forceRefresh || now >= idTokenExpiry - 300) {
            try {
                // Firebase id tokens also carry claims such as iss, aud and auth_time and are
                // RS256-signed; this payload has only these claims.
                JSONObject claims = new JSONObject().put("sub", uid).put("user_id", uid).put("email", email)
                        .put("iat", now).put("exp", now + 3600);
                idToken = base64("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + base64(claims.toString()) + ".";
            } catch (JSONException e) {
                return Tasks.forException(e);
            }
            idTokenExpiry = now + 3600;
        }
        return Tasks.forResult(new GetTokenResult(idToken));
    }

    private static String base64(String text) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
