/*
 * Checks ReportQueue's limits in the app's no-backup directory. A report's JSON must fit in 32,768
 * bytes counted as UTF-8, the queue refuses more than MAX_REPORTS entries, and an oversized
 * reports.json blocks both reads and adds until clear is called.
 */
package com.rentalin.tv.reporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ReportQueueTest {
    @Test
    public void queueHoldsThirtyReportsOf32KiBInAFileOfAtMost1200000Bytes() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getNoBackupFilesDir();
        ReportQueue queue = new ReportQueue(dir);
        // {"d":"…"} of 32,768 bytes fits; one two-byte character makes it 32,769 bytes in as many characters as before.
        String full = "x".repeat(32_760);
        assertThrows(IOException.class, () -> queue.add(new JSONObject().put("d", "\u00e9" + full.substring(1)), "guest"));
        // Fills the queue to MAX_REPORTS with the largest report allowed.
        for (int i = 0; i < ReportQueue.MAX_REPORTS; i++) queue.add(new JSONObject().put("d", full), "guest");
        // A full queue refuses the 31st report and keeps the 30 it has.
        assertThrows(IOException.class, () -> queue.add(new JSONObject().put("d", "x"), "guest"));
        assertEquals(30, queue.snapshot().length());

        // A file over 1,200,000 bytes is not read at all until it is cleared.
        Files.write(new File(dir, "reports.json").toPath(), ("[\"" + "x".repeat(1_200_000) + "\"]").getBytes(StandardCharsets.UTF_8));
        // 1,200,000 x's plus the brackets and quotes make 1,200,004 bytes, over the limit, so
        // snapshot refuses the file.
        assertThrows(IOException.class, queue::snapshot);
        assertThrows(IOException.class, () -> queue.add(new JSONObject().put("d", "x"), "guest"));
        // clear discards the oversized file, after which the queue works again.
        queue.clear();
        queue.add(new JSONObject().put("d", "x"), "guest");
        assertEquals(1, queue.snapshot().length());
    }
}
