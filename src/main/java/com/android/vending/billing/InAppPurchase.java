/*
 * Wraps the Google Play in-app billing service for one activity. The constructor builds an error
 * dialog and binds the service, and the binding callbacks set or clear mService. purchase,
 * getProducts and getPurchases all call mService, so they work only after onServiceConnected has
 * run. A purchase result comes back to the activity's onActivityResult under BUY_REQUEST_CODE, and
 * unbindService releases the binding.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;

public class InAppPurchase {
	private Activity activity					= null;
	private IInAppBillingService mService		= null;
	/**
	 * Kept so that unbindService can release the same connection that was bound.
	 */
	private ServiceConnection mServiceConn		= null;
	private AlertDialog.Builder dialogError		= null;	//dialog to show some informative messages
	
	/**
	 * Request code passed to startIntentSenderForResult, so the activity can tell the purchase
	 * result apart from its other results.
	 */
	public static final int BUY_REQUEST_CODE	= 1001;
	/**
	 * Item type sent with every service call, so only one-time products are handled, not
	 * subscriptions.
	 */
	private static final String ONE_TIME_PURCHASE= "inapp";
	
	private static final String TAG = "InAppPurchase";
	private static final String developerPayload = "pumpkin_fkjsdfh3iruewyriue";  // Random string that can be use as developer payload while initial buy requesr from user
	
	public InAppPurchase(Activity activity)
		{
			this.activity	= activity;
			initializeDialog();
			connectService();
		}
	
	private void connectService() 
		{
				// Create a connection with InAppBuyingService
				mServiceConn = new ServiceConnection() {
					@Override
					public void onServiceDisconnected(ComponentName name) {
						mService = null;
					}

					@Override
					public void onServiceConnected(ComponentName name, IBinder service) {
						mService = IInAppBillingService.Stub.asInterface(service);
					}
				};

				// Binding is asynchronous, so mService stays null until onServiceConnected runs;
				// setPackage limits the intent to the Play Store package.
				activity.bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), mServiceConn, Context.BIND_AUTO_CREATE);
				
		}
	
	/**	This method handles the purchase of one time purchase item
	 * @param productId	: product id of InApp purchase item
	 */
	public void purchase(String productId)
		{
		try {
			PendingIntent pendingIntent = null;
			// Asks the service for a buy bundle for productId; the developer payload is sent with
			// the request.
			Bundle bundle = mService.getBuyIntent(3, activity.getPackageName(), productId, ONE_TIME_PURCHASE,developerPayload);
			pendingIntent = bundle.getParcelable("BUY_INTENT");
			// A missing BUY_INTENT is treated as the device having no Google account, and the user
			// is told so with a toast.
			if (pendingIntent!=null)
			{
			activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
		    		BUY_REQUEST_CODE, new Intent(), 0, 0, 0);
			} else {
				Toast.makeText(activity, "You must add Google account on your device in order to make purchase!", Toast.LENGTH_LONG).show();	
			}

			
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (IntentSender.SendIntentException e) {
			e.printStackTrace();
		}
		}
	
		public void unbindService()
			{
				// Unbinds only while connected; after onServiceDisconnected has cleared mService,
				// nothing is unbound.
				if (mService != null) 
				{
				activity.unbindService(mServiceConn);
				}
			}
		
		
		public ArrayList<String> getProducts(ArrayList<String> skuList)
				{
					// Get SKU Details
					Bundle querySkus = new Bundle();
					ArrayList<String> details =null;
					querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
					try {
						Bundle skuDetails = mService.getSkuDetails(3, activity.getPackageName(), ONE_TIME_PURCHASE, querySkus);
						int response = skuDetails.getInt("RESPONSE_CODE");
						// Response 0 means success, and details then holds one entry per product
						// found; any other code or a RemoteException leaves the result null.
						if (response == 0) {
								details =	skuDetails.getStringArrayList("DETAILS_LIST");
						} else
							checkForResponse(response);
							
					} catch (RemoteException e) {
						Toast.makeText(activity, "Error: Unable to get products!", Toast.LENGTH_LONG).show();
						e.printStackTrace();
					}	// end of catch
				return details;
				}
		
		public ArrayList<String> getPurchases() 
			{
				Bundle ownedItems 	= null;
				ArrayList<String> ownedSkus = null;
				try {
						ownedItems = mService.getPurchases(3,activity.getPackageName(), ONE_TIME_PURCHASE, null);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
	
				int response = ownedItems.getInt("RESPONSE_CODE");
				// Only a zero response yields the owned product ids; otherwise null is returned,
				// and unlike getProducts no dialog is shown.
				if (response == 0)
					ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
			      return ownedSkus;
			}
		
		private void checkForResponse(int responseCode)
					{
						// Maps a billing response code to a message in the shared error dialog.
						// Codes 5 and 6 show the same cancel message as code 1 and write the
						// detail only to the log, and any code not listed, such as 2, gets the
						// generic purchase-system message.
						if (responseCode == 1)
								{
								dialogError.setMessage("Cancled.");
								dialogError.show();
								}
						else if (responseCode == 3) 
								{
								dialogError.setMessage("Billing API version is not supported for the type requested.");
								dialogError.show();
								}
						else if (responseCode == 4)
								{
								dialogError.setMessage("Requested product is not available for purchase.");
								Log.e(TAG, "Requested product is not available for purchase.");
								dialogError.show();
								} 
						else if (responseCode == 5)
								{
								dialogError.setMessage("Cancled.");
								dialogError.show();
								Log.e(TAG, "Invalid arguments provided to the API. This error can also indicate that the application was not correctly signed or properly set up for In-app Billing in Google Play, or does not have the necessary permissions in its manifest");
								} 
						else if (responseCode == 6)
								{
								dialogError.setMessage("Cancled.");
								dialogError.show();
								Log.e(TAG, "Fatal error during the API action");
								} 
						else if (responseCode == 7)
								{
								dialogError.setMessage("Failure to purchase since item is already owned.");
								dialogError.show();
								Log.e(TAG, "Failure to purchase since item is already owned");
								} 
						else
								{
								dialogError.setMessage("Sorry there is problem with purchase system.");
								dialogError.show();
								Log.e(TAG, "Sorry there is problem with purchase system.");
								}
					}
		
		
		private void initializeDialog()
					{
						// The one builder is reused for every error, so each call sets its message
						// again before showing the dialog.
						dialogError = new AlertDialog.Builder(activity);
						dialogError.setTitle("Error");
						dialogError.setNegativeButton("Cancle", null);
					}
}
