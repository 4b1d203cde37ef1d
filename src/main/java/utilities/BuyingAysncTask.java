/*
 * Background task that saves a device's face purchases on the server or fetches them back. execute
 * takes the operation ("save" or "get") and a JSON string. A successful get with status SUCCESS
 * stores the returned face ids as one comma-joined string under "purchased_faces" in the default
 * shared preferences. onPostExecute shows a toast for success or failure, and after a successful
 * save it also runs a get for this device's ANDROID_ID, refreshing the stored list.
 */
package utilities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BuyingAysncTask extends AsyncTask<String, Void, String> {

	private static final String TAG = BuyingAysncTask.class.getSimpleName();
	/**
	 * The server base can be overridden by the "pelvolix.faces.server" system property; both URLs
	 * are built from it when the class loads.
	 */
	private static final String SERVER = System.getProperty("pelvolix.faces.server", "http://203.0.113.10:8080");
	private static String URL_SAVE = SERVER + "/PelvoLix/api/service/device/save-faces";
	private static String URL_GET = SERVER + "/PelvoLix/api/service/device/get-faces/";
	public static String OPERATION_SAVE = "save";
	public static String OPERATION_GET = "get";
	Activity activity = null;
	private String response;
	private SharedPreferences preferences;
	String operation;

	public BuyingAysncTask(Activity activity) {
		this.activity = activity;
		preferences=PreferenceManager.getDefaultSharedPreferences(activity);
	}

	@Override
	protected String doInBackground(String... params) {

		try {
			// Expects params[0] to be the operation and params[1] to be JSON text; for a get, the
			// text must contain "devieId".
			Log.e(TAG, "JSON:" + params[1]);
			operation = params[0];
			JSONObject jobj = new JSONObject(params[1]);
			// Any other operation leaves response null, which onPostExecute reports as a failure.
			if (OPERATION_SAVE.equals(operation)) {
				response = APICall.doPost(URL_SAVE, jobj);
			} else if (OPERATION_GET.equals(operation)) {
				response = APICall.doGet(URL_GET + jobj.getString("devieId"));
				
				if (response != null) {
					JSONObject get_jobj = new JSONObject(response);
					if (get_jobj.getString("status").equals("SUCCESS")) {
						JSONArray array = new JSONObject(response)
								.getJSONObject("object").getJSONArray("faces");
						StringBuilder builder = new StringBuilder();
						for (int i = 0; i < array.length(); i++) {
							JSONObject obj = (JSONObject) array.get(i);
							// Every id gets a trailing comma; faces with faceId 3 and 7 give
							// "3,7,".
							builder.append(obj.getString("faceId")).append(",");
						}
						Log.e(TAG, "Purchased Items:" + builder.toString());
						preferences.edit().putString("purchased_faces", builder.toString()).commit();
					}
				}

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return response;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);

		// Success means the body contains "SUCCESS" anywhere, not that the status field equals it.
		if (result != null && result.contains("SUCCESS")) {
			Log.e(TAG, "RESPONSE:" + result);
			if (OPERATION_SAVE.equals(operation)) {
				try {
					JSONObject jobj = new JSONObject()
							.put("devieId",
									Settings.Secure.getString(
											activity.getContentResolver(),
											Settings.Secure.ANDROID_ID));
					// Overwrites response and, on success, updates purchased_faces before the
					// toast is shown.
					doInBackground(OPERATION_GET, jobj.toString());
				} catch (Exception e) {
					
				}
			}
			Toast.makeText(activity, "Purchase Stored Succefully...",
					Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(activity, "Purchase Store Failed...",
					Toast.LENGTH_LONG).show();
		}

	}
}
