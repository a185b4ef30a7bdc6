/*
 * Robolectric tests call HTTPModule.doHttpsRequest against a JDK HttpServer on a free loopback
 * port. The result array holds the status, the body length, the body in Base64 and then header
 * name/value pairs. The /echo handler stores the method, URI, X-Game header and body it saw in
 * mSeen. The /slow handler opens mSlowRequestArrived and then sleeps 4 s, which lets the timeout
 * and terminateAll tests show that the wait ends early. Type 0 sends GET, 1 sends POST and 2 sends
 * HEAD, as the recorded methods show.
 */
package com.midara.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class HTTPModuleTest {
    /**
     * Empty arrays for calls that pass no query parameters, headers or request options.
     */
    private static final String[] NONE = {};

    private HttpServer mServer;
    private String mHost;
    /**
     * Written on a server thread and read on the test thread.
     */
    private final AtomicReference<String> mSeen = new AtomicReference<>();
    private final CountDownLatch mSlowRequestArrived = new CountDownLatch(1);

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port; mHost is built from the port actually bound.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/echo", ex -> {
            byte[] body = ex.getRequestBody().readAllBytes();
            mSeen.set(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + ex.getRequestHeaders().getFirst("X-Game")
                    + " " + new String(body, StandardCharsets.UTF_8));
            ex.getResponseHeaders().add("X-Reply", "yes");
            reply(ex, 200, "hello");
        });
        mServer.createContext("/missing", ex -> reply(ex, 404, "no such page"));
        mServer.createContext("/unchanged", ex -> reply(ex, 304, ""));
        mServer.createContext("/slow", ex -> {
            mSlowRequestArrived.countDown();
            try {
                Thread.sleep(4000);
            } catch (InterruptedException ignored) {
            }
            reply(ex, 200, "late");
        });
        // Each exchange runs on a pooled thread, so the sleeping /slow handler does not block the
        // server's dispatch.
        mServer.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        mServer.start();
        mHost = "127.0.0.1:" + mServer.getAddress().getPort();
    }

    @After
    public void stopServer() {
        mServer.stop(0);
    }

    private static void reply(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // HEAD responses declare length -1, which tells HttpServer there is no body; the write is
        // skipped to match.
        ex.sendResponseHeaders(code, "HEAD".equals(ex.getRequestMethod()) ? -1 : bytes.length);
        if (!"HEAD".equals(ex.getRequestMethod()))
            ex.getResponseBody().write(bytes);
        ex.close();
    }

    private String[] request(String location, String[] params, String[] headers, String[] requestParams, byte[] payload, int type) {
        // Passing "http" as the scheme lets the module reach this plain local server.
        return HTTPModule.doHttpsRequest(mHost, location, "http", params, headers, requestParams, payload, type);
    }

    @Test
    public void getSendsQueryAndHeadersAndReturnsStatusBodyAndHeaders() {
        String[] r = request("echo", new String[]{"q", "a b"}, new String[]{"X-Game", "slots"}, NONE, null, 0);

        // The space in the query value is sent as %20. A GET carries no body, so the line ends
        // with a space after the header value.
        assertEquals("GET /echo?q=a%20b slots ", mSeen.get());
        assertEquals("200", r[0]);
        // The length is the byte count of "hello", which is 5.
        assertEquals("5", r[1]);
        assertEquals("hello", new String(Base64.decode(r[2], Base64.NO_WRAP), StandardCharsets.UTF_8));
        List<String> headers = Arrays.asList(r).subList(3, r.length);
        // Header names come back lower-cased; an even index within the pairs confirms that x-reply
        // was found as a name and not as a value.
        int i = headers.indexOf("x-reply");
        assertTrue(i >= 0 && i % 2 == 0);
        // The value is expected with a trailing space after it.
        assertEquals("yes ", headers.get(i + 1));
    }

    @Test
    public void postSendsPayloadAndHeadHasNoBody() {
        String[] post = request("echo", NONE, NONE, NONE, "spin=1".getBytes(StandardCharsets.UTF_8), 1);
        // No X-Game header was sent, so getFirst gives null in the recorded line.
        assertEquals("POST /echo null spin=1", mSeen.get());
        assertEquals("200", post[0]);

        String[] head = request("echo", NONE, NONE, NONE, null, 2);
        assertEquals("HEAD /echo null ", mSeen.get());
        // HEAD reports status 200 with length 0 and an empty body, since the handler sent none.
        assertArrayEquals(new String[]{"200", "0", ""}, Arrays.copyOf(head, 3));
    }

    @Test
    public void errorStatusReturnsErrorBody() {
        String[] r = request("missing", NONE, NONE, NONE, null, 0);

        assertEquals("404", r[0]);
        // For an error status the module reads the body from the error stream, so the 404 page
        // text is still returned.
        assertEquals("no such page", new String(Base64.decode(r[2], Base64.NO_WRAP), StandardCharsets.UTF_8));
        // No body: the error stream is null.
        assertArrayEquals(new String[]{"304", "0", ""}, Arrays.copyOf(request("unchanged", NONE, NONE, NONE, null, 0), 3));
    }

    @Test
    public void connectionTimeoutEndsTheWait() {
        long start = System.nanoTime();
        String[] r = request("slow", NONE, NONE, new String[]{"connectionTimeout", "1"}, null, 0);

        // The server sleeps 4 s, so finishing in under 3 s shows that connectionTimeout ended the
        // wait; the timed-out request comes back as 404 with length 0 and an empty body.
        assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(3));
        assertArrayEquals(new String[]{"404", "0", ""}, Arrays.copyOf(r, 3));
    }

    @Test
    public void terminateAllDisconnectsPendingRequests() throws Exception {
        AtomicReference<String[]> result = new AtomicReference<>();
        Thread caller = new Thread(() -> result.set(request("slow", NONE, NONE, NONE, null, 0)));
        long start = System.nanoTime();
        caller.start();
        // Waiting for the latch makes sure the request is already in flight, so terminateAll has a
        // connection to cut rather than running before it exists.
        assertTrue(mSlowRequestArrived.await(5, TimeUnit.SECONDS));

        HTTPModule.terminateAll();
        caller.join(10000);

        // Well under the server's 4 s sleep, so the request was cut off rather than answered; it
        // is reported as status 404.
        assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(3));
        assertEquals("404", result.get()[0]);
    }
}
