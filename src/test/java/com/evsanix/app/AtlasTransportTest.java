/*
 * Tests AtlasActivity's JavaScript bridge and its request interceptor without a browser. open
 * stores a playlist address in the evsanix preferences, creates the activity, and takes its
 * WebView and the MisticAtlas interface from the shadow. Bridge methods are called by reflection
 * through invoke, which AtlasPage also uses. load passes a synthetic GET, with an optional Range
 * header, to the WebView client's shouldInterceptRequest. The tests cover sign-in by access code,
 * mapping of provider media onto the atlas-media addresses, and dropping those mappings once the
 * page's lists are emptied.
 */
package com.evsanix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AtlasTransportTest {
    /**
     * Xtream-style playlist at the local stub provider. The tests show that only addresses on its
     * origin, localhost:8090, get mapped.
     */
    private static final String SOURCE = "http://localhost:8090/get.php?username=demo&password=demo123&type=m3u_plus&output=m3u8";
    private WebView web;
    private Object bridge;

    private void open(String playlist) {
        // commit writes synchronously, so the address is stored before the activity is created.
        RuntimeEnvironment.getApplication().getSharedPreferences("evsanix", Context.MODE_PRIVATE).edit()
                .putString("playlist_url", playlist).commit();
        AtlasActivity activity = Robolectric.buildActivity(AtlasActivity.class).create().get();
        // The WebView is taken as the first child of the content view.
        web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        bridge = shadowOf(web).getJavascriptInterface("MisticAtlas");
    }

    private Object call(String name, Object... args) throws Exception {
        return invoke(bridge, name, args);
    }

    /** Calls a method of AtlasActivity's JavaScript bridge as the page would. */
    static Object invoke(Object bridge, String name, Object... args) throws Exception {
        // Methods are matched by name only and the first declared one wins, so overloads are not
        // told apart. The arguments must fit its parameters or Method.invoke throws. setAccessible
        // allows calling methods that are not public.
        for (Method method : bridge.getClass().getDeclaredMethods()) {
            if (!method.getName().equals(name)) continue;
            method.setAccessible(true);
            return method.invoke(bridge, args);
        }
        throw new NoSuchMethodException(name);
    }

    private WebResourceResponse load(String url, String range) {
        return load(web, url, range);
    }

    /** What AtlasActivity's interceptor answers for a GET of the address. */
    static WebResourceResponse load(WebView web, String url, String range) {
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Only the URL and the Range header vary. Every request is a GET, not for the main frame,
        // not a redirect and without a gesture.
        return client.shouldInterceptRequest(web, new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() {
                return range == null ? Collections.emptyMap() : Collections.singletonMap("Range", range);
            }
        });
    }

    static byte[] bytes(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Copies in 8 KB chunks until read returns -1. The stream is not closed here.
        for (int read; (read = in.read(buffer)) != -1; ) out.write(buffer, 0, read);
        return out.toByteArray();
    }

    @Test
    public void theBridgeSignsInWithAnAccessCode() throws Exception {
        open("");
        // An empty playlist is stored first. The reference-login request carries id "7", and its
        // reply must then name the server.
        call("request", "7", "{\"action\":\"reference-login\",\"creds\":{\"accessCode\":\"demo2024\",\"username\":\"demo\",\"password\":\"demo123\"}}");
        // Replies arrive as evaluated JavaScript of the form
        // window.misticAtlasReceive("7",<json>), so the test polls for that prefix.
        String script = NoticeClientTest.await(() -> {
            String last = shadowOf(web).getLastEvaluatedJavascript();
            return last != null && last.startsWith("window.misticAtlasReceive(\"7\",") ? last : null;
        });
        // The JSON reply lies between the first comma and the closing parenthesis. This holds
        // because the id "7" contains no comma.
        JSONObject reply = new JSONObject(script.substring(script.indexOf(',') + 1, script.length() - 1));
        assertTrue(reply.toString(), reply.getBoolean("ok"));
        assertEquals("active", reply.getJSONObject("value").getString("status"));
        // After sign-in, the bridge's initial state names the server that was signed in to, with a
        // trailing slash.
        assertEquals("http://localhost:8090/", new JSONObject((String) call("initial")).getString("server"));
    }

    @Test
    public void aMappedAddressServesTheProvidersFileWithItsRange() throws Exception {
        open(SOURCE);
        String mapped = (String) call("mapMediaUrl", "http://localhost:8090/movie/demo/demo123/101.mp4");
        assertTrue(mapped, mapped.startsWith("https://misticplay-atlas.invalid/atlas-media/"));
        // bytes=0-99 asks for the first 100 bytes inclusive. The answer is a 206 whose
        // Content-Range gives the full file size after the slash.
        WebResourceResponse response = load(mapped, "bytes=0-99");
        byte[] file = Files.readAllBytes(Paths.get("stubs/provider/data/media/sample.mp4"));
        assertEquals(206, response.getStatusCode());
        assertEquals("video/mp4", response.getMimeType());
        assertEquals("bytes 0-99/" + file.length, response.getResponseHeaders().get("Content-Range"));
        assertArrayEquals(Arrays.copyOf(file, 100), bytes(response.getData()));
        // An address under the atlas-media prefix that was never mapped is answered with 404.
        assertEquals(404, load("https://misticplay-atlas.invalid/atlas-media/unknown", null).getStatusCode());
    }

    @Test
    public void onlyTheSourcesOriginIsMappedUntilTheListIsCleared() throws Exception {
        open(SOURCE);
        // An address on another host is not mapped, and the empty string signals that.
        assertEquals("", call("mapMediaUrl", "http://elsewhere.test:8090/live/demo/demo123/1.ts"));
        // A cp-host address is read against the current source; its HLS segment is mapped too.
        String list = (String) call("mapMediaUrl", "cp-host:///live/demo/demo123/1.m3u8");
        String body = new String(bytes(load(list, null).getData()), StandardCharsets.UTF_8);
        String segment = body.lines().filter(line -> line.startsWith("https://")).findFirst().orElse("");
        assertTrue(body, segment.startsWith("https://misticplay-atlas.invalid/atlas-media/"));
        assertEquals(200, load(segment, null).getStatusCode());
        // Emptying the page's lists signs out, and the mappings are forgotten.
        call("saveStorage", "cp.tizen.lists.v1", "{\"items\":[]}");
        // After the empty save, the segment mapped earlier is no longer served.
        assertEquals(404, load(segment, null).getStatusCode());
        // Even the source's own origin is no longer mapped once the lists are cleared.
        assertEquals("", call("mapMediaUrl", "http://localhost:8090/live/demo/demo123/1.ts"));
    }
}
