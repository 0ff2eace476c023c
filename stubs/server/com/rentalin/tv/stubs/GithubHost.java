// Stand-in for GitHub's releases API (api.github.com): a repository's latest release, and its assets' bytes (generated,
// as long as the asset's size says). Read at each request from stubs/data/releases.json ({"owner/repo": [releases]}),
// or from the releases.json in the folder that the system property rentalin.stubs.github names, when it is set.
package com.rentalin.tv.stubs;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public final class GithubHost implements Function<RecordedRequest, MockResponse> {
    /** A folder holding another releases.json to serve instead of stubs/data's. */
    public static final String FOLDER = "rentalin.stubs.github";
    private static final Pattern LATEST = Pattern.compile("/repos/([^/]+/[^/]+)/releases/latest");

    @Override public MockResponse apply(RecordedRequest request) {
        try {
            String path = request.getPath().replaceFirst("\\?.*", "");
            JSONObject data = new JSONObject(read());
            Matcher latest = LATEST.matcher(path);
            if (latest.matches()) {
                // GitHub's "latest" is the most recently published release; a repository without one is not found.
                JSONArray releases = data.optJSONArray(latest.group(1));
                JSONObject newest = null;
                for (int i = 0; releases != null && i < releases.length(); i++) {
                    JSONObject release = releases.getJSONObject(i);
                    // Unlike GitHub, whose latest release leaves out drafts and prereleases, this
                    // takes the greatest published_at of all listed releases, compared as text.
                    if (newest == null || release.getString("published_at").compareTo(newest.getString("published_at")) > 0) newest = release;
                }
                return newest == null ? notFound() : StandIns.json(newest);
            }
            for (Iterator<String> repos = data.keys(); repos.hasNext(); ) {
                JSONArray releases = data.getJSONArray(repos.next());
                for (int i = 0; i < releases.length(); i++) {
                    JSONArray assets = releases.getJSONObject(i).optJSONArray("assets");
                    for (int j = 0; assets != null && j < assets.length(); j++) {
                        JSONObject asset = assets.getJSONObject(j);
                        if (URI.create(asset.getString("browser_download_url")).getRawPath().equals(path)) return bytes(asset);
                    }
                }
            }
            return notFound();
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    private static String read() throws Exception {
        String folder = System.getProperty(FOLDER);
        return folder == null ? StandIns.data("releases.json")
                : new String(Files.readAllBytes(Paths.get(folder, "releases.json")), StandardCharsets.UTF_8);
    }

    private static MockResponse bytes(JSONObject asset) throws Exception {
        Buffer body = new Buffer();
        int seed = asset.getString("name").hashCode();
        // GitHub serves the uploaded file through a redirect; here the body is size bytes, byte i
        // being the low 8 bits of the name's hashCode plus 31·i, so a seed of 0 gives 0, 31, 62,
        // 93.
        for (int i = 0; i < asset.getInt("size"); i++) body.writeByte(seed + i * 31);
        return new MockResponse().setHeader("Content-Type", "application/octet-stream").setBody(body);
    }

    private static MockResponse notFound() throws Exception {
        return StandIns.json(new JSONObject().put("message", "Not Found")).setResponseCode(404);
    }
}
