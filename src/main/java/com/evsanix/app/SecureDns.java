package com.evsanix.app;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * The shared OkHttp clients. Both resolve names through the system (OkHttp's default Dns).
 */
final class SecureDns {
    /**
     * Media streams: no call timeout, redirects followed and plain http allowed (OkHttp defaults).
     */
    static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();

    /**
     * Panel calls share CLIENT's pool; a whole call ends after 15 s.
     */
    static final OkHttpClient PANEL = CLIENT.newBuilder()
            .connectTimeout(5, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS)
            .callTimeout(15, TimeUnit.SECONDS).build();

    private SecureDns() { }
}
