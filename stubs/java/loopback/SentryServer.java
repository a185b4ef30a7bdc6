// Stand-in for Sentry's server: plain HTTP on 127.0.0.1. It takes the envelopes Sentry posts to
// /api/<project>/envelope/ and the report form's post to /feedback/, decodes them, logs each
// event's id, level, message, tags and extras and keeps events and feedback for tests. A decoded
// envelope is answered with its event id, one it can't decode with 400.
package loopback;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.sentry.GsonSerializer;
import io.sentry.SentryEnvelope;
import io.sentry.SentryEnvelopeItem;
import io.sentry.SentryEvent;
import io.sentry.SentryItemType;
import io.sentry.SentryOptions;
import io.sentry.protocol.SentryId;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

public class SentryServer {
    private final GsonSerializer mSerializer = new GsonSerializer(new SentryOptions());
    private final BlockingQueue<SentryEvent> mEvents = new LinkedBlockingQueue<>();
    private final BlockingQueue<Map<String, String>> mFeedback = new LinkedBlockingQueue<>();
    private HttpServer mServer;

    public SentryServer start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/api/", this::envelope);
        mServer.createContext("/feedback/", this::feedback);
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.start();
        return this;
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The DSN that points Sentry here. */
    public String dsn() {
        return "http://loopback@127.0.0.1:" + mServer.getAddress().getPort() + "/1";
    }

    /** Where the report form posts the player's comments. */
    public String feedbackUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/feedback/";
    }

    /** The next event received, waiting at most aSeconds; null if none came. */
    public SentryEvent nextEvent(long aSeconds) throws InterruptedException {
        return mEvents.poll(aSeconds, TimeUnit.SECONDS);
    }

    /** The next feedback post's fields, waiting at most aSeconds; null if none came. */
    public Map<String, String> nextFeedback(long aSeconds) throws InterruptedException {
        return mFeedback.poll(aSeconds, TimeUnit.SECONDS);
    }

    private void envelope(HttpExchange ex) throws IOException {
        String id;
        try (InputStream body = "gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding"))
                ? new GZIPInputStream(ex.getRequestBody()) : ex.getRequestBody()) {
            SentryEnvelope envelope = mSerializer.deserializeEnvelope(new ByteArrayInputStream(body.readAllBytes()));
            for (SentryEnvelopeItem item : envelope.getItems()) {
                if (item.getHeader().getType() != SentryItemType.Event)
                    continue;
                JSONObject json = new JSONObject(new String(item.getData(), StandardCharsets.UTF_8));
                System.out.println("[sentry] event " + json.opt("event_id") + " " + json.opt("level") + " "
                        + json.opt("message") + " tags " + json.opt("tags") + " extras " + json.opt("extra"));
                mEvents.add(item.getEvent(mSerializer));
            }
            SentryId event = envelope.getHeader().getEventId();
            id = new JSONObject().put("id", event == null ? null : event.toString()).toString();
        } catch (Exception e) {
            System.out.println("[sentry] bad envelope: " + e);
            reply(ex, 400, "");
            return;
        }
        reply(ex, 200, id);
    }

    private void feedback(HttpExchange ex) throws IOException {
        Map<String, String> fields = new HashMap<>();
        for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        System.out.println("[sentry] feedback " + fields);
        mFeedback.add(fields);
        reply(ex, 200, "");
    }

    private static void reply(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length > 0 ? bytes.length : -1);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
