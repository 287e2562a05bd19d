/*
 * Runs each NetworkClient case through both read and readNative, using the two entries of STACKS.
 * The cases are a size limit on a body sent without a length, a refused request that must fail
 * before the reader is called, and a wait that either a cancel or the RequestControl time limit
 * ends. serve opens a raw ServerSocket on a free port, reads each request up to the end of its
 * headers, and either writes a fixed answer and closes the connection or leaves it unanswered.
 * stop closes the socket after each test, which makes accept throw and ends the server thread.
 */
package com.evsanix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The refusal test needs the stubs running (stubs/start.sh): the provider at http://localhost:8090.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkClientTest {
    /**
     * Kept as a field so stop can close it; once it is closed, accept throws and the thread
     * returns.
     */
    private ServerSocket server;

    /**
     * Reads the whole body in 1 KB chunks and returns how many bytes arrived; the content type and
     * final URL are ignored.
     */
    private static final NetworkClient.BodyReader<Integer> COUNT = (body, type, finalUrl) -> {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int read; (read = body.read(buffer)) != -1;) output.write(buffer, 0, read);
        return output.size();
    };

    /**
     * A local server that gives every request this answer and closes, or (null) never answers.
     */
    private String serve(String answer) throws IOException {
        // Port 0 lets the system pick a free port, which getLocalPort then reports.
        server = new ServerSocket(0);
        Thread thread = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    InputStream in = socket.getInputStream();
                    // state counts how much of "\r\n\r\n" has been matched: even states expect
                    // '\r' and odd states '\n'. A stray '\r' restarts the count at 1 and any other
                    // character at 0. For example, "\r\n\r\n" moves through states 1, 2, 3, 4 and
                    // stops, while "\r\r" stays at 1. End of stream also stops the loop.
                    for (int state = 0; state < 4;) { int c = in.read(); if (c == -1) break; state = c == (state % 2 == 0 ? '\r' : '\n') ? state + 1 : c == '\r' ? 1 : 0; }
                    // With no answer the socket is left open and silent, so the client waits until
                    // it is cancelled or its limit runs out.
                    if (answer == null) continue;
                    socket.getOutputStream().write(answer.getBytes(StandardCharsets.US_ASCII));
                    // Closing the socket marks the end of the body, since the answer has no
                    // Content-Length.
                    socket.close();
                } catch (IOException closed) { return; }
            }
        });
        // A daemon thread does not keep the JVM alive after the tests finish.
        thread.setDaemon(true);
        thread.start();
        return "http://127.0.0.1:" + server.getLocalPort() + "/";
    }

    @After
    public void stop() throws IOException { if (server != null) server.close(); }

    /**
     * One shape for both entry points, so every case runs unchanged against each of them.
     */
    private interface Call { int run(String url, long max, NetworkClient.RequestControl control) throws IOException; }
    private static final Call[] STACKS = {
            (url, max, control) -> NetworkClient.read(url, max, control, COUNT),
            (url, max, control) -> NetworkClient.readNative(url, max, control, COUNT)};

    @Test
    public void aBodyWithoutLengthStopsOncePastTheLimit() throws Exception {
        // Replacing the NULs of a new char[5000] gives exactly 5000 'x' bytes, with no
        // Content-Length header.
        String url = serve("HTTP/1.1 200 OK\r\nConnection: close\r\n\r\n" + new String(new char[5000]).replace('\0', 'x'));
        for (Call stack : STACKS) {
            try (NetworkClient.RequestControl control = new NetworkClient.RequestControl(5000)) {
                // A limit equal to the body size passes: 5000 bytes with a maximum of 5000 returns
                // 5000.
                assertEquals(5000, stack.run(url, 5000, control));
            }
            try (NetworkClient.RequestControl control = new NetworkClient.RequestControl(5000)) {
                // One byte under the size must fail with the size-limit Failure; reaching fail()
                // means it did not.
                stack.run(url, 4999, control);
                fail();
            } catch (NetworkClient.Failure tooLarge) {
                assertEquals("Resposta maior que o limite permitido.", tooLarge.getMessage());
            }
        }
    }

    @Test
    public void aRefusedAnswerIsAFailureWithItsStatusAndNeverReachesTheReader() throws Exception {
        // The password "errada" makes the provider answer 401.
        String url = ConnectionConfig.xtream("http://localhost:8090", "demo", "errada", "mpegts");
        // Pass 0 uses read and pass 1 uses readNative.
        for (int i = 0; i < 2; i++) {
            try (NetworkClient.RequestControl control = new NetworkClient.RequestControl(5000)) {
                // An AssertionError is neither an IOException nor a Failure, so if the reader ran
                // it would escape the catch and fail the test.
                NetworkClient.BodyReader<Integer> reader = (body, type, finalUrl) -> { throw new AssertionError("reader ran"); };
                if (i == 0) NetworkClient.read(url, 1 << 20, control, reader); else NetworkClient.readNative(url, 1 << 20, control, reader);
                fail();
            } catch (NetworkClient.Failure refused) {
                // The Failure carries the HTTP status in code.
                assertEquals(401, refused.code);
            }
        }
    }

    @Test
    public void cancelAbortsAWaitingRequestAtOnceAndTheLimitEndsIt() throws Exception {
        String url = serve(null);
        for (Call stack : STACKS) {
            // A 60 s limit means only the cancel can end this call quickly.
            NetworkClient.RequestControl control = new NetworkClient.RequestControl(60_000);
            // Another thread cancels after 300 ms while the call is blocked on the silent server.
            new Thread(() -> { sleep(300); control.cancel(); }).start();
            long start = System.currentTimeMillis();
            try { stack.run(url, 1000, control); fail(); } catch (IOException aborted) { }
            // Finishing within 5 s shows the cancel ended the wait, not the limit.
            assertTrue(System.currentTimeMillis() - start < 5000);
            assertTrue(control.isCancelled());

            NetworkClient.RequestControl limited = new NetworkClient.RequestControl(500);
            // Without a cancel, the 500 ms limit ends the call with an InterruptedIOException, and
            // isCancelled stays false, which keeps a timeout distinct from a cancel.
            try { stack.run(url, 1000, limited); fail(); } catch (InterruptedIOException timedOut) { }
            assertFalse(limited.isCancelled());
        }
    }

    /**
     * An interrupt during the sleep is swallowed, so the cancel still fires, just sooner.
     */
    private static void sleep(long ms) { try { Thread.sleep(ms); } catch (InterruptedException ignored) { } }
}
