// Stand-in for Branch's API server, on loopback HTTPS (Branch.setAPIUrl(url()) points the SDK at
// it; LoopbackHttpsServer.trust() lets the SDK accept it). It answers the SDK's install and open
// requests with a session whose link data are the query parameters of the link the request
// carries, plus "+clicked_branch_link"; every other request (events, close) is acknowledged. Each
// request is logged and kept.
package loopback;

import android.net.Uri;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class BranchServer {
    // Where the SDK puts the link that opened the app, by kind of link.
    private static final String[] LINK_KEYS = {"push_identifier", "android_app_link_url", "external_intent_uri"};

    private final LoopbackHttpsServer mServer;
    private final List<String[]> mReceived = new ArrayList<>();
    private final AtomicInteger mSessions = new AtomicInteger();

    public BranchServer() throws Exception {
        mServer = new LoopbackHttpsServer().handle("/", this::answer);
    }

    public BranchServer start() {
        mServer.start();
        return this;
    }

    public String url() {
        return mServer.url();
    }

    public void stop() {
        mServer.stop();
    }

    /** The body of the nth request (from 0) whose path ends with path, waiting up to timeoutMs for it; null if it didn't come. */
    public synchronized String await(String path, int nth, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            int found = 0;
            for (String[] request : mReceived)
                if (request[0].endsWith(path) && found++ == nth)
                    return request[1];
            long left = end - System.currentTimeMillis();
            if (left <= 0)
                return null;
            wait(left);
        }
    }

    private void answer(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println("[branch server] " + ex.getRequestMethod() + " " + path + " " + body);
        synchronized (this) {
            mReceived.add(new String[]{path, body});
            notifyAll();
        }
        JSONObject reply = new JSONObject();
        try {
            if (path.endsWith("/install") || path.endsWith("/open"))
                reply = session(body.isEmpty() ? new JSONObject() : new JSONObject(body));
        } catch (JSONException e) {
            System.out.println("[branch server] unreadable request: " + e);
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject session(JSONObject request) throws JSONException {
        JSONObject data = new JSONObject();
        String link = null;
        for (String key : LINK_KEYS)
            if (link == null)
                link = request.optString(key, null);
        if (link != null) {
            Uri uri = Uri.parse(link);
            if (uri.isHierarchical())
                for (String name : uri.getQueryParameterNames())
                    data.put(name, uri.getQueryParameter(name));
        }
        data.put("+clicked_branch_link", link != null);
        int n = mSessions.incrementAndGet();
        return new JSONObject()
                .put("session_id", "session" + n)
                .put("link", url() + "user" + n)
                .put("randomized_bundle_token", request.optString("randomized_bundle_token", "bundle" + n))
                .put("randomized_device_token", request.optString("randomized_device_token", "device" + n))
                .put("data", data.toString());
    }
}
