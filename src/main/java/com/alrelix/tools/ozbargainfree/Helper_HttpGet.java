package com.alrelix.tools.ozbargainfree;

import android.app.Activity;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs GET requests on an AsyncTask and passes results to one callback on the UI thread. Responses
 * are kept in cache by url, and cacheTs records when each was fetched.
 */
public class Helper_HttpGet {
	// Written by the background loads and read on the UI thread, so access is synchronized.
	Map<String,String> cache = Collections.synchronizedMap(new HashMap<String, String>());
	Map<String,Long> cacheTs = Collections.synchronizedMap(new HashMap<String, Long>());
	private OzHttpLoaderCallback callback;
	private String currUrl = "";

	public interface OzHttpLoaderCallback {
        void OzHttpLoaderDone(String html, String url, String currTag);
    }

	private boolean onHavingHtml(final String currUrl, String tag) {
		String html = cache.get(currUrl);
		if(callback != null) callback.OzHttpLoaderDone(html, currUrl, tag);
		return true;
	}

	private boolean getData(String currUrl){
		String html = "";
		try {
			String data = executeHttpGet(currUrl);
			if(data.length() > 0){
				html = data;
			}
		} catch (Throwable ex) {
		}
		// A failed request still stores "" and a timestamp, so the callback always receives a
		// non-null string.
		cache.put(currUrl, html);
		cacheTs.put(currUrl, Helper_Tools.getTimeNow());
		return true;
	}

    /**
     * The final url is left in the shared currUrl field, "" on failure. Loads run one at a time,
     * and each takes its url from the field as soon as it is set, for its own onPostExecute.
     */
    private boolean getUrl(String currUrl) {	// resolves the final url after redirects
		String s = "";

		try {
			String data = executeHttpGetUrlOnly(currUrl);
			if(data.length() > 0){
				s = data;
			}
			this.currUrl = s;

		} catch (Exception ex) {
			this.currUrl = "";
			return true;
		} catch (Throwable ex) {
			this.currUrl = "";
			return true;
		}
		return true;
	}

	public void clearCache(String currUrl){
		cacheTs.remove(currUrl);
	}

	public void getPage(Activity mActivity, String currUrl, String tag) {
		new ThreadPreLoader(mActivity, currUrl, tag, false).execute();
	}

	public void getPageNoCache(Activity mActivity, String currUrl, String tag) {
		new ThreadPreLoader(mActivity, currUrl, tag, false).execute();
	}

	public void getPageFinalUrl(Activity mActivity, String currUrl, String tag) {
		new ThreadPreLoader(mActivity, currUrl, tag, true).execute();
	}
	
	private class ThreadPreLoader extends AsyncTask<Void, Void, Void>
	{
		private final Activity mActivity;
		private final String myUrl;
		private final String tag;
		private final boolean getUrlMode;
		private String finalUrl = "";
		
		public ThreadPreLoader(Activity mActivity, String myUrl, String tag, Boolean getUrlMode) {
			this.mActivity = mActivity;
			this.myUrl = myUrl;
			this.tag = tag;
			this.getUrlMode = getUrlMode;
		}

		@Override
        protected void onPostExecute(Void result) {
			if(getUrlMode){
				// In url mode the callback gets the resolved url where html normally goes, with
				// the requested url second.
				if(callback != null) callback.OzHttpLoaderDone(finalUrl, myUrl, tag);
			} else {
				onHavingHtml(myUrl, tag);
			}
        }

		@Override
		protected Void doInBackground(Void... params) {
			if(getUrlMode){
				getUrl(myUrl);
				finalUrl = currUrl;
			} else {
				getData(myUrl);
			}
			return null;
		}  

		@Override
		protected void onPreExecute() {} 
	}  

	// Raw http request function - HTTP GET
	private String executeHttpGet(String url) throws Exception { 
		URL urlform = new URL(url);
		Helper_Tools.logTraffic(url);
		HttpURLConnection conn = (HttpURLConnection) urlform.openConnection();
		conn.setRequestMethod("GET"); 
		conn.setRequestProperty("User-Agent", Helper_Tools.getUA());
		// Sends the request. On a 4xx or 5xx status getInputStream throws, and getData stores "".
		// The connection is released either way.
		try {
			conn.getResponseCode();		// to run

			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			
			String line;
			StringBuffer response = new StringBuffer(); 

			// readLine strips line breaks, so the body comes back without them.
			while ((line = reader.readLine()) != null) {
				response.append(line);
			}
			reader.close();
			
			return response.toString();
		} finally {
			conn.disconnect();
		}
	}

	// Raw http request function - HTTP GET
    private String executeHttpGetUrlOnly(String url) throws Exception {
        URL urlform = new URL(url);
		Helper_Tools.logTraffic(url);
        HttpURLConnection conn = (HttpURLConnection) urlform.openConnection();
        conn.setRequestMethod("GET");
        conn.setRequestProperty("User-Agent", Helper_Tools.getUA());
		// HttpURLConnection follows same-protocol redirects by default. Reading getURL after the
		// stream opens yields the final location.
		conn.connect();

		InputStream is = conn.getInputStream();
		String redirectedUrl = String.valueOf(conn.getURL());
		is.close();
		return redirectedUrl;
    }

	public void setCallback(OzHttpLoaderCallback callback){
		this.callback = callback;
	}
}
