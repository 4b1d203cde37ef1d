/*
 * Two static helpers that send a blocking HTTP request with JSON headers and return the response
 * body as a string, or null if anything throws. Each call builds its own DefaultHttpClient and
 * shuts its connection manager down before returning. Because they block on the network, callers
 * must run them off the Android main thread.
 */
package utilities;

import android.util.Log;

import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class APICall {

	private static final String TAG = "APICall";

	public static String doPost(String URL, JSONObject requestobject) {

		HttpClient httpClient = new DefaultHttpClient();
		// Stays null on any exception; the HTTP status is never checked, so an error status still
		// returns its body.
		String result = null;
		try {

			HttpPost httpPost = new HttpPost(URI.create(URL));
			httpPost.addHeader("Content-Type", "application/json");
			httpPost.addHeader("Accept", "application/json");

			// The request body is the JSON object's string form.
			StringEntity entity = new StringEntity(requestobject.toString());
			httpPost.setEntity(entity);
			HttpResponse httpResponse = httpClient.execute(httpPost);

			result = EntityUtils.toString(httpResponse.getEntity());

		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached on both success and failure, since the catch does not return.
		httpClient.getConnectionManager().shutdown();
		return result;

	}

	public static String doGet(String URL) {
		Log.e(TAG, "URL:" + URL);
		HttpClient httpClient = new DefaultHttpClient();
		String result = null;
		try {

			HttpGet httpGet = new HttpGet(URI.create(URL));
			httpGet.addHeader("Content-Type", "application/json");
			httpGet.addHeader("Accept", "application/json");

			HttpResponse httpResponse = httpClient.execute(httpGet);

			result = EntityUtils.toString(httpResponse.getEntity());

		} catch (Exception e) {
			e.printStackTrace();
		}
		httpClient.getConnectionManager().shutdown();
		return result;

	}

}
