/*
 * Stand-in for the app store's billing service (an AIDL interface that the store app serves),
 * which no registry here serves. It answers unpaid: no buy intent and no owned purchases. Only a
 * test's own binder, bound in its place, answers otherwise.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public interface IInAppBillingService extends IInterface {

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
			String developerPayload) throws RemoteException;

	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
			throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
			throws RemoteException;

	abstract class Stub extends Binder implements IInAppBillingService {

		/** The bound service itself when it is one, as AIDL's local lookup gives; else the unpaid store. */
		public static IInAppBillingService asInterface(IBinder binder) {
			// Unlike AIDL's generated asInterface, which gives null for a null binder and a proxy
			// for a remote one, any binder that is not itself the service, null included, gets the
			// unpaid store.
			if (binder instanceof IInAppBillingService) {
				return (IInAppBillingService) binder;
			}
			return new Unpaid();
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}

	class Unpaid extends Stub {

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
				String developerPayload) {
			Bundle bundle = new Bundle();
			bundle.putInt("RESPONSE_CODE", 0);
			return bundle;
		}

		@Override
		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
				throws RemoteException {
			ArrayList<String> details = new ArrayList<String>();
			try {
				for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
					// Each detail holds only productId and type; the store's details also carry
					// price, title and description.
					details.add(new JSONObject().put("productId", sku).put("type", type).toString());
				}
			} catch (JSONException e) {
				throw new RemoteException(e.getMessage());
			}
			Bundle bundle = new Bundle();
			bundle.putInt("RESPONSE_CODE", 0);
			bundle.putStringArrayList("DETAILS_LIST", details);
			return bundle;
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type,
				String continuationToken) {
			Bundle bundle = new Bundle();
			bundle.putInt("RESPONSE_CODE", 0);
			bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
			return bundle;
		}
	}
}
