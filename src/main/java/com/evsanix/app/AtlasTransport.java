package com.evsanix.app;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.ResponseBody;

/**
 * The Atlas page's media proxy. The page runs on an https origin that may not load plain http, so
 * provider addresses are handed to it as /atlas-media/ addresses of its own origin, and those are
 * fetched natively here.
 */
final class AtlasTransport {
    private static final String MEDIA = "https://misticplay-atlas.invalid/atlas-media/";
    private static final String HOST = "cp-host://";
    private final AtlasActivity activity;
    /**
     * Token to provider address, least recently used first. Only the newest 512 are kept.
     */
    private final Map<String, String> targets = new LinkedHashMap<String, String>(16, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, String> eldest) { return size() > 512; }
    };

    AtlasTransport(AtlasActivity activity) { this.activity = activity; }

    /**
     * Accepts only addresses on the current source's origin, given in full or as cp-host://path
     * relative to the source. Anything else gives "".
     */
    String map(String value) {
        HttpUrl provider = activity.sourceOrigin();
        if (provider == null) return "";
        HttpUrl url = value.startsWith(HOST)
                ? HttpUrl.parse(provider.toString().replaceFirst("/+$", "") + "/" + value.substring(HOST.length()).replaceFirst("^/+", ""))
                : HttpUrl.parse(value);
        if (!sameOrigin(url, provider)) return "";
        return register(url.toString());
    }

    /**
     * No origin check: besides map(), only playlists fetched from the provider (possibly redirected
     * to another host) come here. An address keeps its token, so refreshed playlists reuse theirs.
     */
    private String register(String address) {
        synchronized (targets) {
            String token = null;
            for (Map.Entry<String, String> entry : targets.entrySet()) {
                if (entry.getValue().equals(address)) { token = entry.getKey(); break; }
            }
            if (token == null) token = UUID.randomUUID().toString().replace("-", "");
            targets.put(token, address);
            return MEDIA + token;
        }
    }

    void clear() {
        synchronized (targets) { targets.clear(); }
    }

    /**
     * Streams the mapped address back, forwarding the page's Range header so a video can seek.
     */
    WebResourceResponse intercept(WebResourceRequest request) {
        String path = request.getUrl().getPath();
        String target;
        synchronized (targets) { target = path == null || !path.startsWith("/atlas-media/") ? null : targets.get(path.substring("/atlas-media/".length())); }
        if (target == null) return error(404, "Not Found");
        if (!"GET".equalsIgnoreCase(request.getMethod())) return error(405, "Method Not Allowed");
        try {
            Request.Builder builder = new Request.Builder().url(target);
            for (Map.Entry<String, String> header : NetworkClient.headers(target).entrySet()) builder.header(header.getKey(), header.getValue());
            Map<String, String> asked = request.getRequestHeaders();
            if (asked != null) {
                for (Map.Entry<String, String> header : asked.entrySet()) {
                    if ("Range".equalsIgnoreCase(header.getKey())) builder.header("Range", header.getValue());
                }
            }
            okhttp3.Response response = SecureDns.CLIENT.newCall(builder.build()).execute();
            int status = response.code();
            if (status != 200 && status != 206) {
                response.close();
                boolean passed = status >= 400 && status <= 599 && !response.message().isEmpty();
                return error(passed ? status : 502, passed ? response.message() : "Bad Gateway");
            }
            ResponseBody body = response.body();
            MediaType type = body.contentType();
            if (status == 200 && (type != null && type.subtype().equalsIgnoreCase("vnd.apple.mpegurl")
                    || response.request().url().encodedPath().endsWith(".m3u8"))) return playlist(response);
            Map<String, String> headers = new HashMap<>();
            for (String name : new String[] {"Content-Length", "Content-Range", "Accept-Ranges"}) {
                String value = response.header(name);
                if (value != null) headers.put(name, value);
            }
            return new WebResourceResponse(type == null ? "application/octet-stream" : type.type() + "/" + type.subtype(),
                    type == null || type.charset() == null ? null : type.charset().name(),
                    status, status == 206 ? "Partial Content" : "OK", headers, body.byteStream());
        } catch (Exception failure) {
            return error(502, "Bad Gateway");
        }
    }

    /**
     * An HLS playlist names its segments by address, so each one is mapped too. Relative names are
     * read against the playlist's final (redirected) address; an unreadable one becomes an empty line.
     */
    private WebResourceResponse playlist(okhttp3.Response response) throws IOException {
        HttpUrl base = response.request().url();
        StringBuilder out = new StringBuilder();
        try (ResponseBody body = response.body()) {
            for (String line : body.string().split("\r?\n")) {
                String name = line.trim();
                if (!name.isEmpty() && !name.startsWith("#")) {
                    HttpUrl segment = base.resolve(name);
                    line = segment == null ? "" : register(segment.toString());
                }
                out.append(line).append('\n');
            }
        }
        byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8);
        return new WebResourceResponse("application/vnd.apple.mpegurl", "UTF-8", 200, "OK",
                Collections.singletonMap("Content-Length", String.valueOf(bytes.length)), new ByteArrayInputStream(bytes));
    }

    static WebResourceResponse error(int status, String reason) {
        return new WebResourceResponse("text/plain", "UTF-8", status, reason,
                Collections.<String, String>emptyMap(), new ByteArrayInputStream(new byte[0]));
    }

    /**
     * Same scheme, host and effective port; path, query and user info are ignored. A null on
     * either side never matches.
     */
    static boolean sameOrigin(HttpUrl url, HttpUrl provider) {
        return url != null && provider != null && url.scheme().equals(provider.scheme())
                && url.host().equals(provider.host()) && url.port() == provider.port();
    }
}
