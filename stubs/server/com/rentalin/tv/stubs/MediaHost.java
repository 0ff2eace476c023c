// Stand-in for a media host with its own Stremio stream add-on at https://media.example/manifest.json: the
// manifest and streams of stubs/data/media.json, and under /files/ each listed file as a PCM WAV tone of its
// length, rate and pitch, made at request time; anything else is 404.
package com.rentalin.tv.stubs;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.function.Function;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MediaHost implements Function<RecordedRequest, MockResponse> {
    @Override public MockResponse apply(RecordedRequest request) {
        try { return answer(request); } catch (JSONException error) { throw new IllegalStateException(error); }
    }

    private static MockResponse answer(RecordedRequest request) throws JSONException {
        String path = request.getPath().replaceAll("\\?.*$", "");
        JSONObject data = new JSONObject(StandIns.data("media.json"));
        if (!"GET".equals(request.getMethod())) return new MockResponse().setResponseCode(405);
        if (path.equals("/manifest.json")) return StandIns.json(data.getJSONObject("manifest"));
        // /stream/<type>/<id>.json
        if (path.startsWith("/stream/") && path.endsWith(".json")) {
            String id = AddonHost.decode(path.substring(path.lastIndexOf('/') + 1, path.length() - 5));
            JSONArray streams = data.getJSONObject("streams").optJSONArray(id);
            return StandIns.json(new JSONObject().put("streams", streams == null ? new JSONArray() : streams));
        }
        JSONObject file = path.startsWith("/files/") ? data.getJSONObject("files").optJSONObject(path.substring(7)) : null;
        if (file == null) return new MockResponse().setResponseCode(404);
        byte[] wav = wav(file.getInt("seconds"), file.getInt("rate"), file.getInt("hz"));
        return new MockResponse().setHeader("Content-Type", "audio/wav").setBody(new Buffer().write(wav));
    }

    /** 16-bit mono PCM: a RIFF header, then a sine tone. */
    static byte[] wav(int seconds, int rate, int hz) {
        int bytes = seconds * rate * 2;
        ByteBuffer out = ByteBuffer.allocate(44 + bytes).order(ByteOrder.LITTLE_ENDIAN);
        out.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + bytes).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2)
                .putShort((short) 16).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(bytes);
        for (int i = 0; i < bytes / 2; i++) out.putShort((short) (Math.sin(2 * Math.PI * hz * i / rate) * 8000));
        return out.array();
    }
}
