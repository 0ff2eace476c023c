/*
 * Collects crash reports from uncaught exceptions and from Android's recorded process exits, plus
 * bug reports the user writes, stores them in a ReportQueue, and uploads them over HTTP from one
 * background worker thread. install() sets up four things: the default uncaught-exception handler,
 * an auth listener that refreshes the identity and flushes, a one-time check of system exit
 * reasons, and an upload pass every 60 seconds. Each queued item keeps the identity that was
 * current when it was captured. Guest items are sent with the installation id, and account items
 * are sent with a Firebase ID token only while that same account is signed in. clear() and
 * setEnabled(false) reach an upload in progress through the shared volatile fields active,
 * activeCrash and clearGeneration.
 */
package com.rentalin.tv.reporting;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.rentalin.tv.BuildConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Reports {
    public static final String NOTICE = "Automatic crash reporting is enabled by default to help us fix problems for everyone, including guests. Reports include the app version, Android/device details and a limited error trace\u2014not your viewing history or stream links. You can turn automatic reporting off at any time in Settings > About. Manual bug reports are sent only when you tap Send.";
    static final String ENDPOINT = "https://reports.example/api/reports";

    private static Reports instance;

    /**
     * Creates the single instance lazily and binds it to the application context, so an Activity
     * passed in is not retained; synchronized so that concurrent first calls still build only one
     * instance.
     */
    public static synchronized Reports get(Context context) {
        if (instance == null) instance = new Reports(context.getApplicationContext());
        return instance;
    }

    /**
     * Makes a single read of at most 64 bytes and returns null when the file is empty; the
     * constructor checks the format of the result.
     */
    private static String readId(File file) throws Exception {
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] bytes = new byte[64];
            int count = in.read(bytes); return count > 0 ? new String(bytes, 0, count, StandardCharsets.UTF_8) : null;
        }
    }

    private final Context app; private final SharedPreferences prefs; final ReportQueue queue;
    /**
     * A single thread, so upload passes, bug saves, queue descriptions and retries run one at a
     * time against the queue and never overlap.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Redirects are not followed, and the 15-second call timeout limits the whole request,
     * including reading the response body.
     */
    private final OkHttpClient client = new OkHttpClient.Builder().followRedirects(false).followSslRedirects(false).callTimeout(15, TimeUnit.SECONDS).build();
    /**
     * identity starts as guest until refreshIdentity runs; clearGeneration is incremented by
     * clear() so that a running upload pass can notice it.
     */
    private final String installation; private volatile Call active; private volatile boolean activeCrash; private volatile String identity = "guest"; private boolean installed; private boolean noticeShowing; private volatile long clearGeneration;
    private final Transport transport;

    /**
     * When a Transport is given to the package-private constructor, it replaces deliver() in
     * upload().
     */
    interface Transport { Delivery send(String payload, String idToken, String installationId) throws Exception; }

    public interface Result { void done(boolean ok, String message); }

    private Reports(Context context) { this(context, null); }
    Reports(Context context, Transport transport) {
        this.transport = transport; app = context; prefs = context.getSharedPreferences("phantom_reporting", Context.MODE_PRIVATE); queue = new ReportQueue(context.getNoBackupFilesDir());
        File idFile = new File(context.getNoBackupFilesDir(), "report-installation"); String current = null;
        try { if (idFile.exists()) current = readId(idFile); } catch (Exception ignored) {}
        // A new id is generated when the file is missing, unreadable or not exactly 36 characters
        // of lowercase hex and dashes, which is the shape UUID.toString() produces; if the write
        // fails, the next construction generates yet another id.
        if (current == null || !current.matches("[a-f0-9-]{36}")) { current = UUID.randomUUID().toString(); try (FileOutputStream out = new FileOutputStream(idFile)) { out.write(current.getBytes(StandardCharsets.UTF_8)); } catch (Exception ignored) {} }
        installation = current;
        // Runs retryPaused once per install; the flag is set only after retryPaused returns
        // normally, so a failure is tried again on the next construction.
        if (!prefs.getBoolean("delivery_xyz_v1", false)) { try { queue.retryPaused(); prefs.edit().putBoolean("delivery_xyz_v1", true).commit(); } catch (Exception ignored) {} }
    }

    public boolean enabled() { return prefs.getBoolean("automatic", true); }
    /**
     * Disabling cancels the call in flight only when it carries a crash report, so a bug report
     * already being sent continues, and then drops all queued crash reports.
     */
    public void setEnabled(boolean value) { prefs.edit().putBoolean("automatic", value).commit(); if (!value) { Call call = active; if (activeCrash && call != null) call.cancel(); try { queue.clearCrashes(); } catch (Exception ignored) {} } }
    public void install() {
        // Later calls return at once, so only one auth listener is registered and only one handler
        // is installed.
        if (installed) return; installed = true; refreshIdentity(); FirebaseAuth.getInstance().addAuthStateListener(auth -> { refreshIdentity(); flush(); });
        // Whether or not capture succeeds, the error is passed on to the previous handler, or,
        // when there was none, the process is killed and exits with status 10.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler(); Thread.setDefaultUncaughtExceptionHandler((thread, error) -> { try { if (enabled()) capture(error); } catch (Throwable captureError) { if (previous != null) previous.uncaughtException(thread, error); else { android.os.Process.killProcess(android.os.Process.myPid()); System.exit(10); } return; } if (previous != null) previous.uncaughtException(thread, error); else { android.os.Process.killProcess(android.os.Process.myPid()); System.exit(10); } });
        // The exit-reason check is queued before any upload; the first periodic upload starts 30
        // seconds later and then runs 60 seconds after each pass ends.
        worker.execute(this::captureSystemExit); worker.scheduleWithFixedDelay(this::upload, 30, 60, TimeUnit.SECONDS);
    }

    private void captureSystemExit() {
        // On the first run there is no stored time, so previous is now and no older exit record
        // qualifies. Afterwards, at most the 5 most recent records are checked, and only ANRs and
        // native crashes of the main process (process name equal to the package name) are queued,
        // always as guest. The finally block moves exit_checked forward even when reading fails.
        long previous = prefs.getLong("exit_checked", System.currentTimeMillis()); try {
            if (enabled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) for (ApplicationExitInfo info : ((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).getHistoricalProcessExitReasons(app.getPackageName(), 0, 5)) if (info.getTimestamp() > previous && app.getPackageName().equals(info.getProcessName())) { int reason = info.getReason(); if (reason == ApplicationExitInfo.REASON_ANR || reason == ApplicationExitInfo.REASON_CRASH_NATIVE) queue.add(payload("crash").put("error", reason == ApplicationExitInfo.REASON_ANR ? "Application not responding" : "Native process crash").put("occurredAt", info.getTimestamp()), "guest"); }
        } catch (Exception ignored) {} finally { prefs.edit().putLong("exit_checked", System.currentTimeMillis()).commit(); } if (!enabled()) try { queue.clearCrashes(); } catch (Exception ignored) {}
    }
    /**
     * Anonymous Firebase users are treated as guest, so their reports carry the installation id
     * rather than a token.
     */
    private void refreshIdentity() { FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser(); identity = user == null || user.isAnonymous() ? "guest" : "uid:" + user.getUid(); }
    /**
     * Fields common to every report; the device string is limited to 120 characters by
     * ReportQueue.clean.
     */
    private JSONObject payload(String kind) throws Exception { return new JSONObject().put("schemaVersion", 1).put("reportId", UUID.randomUUID().toString()).put("kind", kind).put("platform", "tv").put("appVersion", BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")").put("osVersion", "Android " + Build.VERSION.RELEASE).put("device", ReportQueue.clean(Build.MANUFACTURER + " " + Build.MODEL, 120)).put("occurredAt", System.currentTimeMillis()); }

    void capture(Throwable error) throws Exception {
        // The identity set stops cause cycles: for an error whose cause is itself, the second
        // seen.add fails and the loop ends after one entry.
        StringBuilder stack = new StringBuilder(); Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>()); Throwable current = error;
        // Walks at most 4 distinct throwables along the cause chain, writing each class name and
        // up to 30 frames, and stops adding frames once the text passes 6000 characters; exception
        // messages are never included.
        while (current != null && seen.size() < 4 && seen.add(current)) { stack.append(current.getClass().getName()).append('\n'); int line = 0; for (StackTraceElement entry : current.getStackTrace()) { if (line++ >= 30 || stack.length() > 6000) break; stack.append("at ").append(entry.getClassName()).append('.').append(entry.getMethodName()).append('(').append(entry.getFileName()).append(':').append(entry.getLineNumber()).append(")\n"); } current = current.getCause(); }
        // Checks enabled again after adding, so a crash captured while reporting was being
        // switched off is removed.
        JSONObject payload = payload("crash").put("error", ReportQueue.clean(error.getClass().getName(), 1000)).put("stack", ReportQueue.clean(stack.toString(), 6000)); queue.add(payload, identity); if (!enabled()) queue.clearCrashes();
    }

    public void sendBug(String category, String description, Result result) {
        // The identity is read on the caller's thread, so a sign-in change before the worker runs
        // does not reassign the report.
        String capturedIdentity = identity;
        // Text that is empty after cleaning is rejected, and every result is posted to the main
        // thread. upload runs inline on the worker, so the new report is tried immediately.
        worker.execute(() -> { try { String text = ReportQueue.clean(description, 4000); if (text.isEmpty()) { main.post(() -> result.done(false, "Describe the problem before sending.")); return; } queue.add(payload("bug").put("category", category).put("description", text), capturedIdentity); main.post(() -> result.done(true, "Report saved and will be sent automatically.")); upload(); } catch (Exception error) { main.post(() -> result.done(false, "Could not save the report. Please try again later.")); } });
    }
    public void flush() { worker.execute(this::upload); }
    public boolean noticeNeeded() { return !prefs.getBoolean("notice_seen", false); }
    public void acknowledgeNotice() { prefs.edit().putBoolean("notice_seen", true).commit(); flush(); }
    /**
     * Counts entries marked blocked; reading the queue fails only through snapshot, which is
     * reported as unreadable.
     */
    public void describeQueue(Result result) { worker.execute(() -> { try { JSONArray queued = queue.snapshot(); int blocked = 0; for (int i = 0; i < queued.length(); i++) if (queued.getJSONObject(i).optBoolean("blocked")) blocked++; String message = queued.length() + " saved report(s)" + (blocked > 0 ? "; " + blocked + " need attention" : "") + ". Account reports wait for the same account to be signed in."; main.post(() -> result.done(true, message)); } catch (Exception error) { main.post(() -> result.done(false, "Saved reports could not be read. You can clear them below.")); } }); }
    /**
     * Runs on the calling thread; the generation is bumped before cancelling so that the upload
     * pass stops at its next item and deliver refuses a call it has only just created.
     */
    public void clear() { clearGeneration++; Call call = active; if (call != null) call.cancel(); queue.clear(); }
    public void retry() { worker.execute(() -> { try { queue.retryPaused(); upload(); } catch (Exception ignored) {} }); }

    private void upload() {
        try {
            // A clear() during the pass bumps the generation and stops the remaining uploads.
            long generation = clearGeneration; JSONArray stored = queue.snapshot();
            for (int i = 0; i < stored.length(); i++) {
                // Each stored item wraps the report payload together with the identity it belongs
                // to.
                if (generation != clearGeneration) break; JSONObject item = stored.getJSONObject(i); JSONObject report = item.getJSONObject("payload"); String id = report.getString("reportId"); String owner = item.getString("identity"); boolean crash = "crash".equals(report.getString("kind"));
                if (crash && !enabled()) { queue.remove(id); continue; }
                // Crash reports wait until the notice has been acknowledged; blocked items and
                // items whose nextAttempt is still in the future are skipped without changes.
                if ((crash && !prefs.getBoolean("notice_seen", false)) || item.optBoolean("blocked") || item.optLong("nextAttempt") > System.currentTimeMillis()) continue;
                String token = null, installationHeader = null;
                if (owner.equals("guest")) installationHeader = installation; else {
                    FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                    // Items for a different or signed-out account are skipped but not deferred, so
                    // they are tried again once that account signs in.
                    if (user == null || !("uid:" + user.getUid()).equals(owner)) continue;
                    // Failing to get a token within 10 seconds defers the item, with backoff and a
                    // floor of one minute.
                    try { token = Tasks.await(user.getIdToken(false), 10, TimeUnit.SECONDS).getToken(); } catch (Exception error) { defer(item, 60000); continue; }
                    // Skips the item if the current identity changed while waiting for the token.
                    if (token == null || !owner.equals(identity)) continue;
                }
                // Enabled is checked once more right before sending; activeCrash lets
                // setEnabled(false) tell whether the call in flight should be cancelled.
                if (crash && !enabled()) continue; activeCrash = crash; Delivery delivery; try {
                    delivery = transport != null ? transport.send(report.toString(), token, installationHeader) : deliver(report.toString(), token, installationHeader, generation);
                    // Success requires both status 202 and accepted true in the body; a 202
                    // without it falls through to defer.
                    if (delivery.status == 202 && delivery.accepted) queue.remove(id);
                    else if (delivery.status == 400 || delivery.status == 413) queue.invalid(id);
                    else {
                        // On a 401 for the signed-in owner, a forced token refresh makes the next
                        // attempt use a new token.
                        if (delivery.status == 401 && !owner.equals("guest")) { FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser(); if (user != null && owner.equals("uid:" + user.getUid())) try { Tasks.await(user.getIdToken(true), 10, TimeUnit.SECONDS); } catch (Exception ignored) {} }
                        // Retry-After is limited to between one minute and one day, so 5 seconds
                        // becomes 60000 ms. defer then takes the larger of that value and
                        // 2^attempts minutes, with the exponent capped at 10. For example, a first
                        // failure gives 2 minutes and a tenth gives 1024 minutes.
                        defer(item, Math.max(60_000, Math.min(86_400_000, delivery.retryAfter)));
                    }
                } catch (Exception error) { defer(item, 60_000); } finally { active = null; activeCrash = false; }
            }
        } catch (Exception ignored) {}
    }

    static final class Delivery { final int status; final boolean accepted; final long retryAfter; Delivery(int status, boolean accepted, long retryAfter) { this.status = status; this.accepted = accepted; this.retryAfter = retryAfter; } }
    private Delivery deliver(String body, String idToken, String installationId, long generation) throws Exception {
        Request.Builder request = new Request.Builder().url(ENDPOINT);
        // Account reports authenticate with the bearer token, and guest reports send only the
        // installation id.
        if (idToken != null) request.header("Authorization", "Bearer " + idToken); else request.header("X-Report-Client-ID", installationId);
        request.post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body));
        // The call is stored in active before the check, so a clear or disable that happened just
        // before is still caught here, and one that happens later can cancel the call.
        active = client.newCall(request.build()); if (generation != clearGeneration || (activeCrash && !enabled())) throw new IOException("Automatic reporting disabled");
        try (Response response = active.execute()) {
            // Retry-After is read only as whole seconds: a missing header gives 60, and a date
            // value fails to parse and also gives 60000 ms.
            long delay; try { delay = Long.parseLong(response.header("Retry-After", "60")) * 1000L; } catch (Exception ignored) { delay = 60000L; }
            boolean accepted = false;
            // The body is read only for a 202 and only up to 32768 bytes; a larger body throws,
            // which upload treats as a failure and defers.
            if (response.code() == 202 && response.body() != null) { try (InputStream input = response.body().byteStream(); ByteArrayOutputStream bytes = new ByteArrayOutputStream()) { byte[] buffer = new byte[1024]; for(int n; (n=input.read(buffer))!=-1;){if(bytes.size()+n>32768)throw new IOException("Invalid report response");bytes.write(buffer,0,n);} accepted = new JSONObject(bytes.toString("UTF-8")).optBoolean("accepted"); } }
            return new Delivery(response.code(), accepted, delay);
        }
    }

    /**
     * Shuts down the worker, so the instance cannot schedule further work after this call.
     */
    void stop() { if (active != null) active.cancel(); worker.shutdownNow(); }
    // Exponential backoff per attempt, capped at one day, never shorter than the given floor.
    private void defer(JSONObject item, long floor) throws Exception { int attempts = Math.min(16, Math.max(0, item.optInt("attempts")) + 1); long delay = Math.max(floor, Math.min(86_400_000, (1L << Math.min(attempts, 10)) * 60_000L)); queue.defer(item.getJSONObject("payload").getString("reportId"), attempts, System.currentTimeMillis() + delay, false); }
}
