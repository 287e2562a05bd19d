package com.evsanix.app;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.ResponseBody;

/**
 * Small HTTP helper: reads one body under a byte limit and a RequestControl. A non-2xx answer
 * becomes a Failure before the reader runs; socket, DNS, timeout and TLS errors pass unwrapped.
 */
final class NetworkClient {
    interface BodyReader<T> { T read(InputStream body, String contentType, String finalUrl) throws IOException; }

    /**
     * A time limit plus a cancel switch for the requests run under it. cancel() may come from any
     * thread and aborts the request in flight.
     */
    static final class RequestControl implements Closeable {
        private final long timeoutMs;
        private volatile long deadline;
        private volatile boolean cancelled;
        private volatile Runnable abort;

        RequestControl(long timeoutMs) {
            this.timeoutMs = timeoutMs;
            deadline = System.nanoTime() / 1_000_000 + timeoutMs;
        }

        void cancel() {
            cancelled = true;
            Runnable current = abort;
            if (current != null) current.run();
        }

        boolean isCancelled() { return cancelled; }

        void check() throws IOException {
            if (cancelled) throw new InterruptedIOException("Carregamento cancelado.");
            if (remaining() <= 0) throw new SocketTimeoutException("Tempo de resposta esgotado.");
        }

        /**
         * A sign of life from a long job: checks the control, then restarts the time limit.
         */
        void progress() throws IOException {
            check();
            deadline = System.nanoTime() / 1_000_000 + timeoutMs;
        }

        @Override public void close() { abort = null; }

        long remaining() { return deadline - System.nanoTime() / 1_000_000; }

        /**
         * A cancel that arrives while the abort is being attached still runs it.
         */
        private void attach(Runnable action) {
            abort = action;
            if (cancelled && action != null) action.run();
        }
    }

    static class Failure extends IOException {
        /**
         * The HTTP status of a refused answer, or 0.
         */
        final int code;
        Failure(String message) { this(message, 0); }
        Failure(String message, int code) { super(message); this.code = code; }
    }

    static final class Response {
        final String text;
        Response(String text) { this.text = text; }
    }

    private NetworkClient() { }

    /**
     * Reads the whole body as UTF-8 text within 20 seconds.
     */
    static Response get(String url, int maxBytes) throws IOException {
        try (RequestControl control = new RequestControl(20_000)) {
            return new Response(read(url, maxBytes, control, NetworkClient::text));
        }
    }

    /** A BodyReader for the whole body as UTF-8 text. */
    static String text(InputStream body, String contentType, String finalUrl) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = body.read(buffer)) != -1;) output.write(buffer, 0, read);
        return output.toString(StandardCharsets.UTF_8.name());
    }

    /**
     * Through OkHttp (SecureDns.CLIENT). The control's remaining time bounds the whole call.
     */
    static <T> T read(String url, long maxBytes, RequestControl control, BodyReader<T> reader) throws IOException {
        control.check();
        Request request;
        try { request = new Request.Builder().url(url).build(); }
        catch (IllegalArgumentException invalid) { throw new Failure("Endereço inválido."); }
        Call call = SecureDns.CLIENT.newCall(request);
        call.timeout().timeout(Math.max(1L, control.remaining()), TimeUnit.MILLISECONDS);
        control.attach(call::cancel);
        try (okhttp3.Response response = call.execute()) {
            if (!response.isSuccessful()) throw refused(response.code());
            ResponseBody body = response.body();
            if (body.contentLength() > maxBytes) throw tooLarge();
            MediaType type = body.contentType();
            return reader.read(new Limited(body.byteStream(), maxBytes, control),
                    type == null ? "" : type.toString(), response.request().url().toString());
        } catch (IOException exception) {
            // An abort by cancel() or by the time limit is reported as such.
            control.check();
            throw exception;
        } finally {
            control.attach(null);
        }
    }

    /**
     * Through the system stack (HttpURLConnection). Connect and each read wait at most the
     * control's remaining time.
     */
    static <T> T readNative(String url, long maxBytes, RequestControl control, BodyReader<T> reader) throws IOException {
        control.check();
        URLConnection opened = new URL(url).openConnection();
        if (!(opened instanceof HttpURLConnection)) throw new Failure("Endereço inválido.");
        HttpURLConnection connection = (HttpURLConnection) opened;
        int wait = (int) Math.max(1L, Math.min(Integer.MAX_VALUE, control.remaining()));
        connection.setConnectTimeout(wait);
        connection.setReadTimeout(wait);
        // disconnect() may wait for a read in progress, so a cancel runs it off the caller's
        // thread.
        control.attach(() -> new Thread(connection::disconnect).start());
        try {
            int status = connection.getResponseCode();
            if (status < 200 || status > 299) throw refused(status);
            if (connection.getContentLengthLong() > maxBytes) throw tooLarge();
            try (InputStream body = new Limited(connection.getInputStream(), maxBytes, control)) {
                String type = connection.getContentType();
                return reader.read(body, type == null ? "" : type, connection.getURL().toString());
            }
        } catch (IOException exception) {
            control.check();
            throw exception;
        } finally {
            control.attach(null);
            connection.disconnect();
        }
    }

    /**
     * Request headers for media of this address. The players set their own User-Agent.
     */
    static Map<String, String> headers(String url) { return Collections.emptyMap(); }

    static String describe(Exception error) {
        if (error instanceof UnknownHostException) return "Não foi possível localizar o servidor. Confira a conexão e o DNS da TV.";
        if (error instanceof InterruptedIOException) return "O servidor demorou para responder. Tente novamente.";
        if (error instanceof SSLException) return "Falha na conexão segura com o servidor. Confira a data e a hora da TV.";
        if (error instanceof SocketException) return "Não foi possível conectar ao servidor. Confira a conexão com a internet.";
        return "Falha de conexão. Tente novamente.";
    }

    /**
     * Builds the shared clients before a player takes SecureDns.CLIENT. No network I/O.
     */
    static void initialize() { SecureDns.CLIENT.dispatcher(); }

    private static Failure refused(int status) {
        return new Failure("O servidor respondeu com erro " + status + ". Tente novamente mais tarde.", status);
    }

    private static Failure tooLarge() { return new Failure("Resposta maior que o limite permitido."); }

    /**
     * Fails once more than max bytes have come through, and checks the control on every read.
     */
    private static final class Limited extends FilterInputStream {
        private final long max;
        private final RequestControl control;
        private long count;

        Limited(InputStream in, long max, RequestControl control) { super(in); this.max = max; this.control = control; }

        @Override public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
        }

        @Override public int read(byte[] buffer, int offset, int length) throws IOException {
            control.check();
            int read = in.read(buffer, offset, length);
            if (read > 0 && (count += read) > max) throw tooLarge();
            return read;
        }
    }
}
