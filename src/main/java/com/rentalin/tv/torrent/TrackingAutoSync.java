/*
 * Calls TrackingAccounts.sync on the main thread at once and then every minute while at least one
 * activity is resumed. It counts resumes and pauses through application lifecycle callbacks.
 * install registers one instance per process, and an auth-state change restarts the loop right
 * away while the app is in the foreground.
 */
package com.rentalin.tv.torrent;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.auth.FirebaseAuth;

/** Syncs tracking accounts every minute while an activity is resumed. */
public final class TrackingAutoSync implements Application.ActivityLifecycleCallbacks {
    private static boolean installed;
    private final Application app;
    private final Handler main = new Handler(Looper.getMainLooper());
    private int active;
    /**
     * The count is checked first, so a tick already queued when the last activity paused does
     * nothing and does not reschedule itself.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (active <= 0) return;
            TrackingAccounts.sync(app);
            main.postDelayed(this, 60_000L);
        }
    };

    private TrackingAutoSync(Application app) { this.app = app; }

    public static synchronized void install(Application app) {
        if (installed) return;
        installed = true;
        TrackingAutoSync autoSync = new TrackingAutoSync(app);
        app.registerActivityLifecycleCallbacks(autoSync);
        FirebaseAuth.getInstance().addAuthStateListener(auth -> {
            if (autoSync.active > 0) {
                autoSync.main.removeCallbacks(autoSync.tick);
                autoSync.main.post(autoSync.tick);
            }
        });
    }

    @Override public void onActivityResumed(Activity activity) {
        // Only the first resume starts the loop, and removing before posting keeps a single tick
        // chain alive.
        if (++active == 1) {
            main.removeCallbacks(tick);
            main.post(tick);
        }
    }
    @Override public void onActivityPaused(Activity activity) {
        // The count is clamped at zero so an unmatched pause cannot push it negative.
        active = Math.max(0, active - 1);
        if (active == 0) main.removeCallbacks(tick);
    }
    @Override public void onActivityCreated(Activity activity, Bundle state) {}
    @Override public void onActivityStarted(Activity activity) {}
    @Override public void onActivityStopped(Activity activity) {}
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
    @Override public void onActivityDestroyed(Activity activity) {}
}
