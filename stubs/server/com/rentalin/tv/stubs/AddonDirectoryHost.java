// Stand-in for the add-on directory at https://v3-cinemeta.strem.io/addon_catalog/all/<kind>.json: the
// entries of stubs/data/addon-directory.json as {addons:[{transportUrl, manifest}]}, each add-on.example
// entry carrying the manifest that AddonHost serves for it.
package com.rentalin.tv.stubs;

import java.util.function.Function;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AddonDirectoryHost implements Function<RecordedRequest, MockResponse> {
    /** The directory list of this kind ("official", "community"), or null when there is none. */
    static JSONArray addons(String kind) throws JSONException {
        JSONArray entries = new JSONObject(StandIns.data("addon-directory.json")).optJSONArray(kind);
        if (entries == null) return null;
        JSONArray result = new JSONArray();
        for (int index = 0; index < entries.length(); index++) {
            JSONObject entry = new JSONObject(entries.getJSONObject(index).toString());
            String[] url = entry.optString("transportUrl").split("/");
            // https://addon.example/<name>/manifest.json (or stremio://) splits into 5 parts.
            if (url.length == 5 && "addon.example".equals(url[2]) && "manifest.json".equals(url[4])) {
                JSONObject addon = AddonHost.addon(url[3]);
                if (addon != null) entry.put("manifest", addon.getJSONObject("manifest"));
            }
            result.put(entry);
        }
        return result;
    }

    @Override public MockResponse apply(RecordedRequest request) {
        try { return answer(request); } catch (JSONException error) { throw new IllegalStateException(error); }
    }

    private static MockResponse answer(RecordedRequest request) throws JSONException {
        java.util.regex.Matcher path = java.util.regex.Pattern.compile("/addon_catalog/all/([a-z]+)\\.json")
                .matcher(request.getPath().replaceAll("\\?.*$", ""));
        JSONArray addons = path.matches() ? addons(path.group(1)) : null;
        return addons == null ? new MockResponse().setResponseCode(404) : StandIns.json(new JSONObject().put("addons", addons));
    }
}
