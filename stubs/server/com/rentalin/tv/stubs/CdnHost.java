// Stand-in for the file host https://cdn.example: serves the subtitle texts of stubs/data/cdn.json in their
// charset (declared in Content-Type unless "declared" is false), "<file>.gz" as that file gzip'd and
// "<name>.zip" as an archive of a readme and every file "<name>.*", all made at request time.
package com.rentalin.tv.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.function.Function;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lookups run in order: an exact listed file, then the gzip of a listed file, then a zip of files
 * sharing a name prefix, and otherwise 404.
 */
final class CdnHost implements Function<RecordedRequest, MockResponse> {
    @Override public MockResponse apply(RecordedRequest request) {
        if (!"GET".equals(request.getMethod())) return new MockResponse().setResponseCode(405);
        // The query is dropped and so is the leading slash, so "/subs/a.srt" becomes the key
        // "subs/a.srt" in files.
        String path = request.getPath().replaceAll("\\?.*$", "").substring(1);
        try {
            JSONObject files = new JSONObject(StandIns.data("cdn.json")).getJSONObject("files");
            JSONObject file = files.optJSONObject(path);
            if (file != null) {
                String charset = file.optString("charset", "UTF-8");
                // Any file not ending in .vtt is labelled as SubRip.
                String type = path.endsWith(".vtt") ? "text/vtt" : "application/x-subrip";
                // When "declared" is false, the charset parameter is left out of Content-Type.
                return body(bytes(file), file.optBoolean("declared", true) ? type + "; charset=" + charset : type);
            }
            // "subs/a.srt.gz" is served only when "subs/a.srt" is listed.
            if (path.endsWith(".gz") && files.optJSONObject(path.substring(0, path.length() - 3)) != null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
                    gzip.write(bytes(files.getJSONObject(path.substring(0, path.length() - 3))));
                }
                // The gzip stream is closed by try-with-resources before the bytes are read, so
                // its trailer is already in the output.
                return body(out.toByteArray(), "application/gzip");
            }
            if (path.endsWith(".zip")) {
                // The base keeps its trailing dot: "subs/film.zip" gives "subs/film.", which
                // matches "subs/film.en.srt" but not "subs/filmx.srt".
                String base = path.substring(0, path.length() - 3);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                boolean found = false;
                try (ZipOutputStream zip = new ZipOutputStream(out)) {
                    // The readme goes in every archive, but the archive is sent only if a file
                    // matched, so a zip with just the readme is 404.
                    zip.putNextEntry(new ZipEntry("readme.txt"));
                    zip.write("Subtitles from cdn.example".getBytes(StandardCharsets.UTF_8));
                    for (Iterator<String> names = files.keys(); names.hasNext();) {
                        String name = names.next();
                        if (!name.startsWith(base)) continue;
                        found = true;
                        // Entries are named by their last path segment only.
                        zip.putNextEntry(new ZipEntry(name.substring(name.lastIndexOf('/') + 1)));
                        zip.write(bytes(files.getJSONObject(name)));
                    }
                }
                if (found) return body(out.toByteArray(), "application/zip");
            }
        } catch (IOException | JSONException error) {
            throw new IllegalStateException(error);
        }
        return new MockResponse().setResponseCode(404);
    }

    /** The text in the file's charset; "UTF-16" starts with its byte order mark. */
    private static byte[] bytes(JSONObject file) throws JSONException {
        return file.getString("text").getBytes(Charset.forName(file.optString("charset", "UTF-8")));
    }

    private static MockResponse body(byte[] bytes, String type) {
        return new MockResponse().setHeader("Content-Type", type).setBody(new Buffer().write(bytes));
    }
}
