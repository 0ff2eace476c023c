/*
 * Tests Reports end to end: capturing uncaught crashes into the queue, waiting for the first-start
 * notice before uploading, backing off after server outages, delivering to the reports endpoint,
 * and turning reporting off. The reports server at reports.example is controlled over HTTP. One
 * path starts an outage with a failure count and a Retry-After, and another lists the reports
 * received. Uploads run in the background, so await polls the queue.
 */
package com.rentalin.tv.reporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.rentalin.tv.stubs.StandIns;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

@RunWith(RobolectricTestRunner.class)
public class ReportUploadTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * A condition that may throw while the queue or server is not ready yet.
     */
    interface Check { boolean ok() throws Exception; }

    @Before
    public void start() throws Exception { StandIns.start(); }

    private static void await(Check check) throws Exception {
        // Polls up to 500 times, 10 ms apart, for about 5 s, treating exceptions as not yet. The
        // final check lets a false result or an exception fail the test.
        for (int i = 0; i < 500; i++) { try { if (check.ok()) return; } catch (Exception retry) {} Thread.sleep(10); }
        assertTrue(check.ok());
    }

    /** A request to the reports stand-in itself: its outage control or its list of received reports. */
    private static JSONObject server(String path, String body) throws Exception {
        Request.Builder request = new Request.Builder().url("https://reports.example" + path);
        // With a body the request is a POST to a control path; with null it is a GET.
        if (body != null) request.post(RequestBody.create(MediaType.parse("application/json"), body));
        // try-with-resources closes the response after its body is read as JSON.
        try (Response response = new OkHttpClient().newCall(request.build()).execute()) { return new JSONObject(response.body().string()); }
    }

    private static JSONObject received(String reportId) throws Exception {
        JSONArray reports = server("/api/reports/received", null).getJSONArray("reports");
        // Returns the delivery record, including its caller, for the report with this id, or null.
        for (int i = 0; i < reports.length(); i++) if (reports.getJSONObject(i).getJSONObject("report").getString("reportId").equals(reportId)) return reports.getJSONObject(i);
        return null;
    }

    /**
     * The first queued entry: its payload carries the reportId, and the entry tracks attempts and
     * nextAttempt.
     */
    private static JSONObject first(Reports reports) throws Exception { return reports.queue.snapshot().getJSONObject(0); }

    private static void crash(String message) throws InterruptedException {
        // Thrown on a new thread so it reaches the default uncaught handler; join waits until
        // handling is done.
        Thread thread = new Thread(() -> { throw new IllegalStateException(message); });
        thread.start();
        thread.join();
    }

    @Test
    public void crashIsUploadedOnTheNextRunAfterBackingOff() throws Exception {
        List<Throwable> handedOn = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        // Records the errors that Reports passes on, so no real process death happens; the
        // original handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> handedOn.add(error));
        try {
            // A previous run crashes: its handler queues the report and hands the error on.
            Reports previous = new Reports(app, null);
            previous.install();
            crash("first");
            assertEquals(1, handedOn.size());
            String id = first(previous).getJSONObject("payload").getString("reportId");

            // This run: the crash waits for the first start's notice, then meets an outage and waits the server's
            // Retry-After. (The app's own instance, Reports.get(app), was made before the stand-ins' TLS was set up.)
            Reports reports = new Reports(app, null);
            // A fresh instance reads the queue left by previous, as a new run would, and the
            // notice still needs acknowledging.
            assertTrue(reports.noticeNeeded());
            // The next request fails once with a Retry-After of 300 s.
            server("/api/reports/outage", "{\"count\":1,\"retryAfter\":300}");
            long before = System.currentTimeMillis();
            // Acknowledging the notice starts the upload, which meets the outage.
            reports.acknowledgeNotice();
            await(() -> first(reports).getInt("attempts") == 1);
            // nextAttempt honours the 300,000 ms Retry-After.
            assertTrue(first(reports).getLong("nextAttempt") >= before + 300_000);
            // retry sends now despite nextAttempt; the outage is used up, so the report is
            // delivered.
            reports.retry();
            await(() -> reports.queue.snapshot().length() == 0);
            JSONObject delivered = received(id);
            assertEquals("crash", delivered.getJSONObject("report").getString("kind"));
            assertTrue(delivered.getString("caller").startsWith("client:"));

            // Turning automatic reports off drops the unsent crash, and later crashes are not captured.
            crash("second");
            // The second crash is queued while reporting is still on.
            assertEquals(1, reports.queue.snapshot().length());
            reports.setEnabled(false);
            crash("third");
            // Disabling dropped the queued second crash and the third was not captured, yet all
            // three errors were handed on.
            assertEquals(0, reports.queue.snapshot().length());
            assertEquals(3, handedOn.size());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }

    @Test
    public void backoffDoublesWithEachAttemptAndStaysWithinADay() throws Exception {
        Reports reports = new Reports(app, null);
        reports.capture(new RuntimeException());
        String id = first(reports).getJSONObject("payload").getString("reportId");
        // The fifth attempt waits 2^5 minutes when the server asks for less...
        reports.queue.defer(id, 4, 0, false);
        server("/api/reports/outage", "{\"count\":1,\"retryAfter\":90}");
        long before = System.currentTimeMillis();
        reports.acknowledgeNotice();
        await(() -> first(reports).getInt("attempts") == 5);
        long wait = first(reports).getLong("nextAttempt") - before;
        // 2^5 minutes is 32 minutes, or 1,920,000 ms, longer than the 90 s asked; the 5 s slack
        // covers the time before the attempt.
        assertTrue(wait >= 32 * 60_000 && wait < 32 * 60_000 + 5_000);
        // ...and never more than a day, whatever the server asks.
        reports.queue.defer(id, 5, 0, false);
        // 200,000 s is more than a day, and 2^6 minutes is only 64, so the wait lands on the cap
        // of 86,400,000 ms.
        server("/api/reports/outage", "{\"count\":1,\"retryAfter\":200000}");
        before = System.currentTimeMillis();
        // flush sends at once, without another acknowledgement.
        reports.flush();
        await(() -> first(reports).getInt("attempts") == 6);
        wait = first(reports).getLong("nextAttempt") - before;
        assertTrue(wait >= 86_400_000 && wait < 86_400_000 + 5_000);
    }
}
