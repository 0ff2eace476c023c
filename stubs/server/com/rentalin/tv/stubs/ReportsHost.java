// Stand-in for the reports endpoint (https://reports.example/api/reports): checks the caller (an unexpired
// Firebase id token as Bearer, or an X-Report-Client-ID) and the report against the rules of stubs/data/reports.json,
// keeps accepted reports in memory, and answers 503 with Retry-After while an outage set through the server lasts.
// GET /api/reports/received lists what was accepted; POST /api/reports/outage {"count":n,"retryAfter":s} starts an
// outage of the next n reports.
package com.rentalin.tv.stubs;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Iterator;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

final class ReportsHost implements Function<RecordedRequest, MockResponse> {
    private static final String UUID = "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}";
    private final JSONArray received = new JSONArray();
    private int outage;
    private long retryAfter;

    @Override public synchronized MockResponse apply(RecordedRequest request) {
        try {
            String path = request.getPath().replaceFirst("\\?.*", "");
            String method = request.getMethod();
            if ("GET".equals(method) && "/api/reports/received".equals(path)) return StandIns.json(new JSONObject().put("reports", received));
            if ("POST".equals(method) && "/api/reports/outage".equals(path)) {
                JSONObject body = new JSONObject(request.getBody().readUtf8());
                outage = body.getInt("count");
                retryAfter = body.optLong("retryAfter", 60);
                return StandIns.json(new JSONObject().put("count", outage).put("retryAfter", retryAfter));
            }
            if (!"/api/reports".equals(path)) return status(404, "Not found");
            if (!"POST".equals(method)) return status(405, "Method not allowed");
            String caller = caller(request);
            if (caller == null) return status(401, "Sign in or send a client id");
            if (outage > 0) {
                outage--;
                return status(503, "Try again later").setHeader("Retry-After", String.valueOf(retryAfter));
            }
            JSONObject rules = new JSONObject(StandIns.data("reports.json"));
            if (request.getBodySize() > rules.getLong("maxBodyBytes")) return status(413, "Report is too large");
            JSONObject report;
            try { report = new JSONObject(request.getBody().readString(StandardCharsets.UTF_8)); } catch (Exception error) { return status(400, "Body is not a JSON object"); }
            String problem = problem(report, rules);
            if (problem != null) return status(400, problem);
            // A report sent again (its reply was lost) is accepted once.
            for (int i = 0; i < received.length(); i++) {
                if (received.getJSONObject(i).getJSONObject("report").getString("reportId").equals(report.getString("reportId"))) return accepted();
            }
            received.put(new JSONObject().put("caller", caller).put("report", report));
            return accepted();
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    /** "uid:<uid>" for an unexpired Firebase id token, "client:<id>" for a client id, else null. */
    private static String caller(RecordedRequest request) {
        String authorization = request.getHeader("Authorization");
        if (authorization != null) {
            // The stand-in's id tokens are unsigned JWTs: header.claims. with sub (the uid) and exp.
            String[] parts = authorization.replaceFirst("^Bearer ", "").split("\\.", -1);
            if (!authorization.startsWith("Bearer ") || parts.length != 3) return null;
            try {
                // Unlike Firebase Admin's verifyIdToken, this checks no signature, audience or
                // issuer, only that exp lies ahead and sub is not empty.
                JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
                boolean valid = claims.optLong("exp") > System.currentTimeMillis() / 1000 && !claims.optString("sub").isEmpty();
                return valid ? "uid:" + claims.getString("sub") : null;
            } catch (Exception error) {
                return null;
            }
        }
        String client = request.getHeader("X-Report-Client-ID");
        return client != null && client.matches(UUID) ? "client:" + client : null;
    }

    private static String problem(JSONObject report, JSONObject rules) throws Exception {
        if (report.optInt("schemaVersion") != rules.getInt("schemaVersion")) return "Unknown schemaVersion";
        if (!report.optString("reportId").matches(UUID)) return "reportId must be a UUID";
        if (!contains(rules.getJSONArray("kinds"), report.optString("kind"))) return "Unknown kind";
        if (!contains(rules.getJSONArray("platforms"), report.optString("platform"))) return "Unknown platform";
        if (report.optString("appVersion").isEmpty() || !(report.opt("occurredAt") instanceof Number)) return "appVersion and occurredAt are required";
        if ("bug".equals(report.getString("kind"))) {
            if (report.optString("description").isEmpty()) return "A bug report needs a description";
            if (!contains(rules.getJSONArray("categories"), report.optString("category"))) return "Unknown category";
        }
        JSONObject limits = rules.getJSONObject("maxFieldChars");
        for (Iterator<String> names = limits.keys(); names.hasNext(); ) {
            String name = names.next();
            if (report.optString(name).length() > limits.getInt(name)) return name + " is too long";
        }
        return null;
    }

    private static boolean contains(JSONArray values, String value) {
        for (int i = 0; i < values.length(); i++) if (values.optString(i).equals(value)) return true;
        return false;
    }

    private static MockResponse accepted() throws Exception {
        return StandIns.json(new JSONObject().put("accepted", true)).setResponseCode(202);
    }

    private static MockResponse status(int code, String error) throws Exception {
        return StandIns.json(new JSONObject().put("accepted", false).put("error", error)).setResponseCode(code);
    }
}
