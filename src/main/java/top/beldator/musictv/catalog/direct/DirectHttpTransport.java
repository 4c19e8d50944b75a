/*
 * Fetches a URL, with optional headers, through one static OkHttp client and returns the body as
 * text or as a JSON object. getJson layers parsing over getText. A bad address, a non-2xx status,
 * a missing body, or a body that isn't a JSON object therefore all surface as IOException.
 */
package top.beldator.musictv.catalog.direct;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/** Plain GETs to the music platforms; any failure (network, status, body) is an IOException. */
public final class DirectHttpTransport {
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build();

    public JsonObject getJson(String url) throws IOException {
        return getJson(url, Collections.<String, String>emptyMap());
    }

    public JsonObject getJson(String url, Map<String, String> headers) throws IOException {
        String text = getText(url, headers);
        try {
            // Malformed JSON, a JSON array and a JSON primitive all throw at runtime; each becomes
            // an IOException carrying the address.
            return JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException exception) {
            throw new IOException("目录响应不是 JSON 对象: " + url, exception);
        }
    }

    public String getText(String url, Map<String, String> headers) throws IOException {
        Request.Builder request;
        try {
            // OkHttp rejects malformed or non-http(s) URLs with IllegalArgumentException.
            request = new Request.Builder().url(url);
        } catch (IllegalArgumentException exception) {
            throw new IOException("无效的目录地址: " + url, exception);
        }
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                // header() replaces any earlier value of the same name.
                request.header(header.getKey(), header.getValue());
            }
        }
        // try-with-resources closes the response, and its body with it, after the text is read or
        // the error is thrown.
        try (Response response = CLIENT.newCall(request.build()).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                throw new IOException("HTTP " + response.code() + ": " + url);
            }
            return body.string();
        }
    }
}
