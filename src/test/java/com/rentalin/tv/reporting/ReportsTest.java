/*
 * Checks Reports using a delivery lambda that records each uploaded payload in sent and answers
 * with the current status, so a test steers outcomes by changing that field between calls. The
 * tests cover four behaviours: bug reports upload at once with email addresses removed, crash
 * reports wait for acknowledgeNotice, failed uploads get backoff bookkeeping in the queue, and
 * setEnabled(false) drops only crashes. Uploads finish asynchronously, so every assertion about
 * sent or the queue goes through await.
 */
package com.rentalin.tv.reporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
    /**
     * Filled by the delivery lambda while the test polls it, so a list that is safe to read during
     * writes is used.
     */
    private final List<JSONObject> sent = new CopyOnWriteArrayList<>();
    /**
     * Volatile so a status the test sets is seen by the delivery lambda. Only 202 counts as
     * accepted. The third Delivery argument, 120000, is the delay the backoff test expects
     * nextAttempt to move forward by.
     */
    private volatile int status = 202;
    private final Context context = RuntimeEnvironment.getApplication();
    private final Reports reports = new Reports(context, (payload, token, installation) -> {
        sent.add(new JSONObject(payload));
        return new Reports.Delivery(status, status == 202, 120_000);
    });

    /**
     * Polls every 10 ms for up to 500 rounds, about five seconds, then asserts once more so a
     * timeout fails on the condition's final value.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) Thread.sleep(10);
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Returns a queue entry, which wraps the report under payload next to bookkeeping such as
     * attempts, nextAttempt, invalid and blocked.
     */
    private JSONObject queued(int index) throws Exception { return reports.queue.snapshot().getJSONObject(index); }

    @Test
    public void bugReportsUploadAtOnceAndCrashReportsWaitForTheNotice() throws Exception {
        reports.capture(new IllegalStateException("failed at https://host.example/path"));
        reports.sendBug("Playback", "Stops after a minute, mail me at someone@example.com", (ok, message) -> {});
        await(() -> sent.size() == 1);
        assertEquals("bug", sent.get(0).getString("kind"));
        assertEquals("Stops after a minute, mail me at [email removed]", sent.get(0).getString("description"));
        // The crash captured before the bug report is still queued, because it is held until the
        // notice is acknowledged.
        assertEquals(1, reports.queue.snapshot().length());

        reports.acknowledgeNotice();
        await(() -> sent.size() == 2);
        assertEquals("crash", sent.get(1).getString("kind"));
        assertTrue(sent.get(1).getString("stack").startsWith("java.lang.IllegalStateException"));
        await(() -> { try { return reports.queue.snapshot().length() == 0; } catch (Exception e) { return false; } });
    }

    @Test
    public void failedUploadsBackOffAndRejectedReportsStayBlocked() throws Exception {
        status = 503;
        long before = System.currentTimeMillis();
        reports.sendBug("Other", "First", (ok, message) -> {});
        // A 503 keeps the report queued with one attempt counted, and nextAttempt lands at least
        // 120000 ms past the moment before sending.
        await(() -> { try { return reports.queue.snapshot().length() == 1 && queued(0).getInt("attempts") == 1; } catch (Exception e) { return false; } });
        assertTrue(queued(0).getLong("nextAttempt") >= before + 120_000);

        status = 413;
        reports.sendBug("Other", "Second", (ok, message) -> {});
        // A 413 marks the second report invalid instead of scheduling another attempt.
        await(() -> { try { return reports.queue.snapshot().length() == 2 && queued(1).optBoolean("invalid"); } catch (Exception e) { return false; } });

        status = 202;
        // After retry with a 202 answer, the first report is sent and removed, while the invalid
        // one stays and is now flagged blocked.
        reports.retry();
        await(() -> { try { return reports.queue.snapshot().length() == 1; } catch (Exception e) { return false; } });
        assertEquals("Second", queued(0).getJSONObject("payload").getString("description"));
        assertTrue(queued(0).getBoolean("blocked"));
    }

    @Test
    public void turningReportsOffDropsQueuedCrashesButKeepsBugReports() throws Exception {
        ReportQueue queue = reports.queue;
        reports.capture(new RuntimeException());
        // Adds an entry straight to the queue with a kind and the owner argument guest, bypassing
        // capture.
        queue.add(new JSONObject().put("reportId", "bug-1").put("kind", "bug"), "guest");
        reports.setEnabled(false);
        JSONArray left = queue.snapshot();
        assertEquals(1, left.length());
        assertEquals("bug", left.getJSONObject(0).getJSONObject("payload").getString("kind"));
    }
}
