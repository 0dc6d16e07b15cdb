/*
 * Sends a form POST in the background and reports the response to one callback. getPage starts one
 * AsyncTask per request, and doInBackground calls executeHttpPost, which url-encodes the map as
 * the body. onPostExecute then passes the text, the url and the caller's tag to the callback given
 * to setCallback. The tag comes back unchanged, so one callback can tell several requests apart.
 */
package com.alrelix.tools.ozbargainfree;

import android.app.Activity;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Posts a form (application/x-www-form-urlencoded, fields in the map's order) on an AsyncTask and
 * hands the response body to the callback on the UI thread. Cookies travel through the
 * process-wide CookieHandler.
 */
public class Helper_HttpPost {
	/**
	 * Read when each task finishes, not when it starts, so a callback set after getPage still gets
	 * pending results; with null the result is dropped.
	 */
	private OzHttpPostLoaderCallback callback;

	public interface OzHttpPostLoaderCallback {
        void OzHttpPostLoaderDone(String html, String currUrl, String currTag);
    }

	public void getPage(Activity mActivity, String currUrl, String tag, Map<String, Object> params) {
		new ThreadPreLoader(mActivity, currUrl, tag, params).execute();
	}

	private class ThreadPreLoader extends AsyncTask<Void, Void, String>
	{
		private final Activity mActivity;
		private final String myUrl;
		private final String currTag;
		private final Map<String, Object> params;

		public ThreadPreLoader(Activity mActivity, String myUrl, String currTag, Map<String, Object> params) {
			this.mActivity = mActivity;
			this.myUrl = myUrl;
			this.currTag = currTag;
			this.params = params;
		}

		@Override
        protected void onPostExecute(String html) {
			if(callback != null) callback.OzHttpPostLoaderDone(html, myUrl, currTag);
        }

		/**
		 * Any failure, including a non-2xx status, gives "".
		 */
		@Override
		protected String doInBackground(Void... unused) {
			try {
				return executeHttpPost(myUrl, params);
			} catch (Throwable ex) {
				return "";
			}
		}
	}

	// Raw http request function - HTTP POST form
	private String executeHttpPost(String url, Map<String, Object> params) throws Exception {
		// Example: entries a=1 and b="x y" give a=1&b=x+y. Values pass through String.valueOf, so
		// a null value is sent as the text null.
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, Object> param : params.entrySet()) {
			if (body.length() > 0) body.append('&');
			body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
		}
		URL urlform = new URL(url);
		Helper_Tools.logTraffic(url);
		HttpURLConnection conn = (HttpURLConnection) urlform.openConnection();
		conn.setRequestMethod("POST");
		conn.setRequestProperty("User-Agent", Helper_Tools.getUA());
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		byte[] postData = body.toString().getBytes(StandardCharsets.UTF_8);
		// The whole body is built before anything is written, so its length can be declared up
		// front.
		conn.setRequestProperty("Content-Length", String.valueOf(postData.length));
		conn.setDoOutput(true);
		conn.getOutputStream().write(postData);
		conn.getResponseCode();		// to run

		BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
		String line;
		StringBuilder response = new StringBuilder();
		// readLine strips line breaks, so the response lines are joined with nothing between them.
		while ((line = reader.readLine()) != null) {
			response.append(line);
		}
		reader.close();
		return response.toString();
	}

	public void setCallback(OzHttpPostLoaderCallback callback){
		this.callback = callback;
	}
}
