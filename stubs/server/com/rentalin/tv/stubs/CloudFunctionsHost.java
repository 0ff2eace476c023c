// Stand-in for the account cloud functions at https://cloud-functions.example/api/v1/account/tracking/{trakt|simkl}:
// each Firebase user's shared tracker credential, kept in memory. GET reads it, POST {"credential"} publishes it
// (with "migrate": true only when there is none yet), DELETE disables it (it then exists, disabled). The caller is the
// user of the Firebase id token (Authorization: Bearer); the Firebase stand-in's tokens are unsigned JWTs whose payload
// carries sub/user_id and exp.
package com.rentalin.tv.stubs;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONException;
import org.json.JSONObject;

final class CloudFunctionsHost implements Function<RecordedRequest, MockResponse> {
    private static final String PATH = "/api/v1/account/tracking/";
    /** By "uid/provider": {"enabled", "credential"}. */
    private final Map<String, JSONObject> shared = new HashMap<>();

    @Override public synchronized MockResponse apply(RecordedRequest request) {
        try { return answer(request); } catch (JSONException error) { throw new IllegalStateException(error); }
    }

    private MockResponse answer(RecordedRequest request) throws JSONException {
        String path = request.getRequestUrl().encodedPath(), provider = path.substring(Math.min(path.length(), PATH.length()));
        if (!path.startsWith(PATH) || !provider.equals("trakt") && !provider.equals("simkl")) return TrackingHost.error(404, "not_found");
        String uid = user(request.getHeader("Authorization"));
        if (uid == null) return TrackingHost.error(401, "unauthenticated");
        String key = uid + "/" + provider, method = request.getMethod(), text = request.getBody().readUtf8().trim();
        if (method.equals("POST")) {
            JSONObject body = text.startsWith("{") ? new JSONObject(text) : new JSONObject();
            JSONObject credential = body.optJSONObject("credential");
            if (credential == null || credential.optString("access_token").isEmpty()) return TrackingHost.error(400, "credential_required");
            if (!body.optBoolean("migrate") || !shared.containsKey(key)) shared.put(key, new JSONObject().put("enabled", true).put("credential", credential));
        } else if (method.equals("DELETE")) {
            shared.put(key, new JSONObject().put("enabled", false));
        } else if (!method.equals("GET")) {
            return TrackingHost.error(405, "method_not_allowed");
        }
        JSONObject state = shared.get(key);
        JSONObject reply = new JSONObject().put("exists", state != null).put("enabled", state != null && state.getBoolean("enabled"));
        if (reply.getBoolean("enabled")) reply.put("credential", state.getJSONObject("credential"));
        return StandIns.json(reply);
    }

    /** The uid of an unexpired id token, else null. */
    private static String user(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) return null;
        String[] parts = authorization.substring(7).trim().split("\\.");
        try {
            // Unlike Firebase Admin's verifyIdToken, this checks no signature, audience or issuer,
            // only that exp has not passed and that user_id, else sub, is not empty.
            JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
            String uid = claims.optString("user_id", claims.optString("sub"));
            return uid.isEmpty() || claims.optLong("exp") * 1000 < System.currentTimeMillis() ? null : uid;
        } catch (RuntimeException | JSONException malformed) {
            return null;
        }
    }
}
