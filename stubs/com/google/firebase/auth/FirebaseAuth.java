// Stand-in for Firebase Auth (not served here): in-memory accounts (email, password, display name); Google
// credentials by id token.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseAuth {
    private static FirebaseAuth instance;
    // Accounts by lower-case email.
    private final Map<String, FirebaseUser> accounts = new HashMap<>();
    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * The signed-in user is kept only in memory, unlike Firebase, which keeps the current user
     * across app restarts.
     */
    private volatile FirebaseUser currentUser;

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) instance = new FirebaseAuth();
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        notify(listener);
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        // A null or empty email just finds no account here, unlike Firebase, which throws
        // IllegalArgumentException for an empty email or password.
        FirebaseUser user = accounts.get(key(email));
        if (user == null) return failure("There is no account with this email address.");
        if (user.password == null || !user.password.equals(password)) return failure("The password is invalid.");
        return signedIn(user);
    }

    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (email == null || !email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return failure("The email address is badly formatted.");
        }
        if (password == null || password.length() < 6) return failure("The password must be at least 6 characters long.");
        if (accounts.containsKey(key(email))) return failure("The email address is already in use by another account.");
        FirebaseUser user = new FirebaseUser(newUid(), key(email), null, password);
        accounts.put(key(email), user);
        return signedIn(user);
    }

    // A Google id token names its account: a token that is an email address is that address, any other token gets
    // an address derived from it. The account is created on first use; an existing account with that email is
    // signed into.
    public synchronized Task<AuthResult> signInWithCredential(AuthCredential credential) {
        // No token is verified here, so any non-empty string signs in, unlike Firebase, which
        // checks the Google id token.
        String token = credential.idToken == null ? "" : credential.idToken.trim();
        if (token.isEmpty()) return failure("The supplied auth credential has no id token.");
        String email = token.contains("@") ? key(token)
                : "google-" + UUID.nameUUIDFromBytes(token.getBytes(StandardCharsets.UTF_8)).toString().substring(0, 8)
                        + "@google.example";
        FirebaseUser user = accounts.get(key(email));
        if (user == null) {
            user = new FirebaseUser(newUid(), email, email.substring(0, email.indexOf('@')), null);
            accounts.put(key(email), user);
        }
        return signedIn(user);
    }

    public synchronized void signOut() {
        if (currentUser == null) return;
        currentUser = null;
        for (AuthStateListener listener : listeners) notify(listener);
    }

    private Task<AuthResult> signedIn(FirebaseUser user) {
        currentUser = user;
        for (AuthStateListener listener : listeners) notify(listener);
        return Tasks.forResult(new AuthResult(user));
    }

    // Listeners are called on the main thread, as the real SDK does; without a main looper they are called at once.
    private void notify(AuthStateListener listener) {
        Runnable call = () -> {
            if (listeners.contains(listener)) listener.onAuthStateChanged(this);
        };
        Looper main = Looper.getMainLooper();
        if (main == null) call.run();
        else new Handler(main).post(call);
    }

    private static Task<AuthResult> failure(String message) {
        // Every failure in this stub is a plain FirebaseAuthException; Firebase uses subclasses
        // such as FirebaseAuthInvalidCredentialsException and FirebaseAuthUserCollisionException.
        return Tasks.forException(new FirebaseAuthException(message));
    }

    private static String key(String email) {
        return email == null ? "" : email.trim().toLowerCase(Locale.ROOT);
    }

    private static String newUid() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 28);
    }
}
