/*
 * Exercises NordaraHttp against a JDK HttpServer on a free loopback port, restarted for every
 * test. reply installs a handler that records the last request in seen and seenBody for the
 * assertions to read. download(url, path, resume offset, expected length) is expected to return
 * the HTTP status shifted left by 8, ORed with an outcome code, with status 0 when no connection
 * was made.
 */
package com.nordara.client;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Job 4-7: trasferimenti HTTP contro un server su loopback avviato dal test.
public class NordaraHttpTest {
    /**
     * Outcome codes kept in the low 8 bits; for example, 206 << 8 | RESTART is 52736 + 2 = 52738.
     */
    private static final long OK = 0, RETRY = 1, RESTART = 2, CORRUPT = 3, MISSING = 4, CANCELLED = 5, STORAGE = 6;
    private static final String HOST = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":";
    @Rule public final TemporaryFolder tmp = new TemporaryFolder();
    private HttpServer server;
    /**
     * volatile because the server's thread writes these and the test thread reads them after the
     * call returns.
     */
    private volatile HttpExchange seen;
    private volatile byte[] seenBody;

    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * createContext rejects a path that is already registered, so tests needing several replies
     * use /a, /b and /c.
     */
    private String serve(final String path, final HttpHandler h) {
        server.createContext(path, h);
        return HOST + server.getAddress().getPort() + path;
    }

    // Risponde code con body e, se dato, un Content-Range; registra la richiesta.
    private String reply(final String path, final int code, final String body, final String contentRange) {
        return serve(path, ex -> {
            seenBody = ex.getRequestBody().readAllBytes();
            seen = ex;
            if (contentRange != null) ex.getResponseHeaders().set("Content-Range", contentRange);
            final byte[] b = body.getBytes(UTF_8);
            // A length of -1 tells HttpServer that no body follows, which the empty 416 and 201
            // replies need; 0 would mean a chunked body.
            ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(b); }
        });
    }

    /**
     * The port is released when the socket closes, so connecting to the URL is expected to be
     * refused.
     */
    private static String refusedUrl() throws IOException {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return HOST + s.getLocalPort() + "/x";
        }
    }

    private File file(final String content) throws IOException {
        final File f = new File(tmp.getRoot(), "f");
        Files.write(f.toPath(), content.getBytes(UTF_8));
        return f;
    }

    private static String read(final File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), UTF_8);
    }

    @Test
    public void downloadWritesWholeFile() throws IOException {
        // The longer stale content checks that the whole file is replaced, not just its first 10
        // bytes; offset 0 sends no Range.
        final File f = file("stale content longer than the file");
        assertEquals(200 << 8 | OK, NordaraHttp.download(reply("/f", 200, "0123456789", null), f.getPath(), 0, 10));
        assertEquals("0123456789", read(f));
        assertNull(seen.getRequestHeaders().getFirst("Range"));
    }

    @Test
    public void downloadResumeAppendsAfterPrefix() throws IOException {
        final File f = file("hello");
        // With "hello" on disk and offset 5, the request asks for bytes=5- and the 206 body is
        // appended.
        assertEquals(206 << 8 | OK, NordaraHttp.download(reply("/f", 206, "world", "bytes 5-9/10"), f.getPath(), 5, 10));
        assertEquals("bytes=5-", seen.getRequestHeaders().getFirst("Range"));
        assertEquals("helloworld", read(f));
    }

    @Test
    public void downloadInvalidResumeRestarts() throws IOException {
        final String path = file("hello").getPath();
        // The range starts at 0 instead of 5, then the total is 11 instead of 10, then the server
        // refuses with 416; each asks for a restart.
        assertEquals(206 << 8 | RESTART, NordaraHttp.download(reply("/a", 206, "0123456789", "bytes 0-9/10"), path, 5, 10));
        assertEquals(206 << 8 | RESTART, NordaraHttp.download(reply("/b", 206, "world", "bytes 5-9/11"), path, 5, 10));
        assertEquals(416 << 8 | RESTART, NordaraHttp.download(reply("/c", 416, "", null), path, 5, 10));
    }

    @Test
    public void downloadFailures() throws IOException {
        final String path = new File(tmp.getRoot(), "f").getPath();
        assertEquals(404 << 8 | MISSING, NordaraHttp.download(reply("/a", 404, "gone", null), path, 0, 10));
        assertEquals(503 << 8 | RETRY, NordaraHttp.download(reply("/b", 503, "busy", null), path, 0, 10));
        // No connection means no status, so the high part is 0.
        assertEquals(0 << 8 | RETRY, NordaraHttp.download(refusedUrl(), path, 0, 10));
        final String noDir = new File(tmp.getRoot(), "no/f").getPath();
        // The parent folder does not exist, so the write fails after a 200.
        assertEquals(200 << 8 | STORAGE, NordaraHttp.download(reply("/c", 200, "0123456789", null), noDir, 0, 10));
    }

    @Test
    public void downloadWrongLength() throws IOException {
        final File f = file("");
        // 13 bytes against an expected 10 is CORRUPT, and the file must not grow past 10 bytes.
        assertEquals(200 << 8 | CORRUPT, NordaraHttp.download(reply("/a", 200, "0123456789ABC", null), f.getPath(), 0, 10));
        assertTrue(f.length() <= 10);
        // A short body of 5 bytes gives RETRY instead.
        assertEquals(200 << 8 | RETRY, NordaraHttp.download(reply("/b", 200, "01234", null), f.getPath(), 0, 10));
    }

    @Test
    public void cancelAllEndsOnlyRunningDownloads() throws Exception {
        // Cancelling while idle must not stop the next download, which still has to end OK.
        NordaraHttp.cancelAll();
        final String path = file("").getPath();
        assertEquals(200 << 8 | OK, NordaraHttp.download(reply("/fast", 200, "0123456789", null), path, 0, 10));

        // 100 blocchi da 10 byte, uno ogni 100 ms: 10 s in tutto.
        final String slow = serve("/slow", ex -> {
            ex.sendResponseHeaders(200, 1000);
            try (OutputStream os = ex.getResponseBody()) {
                for (int i = 0; i < 100; i++) { os.write(new byte[10]); os.flush(); Thread.sleep(100); }
            } catch (IOException | InterruptedException e) { /* client andato via */ }
        });
        // Cancels from another thread half a second in, while the download is blocked reading.
        new Thread(() -> {
            try { Thread.sleep(500); } catch (InterruptedException e) { return; }
            NordaraHttp.cancelAll();
        }).start();
        final long start = System.nanoTime();
        assertEquals(200 << 8 | CANCELLED, NordaraHttp.download(slow, path, 0, 1000));
        // The full body takes 10 s, so returning within 3 s shows the read was cut short.
        assertTrue(System.nanoTime() - start < 3_000_000_000L);
    }

    @Test
    public void postSendsBodyAndContentType() throws IOException {
        final byte[] data = "{\"a\":1}".getBytes(UTF_8);
        assertEquals(201, NordaraHttp.post(reply("/p", 201, "", null), "application/json", data));
        assertEquals("POST", seen.getRequestMethod());
        assertEquals("application/json", seen.getRequestHeaders().getFirst("Content-Type"));
        assertArrayEquals(data, seenBody);
        assertEquals(0, NordaraHttp.post(refusedUrl(), "application/json", data));
    }

    @Test
    public void getReturnsBodyOnlyFor2xx() {
        assertArrayEquals("body".getBytes(UTF_8), NordaraHttp.get(reply("/a", 200, "body", null)));
        assertNull(NordaraHttp.get(reply("/b", 404, "gone", null)));
    }
}
