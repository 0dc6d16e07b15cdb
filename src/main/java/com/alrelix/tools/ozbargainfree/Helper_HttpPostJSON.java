/*
 * Sends a JSON body by HTTP POST on a background AsyncTask and hands the response text, or "" on
 * any failure, to the registered callback on the UI thread, together with the request url and tag.
 * getPage starts a task whose doInBackground calls getData. getData runs executeHttpPost and
 * stores the result in the shared html field, which the task copies at once into its own response
 * field. onPostExecute then passes that copy through onHavingHtml. With no callback set, the
 * result is dropped.
 */
package com.alrelix.tools.ozbargainfree;

import android.app.Activity;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class Helper_HttpPostJSON {
	/**
	 * One field serves every request from this instance. Requests run one at a time, and each
	 * takes its response from here as soon as it is stored, for its own callback.
	 */
	private String html = "";
	private OzHttpPostLoaderJSONCallback callback;
	
	public interface OzHttpPostLoaderJSONCallback {
        void OzHttpPostLoaderJSONDone(String html, String currUrl, String currTag);
    }

	private boolean onHavingHtml(String html, String currUrl, String tag) {
		if(callback != null) callback.OzHttpPostLoaderJSONDone(html, currUrl, tag);
		return true;
	}
	
	/**
	 * Sets html to the response body; both an empty body and any thrown error leave it as "", so
	 * callers cannot tell failure from an empty reply.
	 */
	private boolean getData(String currUrl, String requestBody){
		try {
			String data = executeHttpPost(currUrl, requestBody);
			
			if(data.length() > 0){
				html = data;
			} else {
				html = "";
			}
		} catch (Exception ex) {
			html = "";
			return true;
		} catch (Throwable ex) {
			html = "";
			return true;
		}
		
		return true;
	}
	
	public void getPage(Activity mActivity, String currUrl, String tag, String postBody) {
		new ThreadPreLoader(mActivity, currUrl, tag, postBody).execute();
	}
	
	private class ThreadPreLoader extends AsyncTask<Void, Void, Void>
	{
		private final Activity mActivity;
		private final String myUrl;
		private final String currTag;
		private final String postBody;
		private String response = "";
		
		public ThreadPreLoader(Activity mActivity, String myUrl, String currTag, String postBody) {
			this.mActivity = mActivity;
			this.myUrl = myUrl;
			this.currTag = currTag;
			this.postBody = postBody;
		}

		@Override
        protected void onPostExecute(Void result) {
			onHavingHtml(response, myUrl, currTag);
        }

		@Override
		protected Void doInBackground(Void... params) {
			getData(myUrl, postBody);
			response = html;
			return null;
		}  

		@Override
		protected void onPreExecute() {} 
	}  

	 // Raw http request function - HTTP POST JSON
    private String executeHttpPost(String url, String requestBody) throws Exception { 
	   URL urlform = new URL(url);
		Helper_Tools.logTraffic(url);
	   HttpURLConnection conn = (HttpURLConnection) urlform.openConnection();
	   conn.setRequestMethod("POST");
	   conn.setRequestProperty("User-Agent", Helper_Tools.getUA());
	   conn.setRequestProperty("Content-Type", "application/json");
	   // The body is sent as UTF-8, and Content-Length counts bytes rather than characters, so "é"
	   // counts as 2.
	   byte[] postData = requestBody.getBytes(StandardCharsets.UTF_8);
	   conn.setRequestProperty("Content-Length", String.valueOf(postData.length));
	   conn.setDoOutput(true);
	   // The connection is released whether the exchange ends or fails.
	   try {
		   OutputStream output = conn.getOutputStream();
		   output.write(postData);
		   output.close();
		   conn.getResponseCode();		// to run

		   
		   // An error status makes getInputStream throw, which getData turns into "". readLine
		   // drops line terminators, so the lines are joined with no separators.
		   BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
		   
		   String line;
			StringBuffer response = new StringBuffer(); 

			while ((line = reader.readLine()) != null) {
				response.append(line);
			}
			reader.close();
			
			return response.toString();
	   } finally {
		   conn.disconnect();
	   }
   }
	
	public void setCallback(OzHttpPostLoaderJSONCallback callback){
		this.callback = callback;
	}
}
