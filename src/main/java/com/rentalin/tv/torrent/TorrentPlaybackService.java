/*
 * Runs a foreground service with an ongoing notification while torrent playback or the engine is
 * in use, and keeps the owning Activity in a static weak reference next to that Activity's stop
 * callback. start() records the owner and callback, first stopping a different live owner's
 * playback, then starts the service with a title. end() and stopCurrent() clear ownership and send
 * an "idle" command so the notification is rebuilt without the stop action. Each onStartCommand
 * rebuilds the notification, sets running and asks TorrentEngine to warm a session, and onDestroy
 * clears running and stops the engine.
 */
package com.rentalin.tv.torrent;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.rentalin.tv.MainActivity;
import com.rentalin.tv.R;

import java.lang.ref.WeakReference;

/** Keeps active torrent playback owned by a MainActivity alive in the background. */
public final class TorrentPlaybackService extends Service {
    /**
     * Set after each startForeground and cleared in onDestroy; end() and stopCurrent() send the
     * idle command only while it is true, so they never start the service just to update it.
     */
    public static volatile boolean running;
    /**
     * Weak so a finished Activity is not kept alive; end() compares by identity against it, so
     * only the owning Activity can release playback.
     */
    private static WeakReference<Activity> owner = new WeakReference<>(null);
    /**
     * A null callback means nothing is playing; onStartCommand then drops the title and leaves out
     * the stop action.
     */
    private static Runnable stopPlayback;
    private String title;

    /**
     * Starts the service without touching ownership, so the stop action appears only if a callback
     * is already registered.
     */
    public static void open(Context context) {
        ContextCompat.startForegroundService(
                context, new Intent(context, TorrentPlaybackService.class));
    }

    public static void start(Activity activity, String title, Runnable stop) {
        // A different live owner has its playback stopped inline, on the caller's thread, before
        // the new owner replaces it.
        if (owner.get() != null && owner.get() != activity) {
            if (stopPlayback != null) stopPlayback.run();
        }
        owner = new WeakReference<>(activity);
        stopPlayback = stop;
        ContextCompat.startForegroundService(activity,
                new Intent(activity, TorrentPlaybackService.class).putExtra("title", title));
    }

    public static void end(Context context) {
        // A stale Activity finishing after another one took over returns here and cannot clear the
        // newer owner's playback.
        if (owner.get() != context) return;
        owner.clear();
        stopPlayback = null;
        if (running) {
            context.startService(new Intent(context, TorrentPlaybackService.class).setAction("idle"));
        }
    }

    /** Stops the active player and switches the service to idle. */
    public static void stopCurrent(Context context) {
        // The callback is read before clearing so it runs once; posting defers it to the main
        // thread whatever thread called this.
        Runnable stop = stopPlayback;
        owner.clear(); stopPlayback = null;
        if (stop != null) new Handler(Looper.getMainLooper()).post(stop);
        if (running) {
            context.startService(new Intent(context, TorrentPlaybackService.class).setAction("idle"));
        }
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // The notification's stop action arrives here; once stopCurrent clears the callback, the
        // notification built below has no stop action.
        if (intent != null && "stop".equals(intent.getAction())) stopCurrent(this);
        if (intent != null && intent.hasExtra("title")) title = intent.getStringExtra("title");
        if (stopPlayback == null) title = null;
        NotificationManager nm = getSystemService(NotificationManager.class);
        // Notification channels exist from API 26; recreating an existing channel id does not add
        // a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel("torrent_engine", "Torrent engine",
                    NotificationManager.IMPORTANCE_LOW));
        }
        PendingIntent open = PendingIntent.getActivity(this, 802, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder notification =
                new NotificationCompat.Builder(this, "torrent_engine")
                        .setSmallIcon(R.drawable.ic_logo_small).setContentTitle("Phantom Movies")
                        .setContentText("Running server in the background").setContentIntent(open)
                        .setOngoing(true).setSilent(true);
        if (stopPlayback != null) {
            notification.addAction(0, "Stop playback", PendingIntent.getService(this, 801,
                    new Intent(this, TorrentPlaybackService.class).setAction("stop"),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }
        // Called on every command, including idle ones, so the service meets the
        // startForegroundService deadline and the notification with id 801 is replaced in place.
        startForeground(801, notification.build());
        running = true;
        // Every command requests a warm-up; TorrentEngine skips it when a warm manager is already
        // held or warming is disabled.
        TorrentEngine.start(this);
        // After the process is killed the system does not restart the service.
        return START_NOT_STICKY;
    }

    /**
     * Removing the app's task stops playback the same way stopCurrent does, then stops the
     * service, and onDestroy then stops the engine.
     */
    @Override public void onTaskRemoved(Intent rootIntent) {
        Runnable stop = stopPlayback;
        owner.clear(); stopPlayback = null;
        if (stop != null) new Handler(Looper.getMainLooper()).post(stop);
        stopSelf();
    }

    @Override public void onDestroy() {
        running = false;
        TorrentEngine.stop();
        super.onDestroy();
    }
}
