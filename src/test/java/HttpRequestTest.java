/*
 * Runs HttpRequest and HttpRequest2 against a fresh TestHttpServer for each test. Each test maps a
 * path to the raw reply text in server.replies, and afterwards checks what the server recorded
 * (method, body, lower-cased headers) and what the request or callback got. Requests run either on
 * the test thread through run(), or through runWatched. runWatched starts the request together
 * with a ConnectionTimeout that holds the Result callback, and then blocks until that callback
 * fires.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Requests against a local server: HttpRequest opens "http://" through the phone's Connector,
 * HttpRequest2 (socket mode) speaks HTTP itself through SocketConnection2.
 */
public class HttpRequestTest {

    private TestHttpServer server;

    @Before
    public void setUp() throws IOException {
        // Each test gets its own server, which tearDown closes, so reply maps never carry over
        // between tests.
        server = new TestHttpServer();
    }

    @After
    public void tearDown() throws IOException {
        server.close();
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1)
            out.write(c);
        // Closes the stream after reading it, so callers must not read it again.
        in.close();
        return out.toString("UTF-8");
    }

    /** What the watchdog hands to the job's callback. */
    private static final class Result implements ResourceCallback {
        /**
         * The callback methods fill these fields: body, length and encoding on success; code and
         * message on error.
         */
        String body, encoding, message;
        int length, code;
        final long started = System.currentTimeMillis();
        /**
         * -1 means no callback has fired yet; await checks this so a callback that came before
         * await is not missed.
         */
        long elapsed = -1;

        public synchronized void onStreamLoaded(InputStream stream, int length, String contentType) {
            try {
                body = readAll(stream);
            } catch (Exception e) {
                body = e.toString();
            }
            this.length = length;
            encoding = contentType;
            // done runs inside the synchronized callback, so it holds the monitor that notifyAll
            // needs.
            done();
        }

        public synchronized void onError(int code, String message) {
            this.code = code;
            this.message = message;
            done();
        }

        private void done() {
            elapsed = System.currentTimeMillis() - started;
            notifyAll();
        }

        /**
         * Waits once, for at most 40 s; if no callback comes by then, elapsed stays -1 and the
         * asserts fail.
         */
        synchronized void await() throws InterruptedException {
            if (elapsed == -1)
                wait(40000);
        }
    }

    private static Result runWatched(Connection2 request) throws InterruptedException {
        Result result = new Result();
        new Thread(request).start();
        // The watchdog gets the request and the callback; the request itself is handed no callback
        // here.
        new Thread(new ConnectionTimeout(request, result)).start();
        result.await();
        return result;
    }

    @Test
    public void getHandsBodyLengthAndCharsetToCallback() throws Exception {
        server.replies.put("/song", "HTTP/1.1 200 OK\r\nContent-Type: text/plain; charset=UTF-8\r\n"
                + "Content-Length: 5\r\nConnection: close\r\n\r\nhello");
        Result result = runWatched(new HttpRequest(server.url("/song"), null, null, false));
        assertEquals("GET", server.method);
        assertEquals("hello", result.body);
        assertEquals(5, result.length);
        // The charset parameter of Content-Type reaches the callback as its contentType argument.
        assertEquals("UTF-8", result.encoding);
    }

    @Test
    public void postSendsBodyThroughSocket() throws Exception {
        server.replies.put("/upload", "HTTP/1.1 200 OK\r\nContent-Length: 2\r\nConnection: close\r\n\r\nok");
        HttpRequest2 request = new HttpRequest2(server.url("/upload"), "a=1&b=2".getBytes(), null, false, true);
        // run() is called on the test thread, so the reply is complete when it returns.
        request.run();
        assertEquals("POST", server.method);
        assertEquals("a=1&b=2", server.body);
        // "a=1&b=2" is 7 bytes long.
        assertEquals("7", server.headers.get("content-length"));
        assertTrue(request.isFinished());
        assertEquals("ok", readAll(request.stream));
    }

    @Test
    public void redirectIsFollowedToNewLocation() throws Exception {
        // The test expects $BASE/new to resolve to server.url("/new"), as the assert on
        // request.url shows.
        server.replies.put("/old", "HTTP/1.1 302 Found\r\nLocation: $BASE/new\r\nContent-Length: 0\r\n"
                + "Connection: close\r\n\r\n");
        server.replies.put("/new", "HTTP/1.1 200 OK\r\nContent-Length: 5\r\nConnection: close\r\n\r\nmoved");
        HttpRequest2 request = new HttpRequest2(server.url("/old"), (byte[]) null, null, false, true);
        request.run();
        assertEquals(server.url("/new"), request.url);
        assertEquals("moved", readAll(request.stream));

        // two addresses that send to each other end with the redirect's status
        server.replies.put("/new", "HTTP/1.1 302 Found\r\nLocation: $BASE/old\r\nContent-Length: 0\r\n"
                + "Connection: close\r\n\r\n");
        request = new HttpRequest2(server.url("/old"), (byte[]) null, null, false, true);
        request.run();
        // When /old and /new send to each other, the request stops following and keeps the
        // redirect's 302.
        assertEquals(302, request.statusCode);
    }

    @Test
    public void chunkedReplyIsJoined() throws Exception {
        // The chunk sizes are hex 4 and 5; ";x=y" is a chunk extension that is skipped, and the
        // 0-size chunk ends the body.
        server.replies.put("/chunks", "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\nConnection: close\r\n\r\n"
                + "4\r\nWiki\r\n5;x=y\r\npedia\r\n0\r\n\r\n");
        HttpRequest2 request = new HttpRequest2(server.url("/chunks"), (byte[]) null, null, false, true);
        request.run();
        // With no Content-Length header, the length stays -1 even though the body is complete.
        assertEquals(-1, request.getContentLength());
        assertEquals("Wikipedia", readAll(request.stream));
    }

    @Test
    public void dateOfSocketReplyIsParsed() throws Exception {
        // The Date uses the older weekday-name form with a two-digit year; it is expected back in
        // milliseconds.
        server.replies.put("/dated", "HTTP/1.1 200 OK\r\nDate: Sunday, 06-Nov-94 08:49:37 GMT\r\n"
                + "Content-Length: 0\r\nConnection: close\r\n\r\n");
        HttpRequest2 request = new HttpRequest2(server.url("/dated"), (byte[]) null, null, false, true);
        request.run();
        assertEquals(784111777000L, request.getDate());
    }

    @Test
    public void errorStatusReachesCallbackAtOnce() throws Exception {
        server.replies.put("/gone", "HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n");
        HttpRequest request = new HttpRequest(server.url("/gone"), null, null, false);
        Result result = runWatched(request);
        // The request is not finished; the 404 status and reason phrase reach onError instead.
        assertFalse(request.isFinished());
        assertEquals(404, result.code);
        assertEquals("Not Found", result.message);
        // The callback must come well before await's 40 s limit, so the error is reported at once
        // rather than on timeout.
        assertTrue("reported after " + result.elapsed + " ms", result.elapsed < 5000);
    }
}
