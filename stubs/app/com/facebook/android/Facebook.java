/*
 * Stand-in for the Facebook SDK, whose sign-in and Graph servers are a sign-in service that is not
 * rebuilt here. authorize signs in at once; request logs what it was asked to post and answers an
 * empty JSON object.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class Facebook {

	private static final String TAG = "Facebook";

	public interface DialogListener {

		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	public Facebook(String appId) {
	}

	public void authorize(Activity activity, DialogListener listener) {
		listener.onComplete(new Bundle());
	}

	/**
	 * The result is ignored here, where the SDK would finish sign-in and answer the listener given
	 * to authorize.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public String request(String graphPath, Bundle parameters, String httpMethod) {
		StringBuilder builder = new StringBuilder(httpMethod).append(' ').append(graphPath);
		for (String key : parameters.keySet()) {
			Object value = parameters.get(key);
			builder.append(' ').append(key).append('=');
			builder.append(value instanceof byte[] ? ((byte[]) value).length + " bytes" : value);
		}
		Log.i(TAG, builder.toString());
		return "{}";
	}
}
