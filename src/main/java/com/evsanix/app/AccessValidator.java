package com.evsanix.app;

import java.net.URI;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Xtream player API of a source and the check of its account answer.
 */
final class AccessValidator {
    private AccessValidator() { }

    /**
     * "http://h/p/get.php?username=a&password=b&type=m3u_plus" gives
     * "http://h/p/player_api.php?username=a&password=b". Values stay encoded as in the source.
     * Null for anything without both values in its query.
     */
    static String apiAddress(String source) {
        try {
            URI uri = URI.create(source.trim());
            String scheme = uri.getScheme(), path = uri.getRawPath(), query = uri.getRawQuery();
            if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme) || uri.getHost() == null
                    || path == null || !path.contains("/") || query == null) return null;
            String user = null, password = null;
            for (String part : query.split("&")) {
                String[] pair = part.split("=", 2);
                if (pair.length < 2 || pair[1].isEmpty()) continue;
                if (pair[0].equals("username")) user = pair[1];
                if (pair[0].equals("password")) password = pair[1];
            }
            if (user == null || password == null) return null;
            return scheme + "://" + uri.getRawAuthority() + path.substring(0, path.lastIndexOf('/'))
                    + "/player_api.php?username=" + user + "&password=" + password;
        } catch (RuntimeException invalid) {
            return null;
        }
    }

    /**
     * Refuses an answer without user_info, a failed login, an account that is not Active and an
     * exp_date (seconds) at or before now. 0, null or empty means no expiry.
     */
    static void validateAccount(String answer, long nowSeconds) throws NetworkClient.Failure {
        JSONObject info;
        try { info = new JSONObject(answer).optJSONObject("user_info"); }
        catch (JSONException | NullPointerException invalid) { throw new NetworkClient.Failure("O servidor retornou uma resposta inválida."); }
        if (info == null) throw new NetworkClient.Failure("O servidor não retornou os dados da conta.");
        String auth = info.optString("auth");
        if (!auth.equals("1") && !auth.equalsIgnoreCase("true")) throw new NetworkClient.Failure("Usuário ou senha incorretos.");
        if (!"Active".equalsIgnoreCase(info.optString("status"))) throw new NetworkClient.Failure("Esta conta não está ativa. Fale com seu fornecedor.");
        String expiry = info.isNull("exp_date") ? "" : info.optString("exp_date").trim();
        long expires;
        try { expires = expiry.isEmpty() ? 0L : Long.parseLong(expiry); }
        catch (NumberFormatException invalid) { throw new NetworkClient.Failure("O servidor retornou uma resposta inválida."); }
        if (expires != 0L && expires <= nowSeconds) throw new NetworkClient.Failure("O acesso desta conta expirou. Fale com seu fornecedor.");
    }
}
