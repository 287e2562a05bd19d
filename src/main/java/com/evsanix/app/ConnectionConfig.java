package com.evsanix.app;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import okhttp3.HttpUrl;

/**
 * Checks provider addresses and builds the Xtream playlist address of an account.
 */
final class ConnectionConfig {
    private ConnectionConfig() { }

    /**
     * "http://h:8080/" with user "a b" and "hls" gives
     * "http://h:8080/get.php?username=a%20b&password=…&type=m3u_plus&output=m3u8". A pasted
     * get.php or player_api.php address is reduced to its server first; a path prefix stays.
     */
    static String xtream(String server, String user, String password, String output) {
        HttpUrl url = HttpUrl.parse(server.trim());
        if (url == null) throw new IllegalArgumentException("Informe o servidor começando com http:// ou https://.");
        if (user.trim().isEmpty() || password.isEmpty()) throw new IllegalArgumentException("Preencha usuário e senha.");
        List<String> segments = url.encodedPathSegments();
        String last = segments.get(segments.size() - 1);
        HttpUrl.Builder base = url.newBuilder().query(null).fragment(null);
        if (last.equalsIgnoreCase("get.php") || last.equalsIgnoreCase("player_api.php")) base.removePathSegment(segments.size() - 1);
        return base.build().toString().replaceFirst("/+$", "") + "/get.php?username=" + encode(user) + "&password=" + encode(password)
                + "&type=m3u_plus&output=" + ("hls".equals(output) ? "m3u8" : "ts");
    }

    /**
     * Returns the trimmed http(s) address, without the trailing '/' of a bare server root. Paths
     * and queries are kept, so a result passes through unchanged.
     */
    static String playlist(String address) {
        String value = address.trim();
        if (HttpUrl.parse(value) == null) throw new IllegalArgumentException("Endereço inválido. Use um link começando com http:// ou https://.");
        return value.replaceFirst("^([A-Za-z]+://[^/?#]+)/+$", "$1");
    }

    /**
     * Spaces become %20 rather than '+', so the values also work as path segments of stream
     * addresses.
     */
    private static String encode(String value) {
        try { return URLEncoder.encode(value, "UTF-8").replace("+", "%20"); }
        catch (UnsupportedEncodingException impossible) { throw new IllegalStateException(impossible); }
    }
}
