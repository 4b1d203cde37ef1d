/*
 * Checks InAppPurchase against the billing service the app binds to, inside a BundleBuysScreen
 * activity. store() builds the object, then runs 100 ms of frames so that work posted to the main
 * looper during construction, such as the service connection, has run before any query. One case
 * reads product details and owned purchases. The other replaces the bound service so that each
 * non-zero response code can be checked against the alert it raises.
 */
package com.android.vending.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.os.Bundle;

import com.pelvolix.Phone;
import com.pelvolix.activities.BundleBuysScreen;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseTest {

	private Activity activity;

	@Before
	public void setUp() throws Exception {
		Phone.prepare();
		activity = Robolectric.buildActivity(BundleBuysScreen.class).setup().get();
	}

	private InAppPurchase store() {
		InAppPurchase store = new InAppPurchase(activity);
		Phone.run(activity, 100);
		return store;
	}

	@Test
	public void productDetailsAndOwnedPurchasesComeFromTheStore() throws Exception {
		InAppPurchase store = store();
		ArrayList<String> details = store.getProducts(new ArrayList<String>(Arrays.asList("three_face_bundle", "six_face_bundle")));
		assertEquals(2, details.size());
		// Details come back in request order, each as a JSON string, so the second is
		// six_face_bundle.
		assertEquals("six_face_bundle", new JSONObject(details.get(1)).getString("productId"));
		assertEquals(0, store.getPurchases().size());
	}

	@Test
	public void aResponseCodeOtherThanZeroShowsItsErrorDialog() {
		final int[] code = new int[1];
		// Binding to this component now returns an IInAppBillingService.Unpaid whose getSkuDetails
		// answers with only a RESPONSE_CODE; code is an array so the loop can change the answer
		// between calls.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName("com.android.vending", "InAppBillingService"), new IInAppBillingService.Unpaid() {
					@Override
					public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
						Bundle bundle = new Bundle();
						bundle.putInt("RESPONSE_CODE", code[0]);
						return bundle;
					}
				});
		InAppPurchase store = store();
		String[] messages = { "Cancled.", "Billing API version is not supported for the type requested.",
				"Requested product is not available for purchase.", "Cancled.", "Cancled.",
				"Failure to purchase since item is already owned.", "Sorry there is problem with purchase system." };
		// codes[i] pairs with messages[i]: code 4 must show the not-available message, while codes
		// 1, 5 and 6 share one message.
		int[] codes = { 1, 3, 4, 5, 6, 7, 8 };
		for (int i = 0; i < codes.length; i++) {
			code[0] = codes[i];
			// Every non-zero code makes getProducts return null and leaves an alert dialog as the
			// latest one.
			assertNull(store.getProducts(new ArrayList<String>(Arrays.asList("three_face_bundle"))));
			assertEquals(messages[i], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		}
	}
}
