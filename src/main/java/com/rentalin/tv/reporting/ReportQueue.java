/*
 * Keeps pending reports as a JSON array in one file that is rewritten whole on each change through
 * AtomicFile, so a failed write leaves the previous contents. Every public method that edits
 * entries is synchronized and does read, change and write in one step. Each stored entry wraps the
 * payload with its identity and retry state (attempts, nextAttempt, blocked and, once set,
 * invalid). Entries are matched by the payload's reportId. The static clean helper scrubs free
 * text on its own, without touching the file.
 */
package com.rentalin.tv.reporting;

import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ReportQueue {
    /**
     * Checked only in add, since the other edits never grow the array.
     */
    public static final int MAX_REPORTS = 30;

    private final AtomicFile file;

    public ReportQueue(File dir) {
        file = new AtomicFile(new File(dir, "reports.json"));
    }

    /**
     * Applies the redactions in order, so URLs go first and an address inside a URL goes with it;
     * null becomes an empty string. The limit is applied after trimming: "Bearer abc" with limit 8
     * yields "Bearer [". A negative limit makes substring throw.
     */
    public static String clean(String text, int limit) {
        String value = text == null ? "" : text;
        value = value.replaceAll("(?i)https?://[^\\s<>\"']+", "[URL removed]");
        value = value.replaceAll("[\\w.+-]+@[\\w.-]+\\.[A-Za-z]{2,}", "[email removed]");
        value = value.replaceAll("(?i)\\bBearer\\s+\\S+", "Bearer [removed]");
        value = value.replaceAll("\\beyJ[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+\\b", "[token removed]");
        // Drops the rest of the line after a key name followed by ":" or "=", keeping the key as
        // written; for example, "api_key: abc def" becomes "api_key=[removed]".
        value = value.replaceAll("(?i)\\b(password|(?:access[_-]?|refresh[_-]?|id[_-]?)?token|(?:client[_-]?)?secret|authorization|cookie|api[_-]?key)\\b[\"']?\\s*[:=]\\s*[^\\r\\n]+", "$1=[removed]");
        value = value.replaceAll("(?i)(?:[A-Z]:\\\\Users\\\\|/Users/|/home/)[^\\\\/\\s]+", "[user directory]");
        // Strip remaining control characters.
        value = value.replaceAll("[\\x00-\\x08\\x0b\\x0c\\x0e-\\x1f]", "").trim();
        // Tab, newline and carriage return survive the control-character strip; truncation counts
        // UTF-16 chars and can split a surrogate pair.
        return value.length() > limit ? value.substring(0, limit) : value;
    }

    /**
     * A missing file reads as an empty queue. Content over 1,200,000 bytes throws instead of
     * loading, so operations that read keep failing until clear deletes the file.
     */
    private JSONArray read() throws Exception {
        if (!file.getBaseFile().exists()) return new JSONArray();
        // Bounded read; callers hold the queue lock.
        try (InputStream input = file.openRead();
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            for (int count; (count = input.read(buffer)) != -1;) {
                // Checked before appending, so the buffer never passes the limit; for example,
                // 1,195,000 held bytes plus an 8192-byte chunk throws.
                if (out.size() + count > 1200000) {
                    throw new IOException("Report queue is too large");
                }
                out.write(buffer, 0, count);
            }
            return new JSONArray(out.toString("UTF-8"));
        }
    }

    /**
     * startWrite writes to a separate file and finishWrite swaps it in; failWrite discards the
     * partial file so the old queue stays readable, and the exception is rethrown.
     */
    private void write(JSONArray array) throws Exception {
        FileOutputStream out = null;
        try {
            out = file.startWrite();
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
            file.finishWrite(out);
        } catch (Exception e) {
            if (out != null) file.failWrite(out);
            throw e;
        }
    }

    /**
     * Rejects a payload whose UTF-8 JSON exceeds 32768 bytes before touching the file, then
     * appends a fresh entry. Duplicate reportIds are not checked.
     */
    public synchronized void add(JSONObject payload, String identity) throws Exception {
        if (payload.toString().getBytes(StandardCharsets.UTF_8).length > 32768) {
            throw new IOException("Report is too large");
        }
        JSONArray array = read();
        // Nothing is evicted, so entries must be removed or cleared before more can be added.
        if (array.length() >= MAX_REPORTS) throw new IOException("Report storage is temporarily full. Please try again later.");
        array.put(new JSONObject()
                .put("payload", payload)
                .put("identity", identity)
                .put("attempts", 0)
                .put("nextAttempt", 0)
                .put("blocked", false));
        write(array);
    }

    /**
     * Returns a freshly parsed array, so changes the caller makes to it do not reach the file.
     */
    public synchronized JSONArray snapshot() throws Exception {
        return read();
    }

    public synchronized void remove(String reportId) throws Exception {
        change(reportId, null);
    }

    /**
     * Updates only the first matching entry; an unknown id still rewrites the file unchanged, and
     * a payload without reportId makes getString throw.
     */
    public synchronized void defer(String reportId, int attempts, long nextAttempt, boolean blocked) throws Exception {
        JSONArray array = read();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            if (item.getJSONObject("payload").getString("reportId").equals(reportId)) {
                item.put("attempts", attempts)
                        .put("nextAttempt", nextAttempt)
                        .put("blocked", blocked);
                break;
            }
        }
        write(array);
    }

    /**
     * Drops an entry when it matches either non-null filter; with both null, every entry is kept.
     * remove passes only the id and clearCrashes only the kind "crash".
     */
    private void change(String reportId, String kindToRemove) throws Exception {
        JSONArray array = read();
        JSONArray kept = new JSONArray();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            JSONObject payload = item.getJSONObject("payload");
            if ((reportId == null || !reportId.equals(payload.getString("reportId")))
                    && (kindToRemove == null || !kindToRemove.equals(payload.getString("kind")))) {
                kept.put(item);
            }
        }
        write(kept);
    }

    public synchronized void clearCrashes() throws Exception {
        change(null, "crash");
    }

    /**
     * Deletes the file and its backup without parsing, so this works even when read would throw,
     * and the next read starts empty.
     */
    public synchronized void clear() {
        file.delete();
    }

    public synchronized void retryPaused() throws Exception {
        JSONArray array = read();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            // Entries marked invalid stay blocked; all others get a fresh retry schedule.
            if (!item.optBoolean("invalid")) {
                item.put("blocked", false).put("attempts", 0).put("nextAttempt", 0);
            }
        }
        write(array);
    }

    /**
     * Marks every matching entry both blocked and invalid, which retryPaused then leaves alone;
     * unlike defer, it does not stop at the first match.
     */
    public synchronized void invalid(String reportId) throws Exception {
        JSONArray array = read();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            if (reportId.equals(item.getJSONObject("payload").getString("reportId"))) {
                item.put("blocked", true).put("invalid", true);
            }
        }
        write(array);
    }
}
