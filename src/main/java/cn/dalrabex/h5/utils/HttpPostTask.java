/*
 * Posts one JSON string to a fixed URL off the main thread. Back on the main thread, a 200 reply
 * that parses as a JSONObject goes to onResponse. Any other status, any exception or any
 * unparsable body goes to onFailure with a text; when the result is null, that text is carried in
 * the error field.
 */
package cn.dalrabex.h5.utils;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** 在后台 POST JSON，回到主线程交给 onResponse 或 onFailure **/
public abstract class HttpPostTask extends AsyncTask<String, Void, String> {

	private String url;

	private String error;

	public HttpPostTask(Context context, String url) {
		this.url = url;
	}

	@Override
	protected String doInBackground(String... params) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			// Only the first argument is sent; with no argument, or a null one, the exception is
			// caught and reported through onFailure.
			out.write(params[0].getBytes("UTF-8"));
			out.close();
			// Any status but 200, even another 2xx, fails with a text such as "HTTP 500", and the
			// body is not read.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				error = "HTTP " + conn.getResponseCode();
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;) {
				body.write(buffer, 0, n);
			}
			in.close();
			return body.toString("UTF-8");
		} catch (Exception e) {
			error = e.toString();
			return null;
		}
	}

	@Override
	protected void onPostExecute(String result) {
		if (result == null) {
			onFailure(error);
			return;
		}
		try {
			// A JSONException thrown by onResponse itself also ends in onFailure.
			onResponse(new JSONObject(result));
		} catch (JSONException e) {
			onFailure(e.toString());
		}
	}

	protected abstract void onResponse(JSONObject message) throws JSONException;

	protected abstract void onFailure(String ex);
}
