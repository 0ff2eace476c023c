// Stand-in for the intro-range API at https://api.streamapp.example/v1/introdb/intro?imdb_id=&season=&episode=:
// the range of stubs/data/introdb.json for that series id and "season:episode", 404 when there is none.
package com.rentalin.tv.stubs;

import java.util.function.Function;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONException;
import org.json.JSONObject;

final class IntroDbHost implements Function<RecordedRequest, MockResponse> {
    @Override public MockResponse apply(RecordedRequest request) {
        try { return answer(request); } catch (JSONException error) { throw new IllegalStateException(error); }
    }

    private static MockResponse answer(RecordedRequest request) throws JSONException {
        // The path already carries the query, and the fixed origin is prepended only so HttpUrl
        // can parse it and decode the parameters.
        HttpUrl url = HttpUrl.parse("https://api.streamapp.example" + request.getPath());
        // A non-GET request is answered 404 here, not 405.
        if (!"GET".equals(request.getMethod()) || !"/v1/introdb/intro".equals(url.encodedPath())) return status(404);
        String id = url.queryParameter("imdb_id"), season = url.queryParameter("season"), episode = url.queryParameter("episode");
        // Any missing parameter is 400. The values are used as given: season 1 and episode 02
        // build the key "1:02", which does not match "1:2".
        if (id == null || season == null || episode == null) return status(400);
        JSONObject series = new JSONObject(StandIns.data("introdb.json")).optJSONObject(id);
        JSONObject range = series == null ? null : series.optJSONObject(season + ":" + episode);
        // The stored range object is returned as it is.
        return range == null ? status(404) : StandIns.json(range);
    }

    private static MockResponse status(int code) {
        return new MockResponse().setResponseCode(code);
    }
}
