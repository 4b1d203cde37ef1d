/*
 * Shows a grid of 100 faces, lets the user pick up to 12 unpurchased ones and buy them as a 3, 6
 * or 12 face bundle, while random background sounds play. Selection and purchase state live in the
 * purchase_details table: one row per face id 0–99, with is_selected and is_purchased flags. Every
 * change updates a row, re-queries the whole table and hands the new cursor to the grid or pager
 * adapter, while listSelectedFace mirrors the selected rows. Taps reach selectOperation from the
 * pager dialog's gesture listener and, being public, from outside the class; the buy button checks
 * the count and starts billing, and onActivityResult marks the faces purchased and posts them to
 * the server. Selections are cleared when the screen opens and on back, and the sound descriptors
 * are opened in onResume and closed in onPause.
 */
package com.pelvolix.activities;

import adopter.CustomPagerAdopter;
import adopter.GridViewAdapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.InAppPurchase;
import com.pelvolix.R;

import database.DatabaseHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utilities.BuyingAysncTask;

public class BundleBuysScreen extends Activity{

	private static final String TAG	=	null;
	private GridView gridView;
	private TextView tvHeader, tvBottom;
	private Button btnBuy;
	private SQLiteDatabase database;
	private TypedArray drawableArray;
	private DatabaseHelper databaseHelper;
	private Cursor cursor;
	private InAppPurchase inAppPurchase;
	/**
	 * Product id passed to the billing call; getBundlePackage moves it with the selection size,
	 * and it starts at the three-face bundle so validatePurchase has a tier before any face is
	 * picked.
	 */
	private String productToBuy = THREE_FACE_BUNDLE;
	public static final String BOUGHT_FACE_KEY = "face_no_";
	private GridViewAdapter adapter;
	protected static final int SELECTED_FACES_LIMIT = 12;
	private static final String THREE_FACE_BUNDLE = "three_face_bundle";
	private static final String SIX_FACE_BUNDLE = "six_face_bundle";
	private static final String TWELVE_FACE_BUNDLE = "twelve_face_bundle";
	/**
	 * Face ids picked this session, kept in step with the is_selected column by selectFace,
	 * deSelectFace and cleanDatabase; its size chooses the bundle, and its ids are what a purchase
	 * marks.
	 */
	private ArrayList<Integer> listSelectedFace;
	private Dialog dialogPictureShow;
	private ViewPager viewPager;
	private CustomPagerAdopter customPagerAdapter;
	private int imageIndex;
	private ArrayList<String> buyIdsList;
	private ArrayList<Integer> favFacesIds;
	private String deviceId;
	/**
	 * Selected faces' resource entry names, built on the buy click and read later by hitApi once
	 * the purchase result arrives.
	 */
	private JSONArray array;
	private SharedPreferences shPreferences;
	private String favoriteFaceIndexStringTrick,favoriteFaceIndexStringTreat;
	private static final String FAVOURITE_FACE_INDEX_TRICK = "favourite_face_index_trick";
	private static final String FAVOURITE_FACE_INDEX_TREAT = "favourite_face_index_treat";
	private static final String DEVICEID = "deviceId";
	private static final String FACES_LIST = "faces";
	private String purchasedFacesString;
	private MediaPlayer mediaPlayer;
	private static final String TINKLE_SOUND_FILE	=	"1_Tinkle.mp3";
	private static final String SPIN_SOUND_FILE	=	"2_Spin.mp3";
	private static final String FOOTSTEPS_SOUND_FILE	=	"3_Footsteps.mp3";
	private static final String SLAP_SOUND_FILE	=	"4_Slap.mp3";
	private static final String FROG_SOUND_FILE	=	"5_Frogs.mp3";
	private Random randomGenerator;
	// The background sounds' descriptors, open while the player may still play them.
	private AssetFileDescriptor[] sounds = {};
	private static final String SPOOKY_SOUND_FILE	= "spooky_chains.mp3";
	private static final String SCARY_SOUND_FILE	=	"scary_sound.mp3";
	private static final String CREAKING_DOOR_SOUND_FILE	=	"creaking_door.mp3";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dont_have_picture_screen);
		// Views must be found before initParameters, which attaches the adapter to gridView and
		// the listener to btnBuy.
		initViews();
		// getting the image index from the intent
		Intent intent = getIntent();
		if(intent != null) {
			imageIndex = intent.getIntExtra("imageIndex", 0);
		}
		initParameters();
		Log.e(TAG, "Image Index:"+imageIndex);
		// An index given by the caller is preselected in the table; 0, which is also the value
		// when no extra is given, and 50 are not.
		if(imageIndex > 0 && imageIndex != 50)
			selectFace(imageIndex);
		
		// One player instance is reset and reused each time onResume plays sound, and onDestroy
		// releases it.
		mediaPlayer = new MediaPlayer();
		randomGenerator = new Random();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		playBackgroundSound();
	}

	private void initParameters() {
		drawableArray = getResources().obtainTypedArray(R.array.hundred_faces_array);

		inAppPurchase = new InAppPurchase(this);
		shPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		favoriteFaceIndexStringTrick = shPreferences.getString(FAVOURITE_FACE_INDEX_TRICK, "");
		favoriteFaceIndexStringTreat = shPreferences.getString(FAVOURITE_FACE_INDEX_TREAT, "");

		// Favourite indices are stored as comma-separated strings; trick indices are kept as they
		// are and treat indices are shifted by 50, so trick "3,7" and treat "2" give [3, 7, 52].
		StringTokenizer stTrick = new StringTokenizer(favoriteFaceIndexStringTrick, ",");
		StringTokenizer stTreat = new StringTokenizer(favoriteFaceIndexStringTreat, ",");
		favFacesIds = new ArrayList<Integer>();
		while(stTrick.hasMoreTokens()) {
			favFacesIds.add(Integer.parseInt(stTrick.nextToken()));
		}
		while(stTreat.hasMoreTokens()) {
			favFacesIds.add(Integer.parseInt(stTreat.nextToken()) + 50);
		}

		listSelectedFace = new ArrayList<Integer>();
		databaseHelper = new DatabaseHelper(this);
		database = databaseHelper.getWritableDatabase();
		// insertData leaves its count query open in cursor, which is why that cursor is closed
		// before the fresh query; cleanDatabase runs first so selections left in the table by an
		// earlier visit are gone before the grid reads it.
		insertData(database);
		cleanDatabase();
		cursor.close();
		cursor = database.rawQuery("SELECT * FROM purchase_details", null);
		cursor.moveToFirst();
		adapter = new GridViewAdapter(this, drawableArray, cursor,favFacesIds,this);
		gridView.setAdapter(adapter);

		buyIdsList = new ArrayList<String>();
		deviceId      = Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID); 

		// initialiseDialog hands the current cursor to the pager adapter, so it has to run after
		// that cursor is queried.
		initialiseDialog();

		btnBuy.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Nothing happens unless the selection exactly fills the current tier.
				if(validatePurchase()){
					Log.e(TAG, "productToBuy:"+productToBuy);
					// The purchase is started before the face list is built; the list waits in
					// array until onActivityResult calls hitApi.
					inAppPurchase.purchase(productToBuy);
					array = new JSONArray();
					JSONObject jsonObject;
					for(int i=0;i<listSelectedFace.size();i++){
						buyIdsList.add(getResources().getResourceEntryName(drawableArray.getResourceId(listSelectedFace.get(i), -1)));
						try {
							jsonObject = new JSONObject();		
							jsonObject.put("faceId", getResources().getResourceEntryName(drawableArray.getResourceId(listSelectedFace.get(i), -1)));	
							array.put(jsonObject);
						} catch (Resources.NotFoundException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}else return;
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		//returns response code to check the state of purchase
		if (requestCode == InAppPurchase.BUY_REQUEST_CODE && data != null) { 
			int responseCode = data.getIntExtra("RESPONSE_CODE", -1);
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

			// A purchase counts only when the activity result is OK and the billing response code
			// is 0. If the purchase data can't be parsed as JSON, the failure toast shows and
			// neither the table nor the server is updated.
			if (resultCode == RESULT_OK && responseCode == 0 && data != null) {
				try {
					JSONObject jo = new JSONObject(purchaseData);

					String productId = jo.getString("productId");
					Toast.makeText(this, "Purchase Successful...", Toast.LENGTH_LONG).show();
					// The table is marked first, then the server is told; both use
					// listSelectedFace and array as they were set up at the buy click.
					databaseOperation();
					hitApi();
				} catch (JSONException e) {
					Toast.makeText(this, "Failed to Purchase..!", Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Sends one request holding the device id and the face list, shaped as {"deviceId": ...,
	 * "faces": [{"faceId": ...}]}, through BuyingAysncTask with the save operation as its first
	 * parameter.
	 */
	private void hitApi() {
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put(DEVICEID, deviceId);
			jsonObject.put(FACES_LIST, array);

			String params[] = new String[2];
			params[0] = BuyingAysncTask.OPERATION_SAVE;
			params[1] = jsonObject.toString();
			BuyingAysncTask aysncTask = new BuyingAysncTask(this);
			aysncTask.execute(params);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Sets is_purchased to 1 for every selected face and re-queries after each update so the grid
	 * shows it; the success toast appears only if at least one row changed.
	 */
	private void databaseOperation() {
		ContentValues values = new ContentValues();
		values.put("is_purchased", 1);

		int updateCount =0;
		for(int i=0;i<listSelectedFace.size();i++) {	
			updateCount = updateCount + database.update("purchase_details", values, "_face_id=?", new String[]{ String.valueOf(listSelectedFace.get(i))} );
			cursor = database.rawQuery("SELECT * FROM purchase_details", null);
			cursor.moveToFirst();
			adapter.updateCursor(cursor);
			adapter.notifyDataSetChanged();
		}
		if(updateCount>0){
			Toast.makeText(this, "Purchased Successfully...", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Toggles a face from its selected and purchased counts in the table. For example, with 12
	 * faces selected, tapping a selected face deselects it, while tapping any other face only
	 * shows the limit toast.
	 */
	public void selectOperation(int position){
		String WHERE_SELECTED = " WHERE _face_id="+position+" AND is_selected = 1";
		String WHERE_PURCHASED = " WHERE _face_id="+position+" AND is_purchased = 1";

		Cursor cursorSelected = database.rawQuery("SELECT * FROM purchase_details"+WHERE_SELECTED, null);
		Cursor cursorPurchased = database.rawQuery("SELECT * FROM purchase_details"+WHERE_PURCHASED, null);
		final int SelectedCount = cursorSelected.getCount(); 
		final int purchasedCount = cursorPurchased.getCount();
		cursorSelected.close();
		cursorPurchased.close();

		// A purchased face can be neither selected nor deselected.
		if(purchasedCount == 0){
			if(listSelectedFace.size()<SELECTED_FACES_LIMIT){
				if(SelectedCount>0) deSelectFace(position);
				else selectFace(position);
			}else{
				Toast.makeText(BundleBuysScreen.this, "You can only select max 12 faces.", Toast.LENGTH_SHORT).show();
				if(SelectedCount>0) deSelectFace(position);
			}
		}else{
			Toast.makeText(BundleBuysScreen.this, "You have already purchased it.", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Updates the row and re-queries so the adapter sees the change, then records the face and
	 * refreshes the bottom text, which may also move productToBuy to another tier.
	 */
	private void selectFace(int position) {
		ContentValues values = new ContentValues();
		values.put("is_selected", 1);
		database.update("purchase_details", values, "_face_id=?", new String[]{ ""+position} );
		cursor = database.rawQuery("SELECT * FROM purchase_details", null);
		cursor.moveToFirst();
		adapter.updateCursor(cursor);
		adapter.notifyDataSetChanged();
		listSelectedFace.add(position);
		tvBottom.setText(getBundlePackage(listSelectedFace.size()));

	}

	private void deSelectFace(int position) {
		ContentValues values = new ContentValues();
		values.put("is_selected", 0);
		database.update("purchase_details", values, "_face_id=?", new String[]{ ""+position} );
		cursor = database.rawQuery("SELECT * FROM purchase_details", null);
		cursor.moveToFirst();
		adapter.updateCursor(cursor);
		adapter.notifyDataSetChanged();
		// indexOf boxes position and finds that value, and remove then takes the int index it
		// returns, so the face id itself is removed rather than the element at index position.
		listSelectedFace.remove(listSelectedFace.indexOf(position));
		tvBottom.setText(getBundlePackage(listSelectedFace.size()));

	}

	/**
	 * Maps a count to a label and a tier: 0 gives "0/3 selected for $0.00" and leaves productToBuy
	 * as it was, 1–3 pick the three bundle, 4–6 the six and 7–12 the twelve. For example, 4 gives
	 * "4/6 selected for $1.99" and SIX_FACE_BUNDLE, while counts above 12 return an empty string
	 * and leave the tier unchanged.
	 */
	private String getBundlePackage(int selectedCount){
		String bundlePackage = "";
		if(selectedCount<1){
			bundlePackage = selectedCount+"/3 selected for $0.00";
		}else if(selectedCount<=3){
			bundlePackage = selectedCount+"/3 selected for $0.99";
			productToBuy = THREE_FACE_BUNDLE;
		}else if(selectedCount>3 && selectedCount<=6){
			bundlePackage = selectedCount+"/6 selected for $1.99";
			productToBuy = SIX_FACE_BUNDLE;			
		}
		else if(selectedCount>6  && selectedCount<=12){
			bundlePackage = selectedCount+"/12 selected for $2.99";
			productToBuy = TWELVE_FACE_BUNDLE;
		}
		return bundlePackage;
	}

	/**
	 * Seeds rows 0 to 99 with both flags at 0, but only when the table has no rows; the count
	 * query stays open in the cursor field for the caller to close.
	 */
	public void insertData(SQLiteDatabase database) {

		/*
		 * checking data is present or not in the table with the help of cursor
		 */
		cursor = database.rawQuery("SELECT * FROM purchase_details", null);
		if (cursor.getCount() <= 0) { // no rows means the table is still empty
			ContentValues values = new ContentValues();
			values.put("is_selected", 0);
			values.put("is_purchased", 0);

			for (int i = 0; i < 100; i++) {

				// The same values object is reused, with only _face_id overwritten on each pass.
				values.put("_face_id", i);
				long status = database.insert("purchase_details", null, values);
				Log.e(TAG, "Status:"+status);
			}
		}
	}

	private void initialiseDialog() {
		dialogPictureShow = new Dialog(this);
		dialogPictureShow.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogPictureShow.getWindow().setBackgroundDrawableResource(R.color.trans);
		dialogPictureShow.setContentView(R.layout.view_pager);


		ImageView ivClose = (ImageView) dialogPictureShow.findViewById(R.id.view_pager_imgvw_close);
		viewPager = (ViewPager) dialogPictureShow.findViewById(R.id.view_pager_pager_view);

		customPagerAdapter = new CustomPagerAdopter(this, cursor,favFacesIds);
		viewPager.setAdapter(customPagerAdapter);

		ivClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialogPictureShow.dismiss();				
			}
		});

		// Pager touches go to a gesture detector, so a single tap toggles the shown face and a
		// double tap closes the dialog.
		final GestureDetector gestureDetector = new GestureDetector(BundleBuysScreen.this,new MyGestureListener());

		viewPager.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector != null ? gestureDetector.onTouchEvent(event) : false;
			}
		});
	}

	public void showImage(int position){
		viewPager.setCurrentItem(position);
		dialogPictureShow.show();
	}


	/**
	 * onDown returns true so the detector keeps the gesture and can report the tap events that
	 * follow.
	 */
	private class MyGestureListener extends GestureDetector.SimpleOnGestureListener
	{

		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// The pager position is used as the face id, matching the 0–99 ids seeded by
			// insertData.
			int currentItem = viewPager.getCurrentItem();

			selectOperation(currentItem);

			// Setting the adapter again rebuilds the pages from the cursor that selectOperation
			// just re-queried; this resets the pager, so the previous item is restored afterwards.
			viewPager.setAdapter(customPagerAdapter);
			customPagerAdapter.updateCursor(cursor);
			viewPager.setCurrentItem(currentItem);

			return super.onSingleTapConfirmed(e);
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			dialogPictureShow.dismiss();
			return true;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Leaving stops the sound and clears unpurchased selections, so the next visit starts with
		// none.
		mediaPlayer.stop();
		cleanDatabase();
	}
	
	private void cleanDatabase(){
		ContentValues values = new ContentValues();
		values.put("is_selected", 0);
		// Resets every selected row in one statement; purchased flags are left as they are.
		database.update("purchase_details", values, "is_selected!= 0", null);
		listSelectedFace.clear();
	}



	private void initViews(){
		gridView = (GridView) findViewById(R.id.dont_have_picture_screen_grid_view);
		Log.e(TAG, "IsNull:"+(gridView == null));
		btnBuy = (Button) findViewById(R.id.dont_have_picture_screen_btn_buy);
		tvBottom = (TextView) findViewById(R.id.dont_have_picture_screen_tv_bottom);
		tvHeader = (TextView) findViewById(R.id.dont_have_picture_screen_tv_header);
		tvHeader.setSelected(true);
		tvHeader.setHorizontallyScrolling(true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the cursor currently held by the field, the database, the billing connection and
		// the player; nothing here may use them afterwards.
		cursor.close();
		database.close();
		inAppPurchase.unbindService();
		mediaPlayer.release();
	}

	/**
	 * For example, the six tier with 4 selected shows "You can Select 2 more faces!" and returns
	 * false, and the starting three tier with none selected asks for 3 more. The twelve tier
	 * checks below 12 because selectOperation keeps the selection at 12 or fewer.
	 */
	private boolean validatePurchase() {
		boolean status = false;
		int selectedCount = listSelectedFace.size();

		if(productToBuy.equals(THREE_FACE_BUNDLE) && selectedCount!=3){
			Toast.makeText(this, "You can Select "+ (3-selectedCount) +" more faces!", Toast.LENGTH_LONG).show();
		}else if(productToBuy.equals(SIX_FACE_BUNDLE) && selectedCount!=6){
			Toast.makeText(this, "You can Select "+ (6-selectedCount) +" more faces!", Toast.LENGTH_LONG).show();
		}else if(productToBuy.equals(TWELVE_FACE_BUNDLE) && selectedCount<12){
			Toast.makeText(this, "You can Select "+ (12-selectedCount) +" more faces!", Toast.LENGTH_LONG).show();
		}else{
			status = true;
		}
		return status;
	}
	
	
	// Using Media player 
	// 1 mediaplayer for all sound
	// Create one listener
	
	private void playBackgroundSound(){
		// All eight descriptors are opened on each call and kept in sounds so onPause can close
		// them. The first sound is always the tinkle, and each completion then picks one of the
		// eight at random.
		try {
			final AssetFileDescriptor tinkle = getAssets().openFd(TINKLE_SOUND_FILE);
			final AssetFileDescriptor spin = getAssets().openFd(SPIN_SOUND_FILE);
			final AssetFileDescriptor footsteps = getAssets().openFd(FOOTSTEPS_SOUND_FILE);
			final AssetFileDescriptor slap = getAssets().openFd(SLAP_SOUND_FILE);
			final AssetFileDescriptor frog = getAssets().openFd(FROG_SOUND_FILE);
			final AssetFileDescriptor spooky = getAssets().openFd(SPOOKY_SOUND_FILE);
			final AssetFileDescriptor scary = getAssets().openFd(SCARY_SOUND_FILE);
			final AssetFileDescriptor creakingDoor = getAssets().openFd(CREAKING_DOOR_SOUND_FILE);
			sounds = new AssetFileDescriptor[] { tinkle, spin, footsteps, slap, frog, spooky, scary, creakingDoor };
			
			// reset returns the reused player to its idle state, which setDataSource needs.
			mediaPlayer.reset();
			mediaPlayer.setDataSource(tinkle.getFileDescriptor(), tinkle.getStartOffset(), tinkle.getLength());
			mediaPlayer.prepare();
			mediaPlayer.start();
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				private int i = 0;
				@Override
				public void onCompletion(MediaPlayer mp) {
					try {
						// picks one of the eight sounds below
						int randomInt = randomGenerator.nextInt(8);
						// Each completion resets the player before the next source is set; prepare
						// is synchronous, so the next sound is ready when start runs.
						mp.reset();
						switch (randomInt) {
						case 0:
							mp.setDataSource(spin.getFileDescriptor(), spin.getStartOffset(), spin.getLength());
							break;

						case 1:
							mp.setDataSource(footsteps.getFileDescriptor(), footsteps.getStartOffset(), footsteps.getLength());
							break;

						case 2:
							mp.setDataSource(slap.getFileDescriptor(), slap.getStartOffset(), slap.getLength());
							break;

						case 3:
							mp.setDataSource(frog.getFileDescriptor(), frog.getStartOffset(), frog.getLength());
							break;

						case 4:
							mp.setDataSource(tinkle.getFileDescriptor(), tinkle.getStartOffset(), tinkle.getLength());
							break;

						case 5:
							mp.setDataSource(spooky.getFileDescriptor(), spooky.getStartOffset(), spooky.getLength());
							break;

						case 6:
							mp.setDataSource(scary.getFileDescriptor(), scary.getStartOffset(), scary.getLength());
							break;

						case 7:
							mp.setDataSource(creakingDoor.getFileDescriptor(), creakingDoor.getStartOffset(), creakingDoor.getLength());
							break;

						default:
							break;
						}
						
						mp.prepare();
						mp.start();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			});
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		mediaPlayer.stop();
		// The stopped player plays none of them again; onResume opens them anew.
		try {
			for (AssetFileDescriptor sound : sounds) {
				sound.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
