/*
 * The Send button builds a form-encoded body from the launching intent's extras and the typed
 * text, posts it on a new thread and closes at once. Cancel closes with nothing sent.
 */
package com.midara.sentry;

import android.os.Bundle;
import android.util.Log;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.midara.stars.slots.R;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Asks the player what happened before a crash and posts the comments, with the crash's event id
 * and the DSN, to the feedback url SentryActivity hands on.
 */
public class ReportRequest extends AppCompatActivity
{
	private static final String TAG = "ReportRequest";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.report_request);
		final EditText comments = findViewById(R.id.report_comments);
		findViewById(R.id.report_cancel).setOnClickListener(v -> finish());
		findViewById(R.id.report_send).setOnClickListener(v -> {
			// Each value is URL-encoded, so a comment "a b&c" goes as comments=a+b%26c without
			// breaking the form's fields. A missing extra goes as an empty value.
			final String body = "event_id=" + encode(getIntent().getStringExtra("event_id"))
					+ "&dsn=" + encode(getIntent().getStringExtra("dsn"))
					+ "&comments=" + encode(comments.getText().toString());
			final String url = getIntent().getStringExtra("feedback_url");
			// post is static and takes only the strings, so the thread holds no reference to the
			// finished activity; its outcome is only logged.
			new Thread(() -> post(url, body)).start();
			finish();
		});
	}

	private static String encode(String aValue)
	{
		try
		{
			return URLEncoder.encode(aValue != null ? aValue : "", "UTF-8");
		}
		catch (Exception e)
		{
			return "";
		}
	}

	private static void post(String aUrl, String aBody)
	{
		try
		{
			HttpURLConnection connection = (HttpURLConnection) new URL(aUrl).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = connection.getOutputStream())
			{
				out.write(aBody.getBytes(StandardCharsets.UTF_8));
			}
			// Reading the response code makes the request complete before the connection is
			// dropped. A missing or malformed url throws earlier and lands in the catch.
			Log.d(TAG, "Feedback sent: " + connection.getResponseCode());
			connection.disconnect();
		}
		catch (Exception e)
		{
			Log.e(TAG, "Feedback not sent", e);
		}
	}
}
