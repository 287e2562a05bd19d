/*
 * Runs the inline script of an Atlas page in a Rhino scope, after a small fake DOM and with the
 * bridge's initial value bound in advance. Tests can then evaluate page code and pump its request
 * and reply traffic by hand. Calls to MisticAtlas.request are queued in the script array requests.
 * answer() takes the oldest entry, hands it to the real bridge, waits until the WebView evaluates
 * a matching misticAtlasReceive call, and runs that call in Rhino. The Rhino Context is entered in
 * the constructor and must be closed with close().
 */
package com.evsanix.app;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Runs the Atlas page's script in Rhino, with only the DOM members it touches, against
 * AtlasActivity's bridge: the page's requests go to the bridge and the activity's replies come back.
 */
final class AtlasPage implements AutoCloseable {
    /**
     * getElementById creates and caches an Element the first time an id is looked up, so any id
     * resolves. setInterval does not schedule anything: it stores its callback as window.tick, so
     * a test can fire it by hand. The fake MisticAtlas returns the global initial and queues each
     * request as an [id, message] pair.
     */
    private static final String DOM = """
            var window = this, requests = [], elements = {};
            function Element() { this.textContent = ''; this.className = ''; this.value = ''; }
            Element.prototype.focus = Element.prototype.pause = Element.prototype.load = Element.prototype.removeAttribute = function () {};
            var document = {
              getElementById: function (id) { return elements[id] || (elements[id] = new Element()); },
              querySelectorAll: function () { return []; }
            };
            function setInterval(update) { window.tick = update; }
            var MisticAtlas = {
              initial: function () { return initial; },
              request: function (id, message) { requests.push([id, message]); }
            };
            """;
    /**
     * Context.enter binds the Context to the constructing thread, so the page is used and closed
     * on that thread.
     */
    private final Context js = Context.enter();
    private final Scriptable scope = js.initStandardObjects();
    private final WebView web;
    private final Object bridge;

    AtlasPage(WebView web, String html) throws Exception {
        this.web = web;
        bridge = shadowOf(web).getJavascriptInterface("MisticAtlas");
        js.setLanguageVersion(Context.VERSION_ES6);
        js.setInterpretedMode(true);
        // initial must be in the scope before DOM runs, because the fake MisticAtlas.initial reads
        // it.
        ScriptableObject.putProperty(scope, "initial", AtlasTransportTest.invoke(bridge, "initial"));
        run(DOM);
        // Only the text between the first <script> and the first </script> runs.
        run(html.substring(html.indexOf("<script>") + "<script>".length(), html.indexOf("</script>")));
    }

    /** Hands the page's oldest request to the bridge and runs the reply that the activity sends back. */
    void answer() throws Exception {
        // Each queued request is [id, message]. If the queue is empty, shift gives undefined and
        // the JSONArray constructor throws, so call answer only after the page has queued a
        // request.
        JSONArray request = new JSONArray(run("JSON.stringify(requests.shift())"));
        // The prefix is built from the quoted id, for example id 7 gives
        // window.misticAtlasReceive("7",. The poll then accepts only the script addressed to this
        // request.
        String reply = "window.misticAtlasReceive(" + JSONObject.quote(request.getString(0)) + ",";
        AtlasTransportTest.invoke(bridge, "request", request.getString(0), request.getString(1));
        run(NoticeClientTest.await(() -> {
            String last = shadowOf(web).getLastEvaluatedJavascript();
            return last != null && last.startsWith(reply) ? last : null;
        }));
    }

    String run(String script) {
        Object value = js.evaluateString(scope, script, "index.html", 1, null);
        // Runs pending promise jobs, so asynchronous page code settles before the result is
        // returned.
        js.processMicrotasks();
        return Context.toString(value);
    }

    @Override public void close() {
        js.close();
    }
}
