/*
 * Performs one blocking HTTP request per call. doHttpsRequest hands the work to a Downloader
 * thread and waits on a one-count latch up to a timeout. It then packs the status code, body
 * length, Base64 body and response headers into one string array. Pending downloaders sit in a
 * shared static list, locked on the list itself, so terminateAll can cut open requests from
 * another thread.
 */
package com.midara.http;

import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class HTTPModule {

    public static boolean DEBUG = false;

    private final static String TAG = "HTTP Module";


    private static void log(final String str) {
        Log.d(TAG, str);
    }

    /**
     * params, headers and requestParams are flat key/value arrays, with each key at an even index
     * and its value after it. If requestParams has an odd length the call throws here; an odd
     * params or headers array ends the request with 404. requestType 0 is GET, 1 POST and 2 HEAD.
     * The result is {code, body length, Base64 body, name1, value1, ...}.
     */
    public static String[] doHttpsRequest(String endpoint,String location,String protocol,String[] params, String[] headers, String[] requestParams,byte[] postPayload, int requestType) {

        log("doHttps: " + endpoint + " " + location + ", type: " + requestType );
        final CountDownLatch latch = new CountDownLatch(1);

        // larger payloads get a longer wait
        long timeout  = 60;
        if (postPayload != null)
            timeout += (postPayload.length / 1024) * 10;

        final Downloader downloader = new Downloader(latch,endpoint,location,protocol,params,headers,requestParams,postPayload,requestType);
        HashMap<String, String> requestParamsMap = downloader.getRequestParams();

        // A connectionTimeout option replaces the computed wait outright: "30" means a 30 s wait
        // whatever the payload size. A non-numeric value throws NumberFormatException before any
        // thread starts.
        if (requestParamsMap.containsKey("connectionTimeout"))
            timeout = Long.parseLong(requestParamsMap.get("connectionTimeout")); //default 60s

        log("doHttps: latch timeout: " + timeout );

        // The request is registered before start so terminateAll can reach it for its whole life;
        // this list is the lock for every add, remove and iteration.
        synchronized (downloaders) {
            log("doHttps: pendings " + downloaders.size());
            downloaders.add(downloader);
        }

        downloader.start();

        try {
            long start = System.nanoTime();
            timeout *= 1000; // to millisecs
            // Returns once the thread counts down or the timeout passes; which of the two happened
            // is judged afterwards from the elapsed time and the code.
            latch.await(timeout, TimeUnit.MILLISECONDS);
            long end = System.nanoTime();
            long timeSpent = end - start;
            log("doHttps: latch.await finished in "  +  (timeSpent/1000000) + " of " + timeout + " milisecs.");

            // timeSpent is in nanoseconds and timeout in milliseconds, hence the factor 1000000:
            // 60000 ms compares with 60000000000 ns. A code such as 204 counts as success because
            // 204/100 is 2.
            if ((timeSpent >= timeout * 1000000) || ((downloader.errorCode.get() / 100) != 2)) {
                log("doHttps: Error due to timeout or processing error: " + downloader.errorCode.get());

            }

            // After a timeout this disconnects from the caller's thread, so the downloader's
            // blocking call fails and the thread ends on its own. After a normal finish, con is
            // already null and only the input stream is closed again.
            downloader.terminate();
        } catch (InterruptedException e) {
            log("Interrupted!" + e.getLocalizedMessage());
            Thread.currentThread().interrupt();
        }

        log("doHttps: finished waiting");

        synchronized (downloaders) {
            downloaders.remove(downloader);
            log("doHttps: remaining pendings " + downloaders.size());
        }
        // The code stays at its initial 404 unless the thread read the whole body, so a timeout or
        // any exception, even one during the body read, reports 404.
        int rc = downloader.errorCode.get();

        String payload = downloader.response.get();
        log("doHttps: " + rc + " " + (payload == null ? "" : payload));

        String reqStatus[] = new String[1];
        try
        {
            // Example: a 3-byte body yields length "3" and a 4-character Base64 string, and an
            // empty body yields "0" and "".
            byte[] body = downloader.responseBinary.toByteArray();
            String encoded = Base64.encodeToString(body, Base64.NO_WRAP);
            int byteLen = body.length;
            log("byte array length: " + byteLen + ", as string len: " + Integer.toString(byteLen));
            reqStatus = new String [] {Integer.toString(rc), Integer.toString(byteLen), encoded};
        }
        catch (Exception e)
        {
            // On failure reqStatus keeps its single null entry, so callers get one null in place
            // of the three status fields before the headers.
            log("[ERROR] Something went wrong");
        }


        String[] respHeader = downloader.responseHeader.toArray(new String[0]);

        String[] response = Arrays.copyOf(reqStatus, reqStatus.length + respHeader.length);
        System.arraycopy(respHeader, 0, response, reqStatus.length, respHeader.length);

        for (String elem : response)
            log("doHttps: elem: " + elem);

        return response;
    }

    public static ArrayList<Downloader> downloaders = new ArrayList<Downloader>();

    /**
     * Disconnects every registered request; each downloader then fails, counts down its latch and
     * releases its caller, with 404 unless the full response had already been stored.
     */
    public static void terminateAll()
    {
        log("terminate all");

        if (downloaders != null) {
            synchronized (downloaders) {
                for (Downloader d : downloaders)
                    d.terminate();
            }
        }
        log("terminate all done!");
    }

    public static void resetDownloaders()
    {
        log("reset downloaders");
        // Replaces the list without terminating anything; requests registered on the old list are
        // out of terminateAll's reach, and their later removal acts on whichever list is current.
        downloaders = new ArrayList<Downloader>();
    }

    /**
     * One request per thread. Results are handed back through the atomic fields, the buffers and
     * the latch. The buffer and the header list are each replaced whole once filled, so a caller
     * whose wait timed out sees them empty or complete.
     */
    private static class Downloader extends Thread {
        public CountDownLatch latch;

        public OutputStream os;
        public String endpoint;
        public String location;
        public String protocol;
        public String params[];
        public String headers[];
        public String requestParams[];
        public byte [] postPayload;
        public int requestType;
        public AtomicInteger errorCode = new AtomicInteger(404);
        public AtomicReference<String> response = new AtomicReference<String>();
        public volatile ByteArrayOutputStream responseBinary = new ByteArrayOutputStream();
        public HttpURLConnection con = null;
        public InputStream in;
        public volatile ArrayList<String> responseHeader;

        public Downloader(
                CountDownLatch latch,
                String endpoint,
                String location,
                String protocol,
                String params[],
                String headers[],
                String requestParams[],
                byte [] postPayload,
                int requestType)
        {
            this.latch = latch;
            this.endpoint = endpoint;
            this.location = location;
            this.protocol = protocol;
            this.params = params;
            this.headers = headers;
            this.requestParams = requestParams;
            this.postPayload = postPayload;
            this.requestType = requestType;
            this.responseHeader = new ArrayList<String>();
        }

        @Override
        public void run()
        {
            try {
                log("Downloader: run "  + this.endpoint + " " + this.location );
                URL url = makeUrl();

                log("Downloader: : url is " + url.toString() );

                con = (HttpURLConnection)url.openConnection();
                // Defaults are 60 s to connect and 10 s per read; the options connectionTimeout
                // and readTimeout override them in whole seconds, so "5" gives 5000 ms.
                con.setConnectTimeout(1 * 60 * 1000); // 1min
                con.setReadTimeout(10 * 1000); // 10secs
                HashMap<String, String> requestParamsMap = getRequestParams();
                if (requestParamsMap.containsKey("connectionTimeout")) {
                    int t = Integer.parseInt(requestParamsMap.get("connectionTimeout"));
                    con.setConnectTimeout(t * 1000);
                }
                if (requestParamsMap.containsKey("readTimeout")) {
                    int t = Integer.parseInt(requestParamsMap.get("readTimeout"));
                    con.setReadTimeout(t * 1000);
                }

                log("Downloader: " + "connectionTimeout = " + con.getConnectTimeout());
                log("Downloader: " + "readTimeout = " + con.getReadTimeout());
                // Any other requestType leaves HttpURLConnection's default GET.
                if (requestType == 0) con.setRequestMethod("GET");
                else if (requestType == 1) con.setRequestMethod("POST");
                else if (requestType == 2) con.setRequestMethod("HEAD");
                // The method and headers must be set before getOutputStream or connect, since
                // HttpURLConnection rejects them once connected.
                fillHeaders(con);
                // A payload is sent whatever requestType says; os is set to null after closing so
                // terminate does not close it again.
                if (this.postPayload != null) {
                    log("Downloader: post payload size is " +  this.postPayload.length);
                    con.setDoOutput(true);
                    os = con.getOutputStream();
                    os.write(this.postPayload);
                    os.close();
                    os = null;
                }
                else {
                    log("Downloader: no payload" );
                }
                long start = System.nanoTime();
                con.connect();
                int rc = con.getResponseCode();

                long connectEnd = System.nanoTime();
                long timeSpentConn = connectEnd - start;
                log("Downloader: connection time: "  + timeSpentConn / 1000000);

                ArrayList<String> headerList = new ArrayList<String>();
                // Each header becomes its lowercase name followed by its values, each with a
                // trailing space: two Set-Cookie values a and b give "set-cookie", "a b ". The
                // null key holding the status line is skipped.
                for (Map.Entry<String, List<String>> entry : con.getHeaderFields().entrySet()) {
                    String value = "";
                    for (String e : entry.getValue())
                        value += e + " ";
                    if (entry.getKey() == null || entry.getKey().isEmpty())
                        continue;
                    headerList.add(entry.getKey().toLowerCase());
                    headerList.add(value);
                }
                responseHeader = headerList;

                // Non-2xx responses are read from the error stream, so error bodies are returned
                // too. It is null when the answer has no body, and the body stays empty.
                if (rc / 100 == 2) {
                    in = con.getInputStream();
                }
                else {
                    in =  con.getErrorStream();
                }
                if (in != null)
                    this.responseBinary = readBinary(in);
                long end = System.nanoTime();
                long timeSpentRead = end - start;
                log("Downloader: reading time: "  + timeSpentRead / 1000000);

                errorCode.set(rc);

                log("Downloader: return code " + errorCode );
                log("Downloader: paylod length: " + responseBinary.size());
                log("Downloader: done");
            } catch (Exception e) {
                log("Downloader: ERROR: "  + e.getMessage());
                e.printStackTrace();
            } finally {
                terminate();
            }

            // Reached after the finally block whether run succeeded or threw, so the waiting
            // caller always wakes.
            latch.countDown();
        }

        /**
         * Called from both the downloader's finally block and the waiting caller, so each step
         * allows fields that are already closed or null, and close errors are ignored.
         */
        public void terminate() {
            log("Downloader: terminating ");
            if (con != null) {
                con.disconnect();
                con = null;
            }
            if (os != null)
                try {
                    os.close();
                } catch (Exception ex) {
                }
            if (in != null)
                try {
                    in.close();
                } catch (Exception ex) {
                }
        }

        private URL makeUrl() throws Exception {
            Uri.Builder builder = new Uri.Builder();
            builder
                    .scheme(protocol)
                    .encodedAuthority(endpoint)
                    .appendEncodedPath(location);
            for (int i = 0; i < params.length; i += 2)
                builder.appendQueryParameter(params[i], params[i + 1]);
            return new URL(builder.build().toString());
        }
        private void fillHeaders(HttpURLConnection con) {
            for (int i = 0; i < headers.length; i = i + 2)
                con.setRequestProperty(headers[i], headers[i + 1]);
        }

        public HashMap<String, String> getRequestParams() {
            HashMap<String, String> requestParamsMap = new HashMap<String, String>();
            for (int i = 0; i < requestParams.length; i = i + 2)
                requestParamsMap.put(requestParams[i], requestParams[i + 1]);
            return requestParamsMap;
        }

        @SuppressWarnings("unused")
        private String read(InputStream in) throws Exception {
            byte buf[] = new byte[128];
            StringBuilder sb = new StringBuilder();
            int k;
            while ((k = in.read(buf)) >= 0)
                sb.append(new String(buf, 0, k));
            return sb.toString();
        }

        /**
         * Copies the stream in 128-byte chunks until read returns -1 and returns a new buffer,
         * which the caller swaps in whole.
         */
        private ByteArrayOutputStream readBinary(InputStream in) throws Exception {
            byte buf[] = new byte[128];
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            int k;
            while ((k = in.read(buf)) >= 0)
                os.write(buf,0,k);
            return os;
        }
    }
}
