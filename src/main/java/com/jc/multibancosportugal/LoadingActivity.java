/*
 * Acts as the launcher: it starts Map_Activity and finishes at once, so it never stays in the back
 * stack. It also holds what the other screens share for talking to the server. IP is the server's
 * base URL. convertStreamToString reads a response body into text. sendError posts a stack trace
 * as JSON to the server's sendError service on a background thread.
 */
package com.jc.multibancosportugal;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * The launcher: opens the map screen and steps aside. Holds what the other screens share with the
 * server: its address and the error report.
 */
public class LoadingActivity extends Activity{

	/** The server's base URL, ending in "/"; the system property multibancos.server sets it. */
	public static String IP = System.getProperty("multibancos.server", "http://localhost:8080/");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The map screen is started before finish(), so the new screen is already on its way when
		// this one goes.
		startActivity(new Intent(LoadingActivity.this, Map_Activity.class));
		finish();
	}

	/**
	 * Reads the whole stream as UTF-8 text, each line followed by "\n".
	 */
	public static String convertStreamToString(InputStream is) {
		StringBuilder sb = new StringBuilder();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			String line;
			// readLine drops each line ending, so CRLF and LF both come out as "\n", and a last
			// line with no ending still gets one.
			while ((line = reader.readLine()) != null) {
				sb.append(line).append("\n");
			}
			// The stream is closed only when reading succeeds. If an IOException occurs part way,
			// the method returns the text read so far.
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return sb.toString();
	}

	/**
	 * Posts an error report (params[0], a stack trace) to the server.
	 */
	public static class sendError extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... params) {
			HttpClient httpclient = new DefaultHttpClient();
			try {
				JSONObject json = new JSONObject();
				// The body is {"erro": trace}; JSONObject escapes the quotes and line breaks in
				// the trace.
				json.put("erro", params[0]);
				HttpPost post = new HttpPost(IP+"services/v1/mbpt/sendError");
				post.setHeader("Content-type", "application/json");
				post.setEntity(new StringEntity(json.toString(), "UTF-8"));
				httpclient.execute(post);
			} catch (Exception e) {
				Log.e("sendError", Log.getStackTraceString(e));
			}
			return null;
		}
	}
}
