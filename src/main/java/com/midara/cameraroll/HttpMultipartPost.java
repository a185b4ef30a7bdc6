/*
 * Sends one multipart/form-data POST over HTTPS on a background thread and reports the status code
 * and message to native code. Callers build the task with a URL, a filename, a callback id and
 * optional bytes, add text fields with AddParam, then call sendRequest. doInBackground writes each
 * field, then the file part if there is one, then the closing boundary, and reads the response.
 * onPostExecute passes the resulting Result, or code -1 on failure, to the native OnResponse
 * together with the stored callback id. AsyncTask reads mParams on its worker thread, so every
 * field must be added before sendRequest.
 */
package com.midara.cameraroll;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class HttpMultipartPost extends AsyncTask<Void, Void, HttpMultipartPost.Result>
{
    private static String TAG = "HttpMultipartPost";
    private static String CRLF = "\r\n";

    private String mUri = "";
    /**
     * Used only to guess the file part's Content-Type; it is not sent as a filename attribute.
     */
    private String mFilename = "";
    /**
     * When null, the body carries only the text fields.
     */
    private byte[] mData;
    /**
     * Never read here; it is handed back unchanged to OnResponse so native code can tell which
     * request finished.
     */
    private int mLuacb;
    /**
     * HashMap, so fields are written in hash order, not in the order they were added.
     */
    private Map<String, String> mParams = new HashMap<String, String>();

    public HttpMultipartPost(String uri, String filename, int luacb, byte[] data)
    {
        super();
        Log.d(TAG,"HttpMultipartPost constructed with uri: " + uri);
        mUri = uri;
        mFilename = filename;
        mLuacb = luacb;
        mData = data;
    }

    public void AddParam(String key, String value)
    {
        mParams.put(key, value);
    }

    public void sendRequest()
    {
        execute();
    }

    @Override
    protected Result doInBackground(Void... voids)
    {
        // The boundary separates the parts, so it must not occur inside any field value or inside
        // the file bytes.
        String boundary = String.format("Boundary-%d", System.currentTimeMillis());

        HttpsURLConnection connection = null;
        OutputStream os = null;

        try
        {
            URL url = new URL(mUri);
            URLConnection urlConnection = url.openConnection();
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            Log.d(TAG,"send() opened connection");

            // Plain http URLs end up in the catch below and produce Result(-1, "Internal error").
            if(!(urlConnection instanceof HttpsURLConnection))
            {
                throw new IOException("URL is not an HTTPs URL");
            }

            connection = (HttpsURLConnection)urlConnection;
            connection.setInstanceFollowRedirects(true);
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", String.format("multipart/form-data; boundary=%s", boundary));
            os = connection.getOutputStream();
            PrintWriter writer = new PrintWriter(os);
            for(Map.Entry<String, String> e : mParams.entrySet())
            {
                writer.append("--").append(boundary).append(CRLF);
                writer.format("Content-Disposition: form-data; name=\"%s\"", e.getKey()).append(CRLF);
                writer.append(CRLF).append(e.getValue()).append(CRLF);
            }
            // Flushed so the text parts reach the stream before any raw bytes are written to os
            // directly.
            writer.flush();

            if(mData != null)
            {
                writer.append("--").append(boundary).append(CRLF);
                writer.format("Content-Disposition: form-data; name=\"file\"").append(CRLF);
                String type = URLConnection.guessContentTypeFromName(mFilename);
                writer.format("Content-Type: %s", type != null ? type : "application/octet-stream").append(CRLF);
                // This flush is required: the file bytes bypass the writer, and without it the
                // part headers would still sit in its buffer and be sent after the data.
                writer.append(CRLF).flush();
                os.write(mData);
                os.flush();
                // The CRLF that ends the file part stays buffered until the flush on the next
                // line.
                writer.append(CRLF);
            }
            writer.append("--").append(boundary).append("--").append(CRLF).flush();
            writer.close();

            closeStream(os);
            // Cleared so the finally block does not close the stream a second time.
            os = null;

            urlConnection.connect();

            int code = connection.getResponseCode();
            String msg = connection.getResponseMessage();
            Log.d(TAG, String.format("Received response with code: %d, message: %s", code, msg));
            logResponseContent(connection);
            connection.disconnect();
            // Cleared so the finally block does not disconnect again.
            connection = null;

            return new Result(code, msg);
        }
        catch(IOException | RuntimeException e)
        {
            Log.e(TAG, "Error in send()", e);
            return new Result(-1, "Internal error");
        }
        finally
        {
            if(connection != null)
            {
                connection.disconnect();
            }

            closeStream(os);
        }
    }

    private void logResponseContent(HttpURLConnection connection)
    {
        // getErrorStream returns null unless the server answered with an error status and sent a
        // body, so only error bodies get logged.
        InputStream is = connection.getErrorStream();

        if(is != null)
        {
            try
            {
                Log.e(TAG, "Response error stream content: " + streamToString(is));
            }
            catch(IOException e)
            {
                Log.e(TAG, "Error reading error stream", e);
            }
            finally
            {
                closeStream(is);
            }
        }
    }

    private String streamToString(InputStream is) throws IOException
    {
        InputStreamReader isReader = new InputStreamReader(is);
        BufferedReader reader = new BufferedReader(isReader);

        StringBuilder sb = new StringBuilder();
        String s;
        // readLine drops line terminators, so the lines of a multi-line body are joined with no
        // separator.
        while((s = reader.readLine()) != null)
        {
            sb.append(s);
        }

        return sb.toString();
    }

    /**
     * Close failures are logged and not thrown, so a call inside a finally block cannot hide an
     * earlier exception.
     */
    private void closeStream(Closeable c)
    {
        if(c != null)
        {
            try
            {
                c.close();
            }
            catch(IOException e)
            {
                Log.w(TAG, "Error closing stream", e);
            }
        }
    }

    @Override
    protected void onPostExecute(Result result)
    {
        // Runs on the UI thread once doInBackground returns.
        OnResponse(result.mCode, result.mMsg, mLuacb);
    }

    private native void OnResponse(int code, String msg, int lua_cb);

    /**
     * Holds the HTTP status and reason phrase, or -1 with "Internal error" when the request failed
     * locally.
     */
    public static class Result
    {
        public final int mCode;
        public final String mMsg;
        public Result(int code, String msg)
        {
            mCode = code;
            mMsg = msg;
        }
    }
}
