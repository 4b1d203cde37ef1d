/*
 * Runs the pumpkin-face screen: the Trick and Treat buttons drop from the top in turn with a
 * bounce and a sound, while two background workers build horizontal strips of face thumbnails that
 * are combined and faded in on the UI thread. Choosing a side hides the other strip, re-selects
 * the current face and starts a looping set of background sounds for that side. A photo from the
 * gallery, the camera or a sample screen is shown, and pressing done runs a scan animation whose
 * end overlays the chosen face cutout in a gesture view. The composed layout can then be saved,
 * mailed as a PDF or posted, but only when the selected face's resource entry name is in the
 * purchased list loaded from preferences. isTrick, isTreat, imageIndex and which buttons are
 * visible hold the shared state, and onBackPressed reads that visibility to step back one stage.
 */
package com.pelvolix.activities;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.BounceInterpolator;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.pelvolix.R;

import imageGestures.gestures.SandboxView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

import utilities.BuyingAysncTask;
import utilities.PDFCreater;
import utilities.SingleMediaScanner;

/**
 * One click listener serves every button, both dialogs and each face row. Face rows carry their
 * array index as their id, so they fall through to the default branch of onClick.
 */
public class TrickAndTreatScreen extends Activity implements
		View.OnClickListener {

	private Button btnTreat, btnTrick, btnBack, btnTakeaPicture, btnCancel,
			btnDone, btnHome, btnSave, btnCamera, btnPhotoLibrary,
			btnTakeaNewPicture, btnDontHaveaPicture, btnCancleDialog;

	private Button btnSaveImageFinalDialog, btnEmailImageFinalDialog,
			btnShareOnFacebookFinalDialog, btnBuyMoreGetMoreFinalDialog,
			btnCancelFinalDialog;

	private HorizontalScrollView horizontalScrollViewTrick,
			horizontalScrollViewTreat, horizontalScrollView;

	private RelativeLayout mainLayout, layoutGuide, rlayoutImgvw;

	private LinearLayout scrollviewTrickChildLayout, scrollviewTreatChildLayout;
	private RelativeLayout viewClicked;

	private Dialog dialogTakePicture, dialogMenuFinalScreen;

	private ObjectAnimator animY;
	private ObjectAnimator animYY;

	private MediaPlayer mediaPlayer;
	private Animation fadeInAnimation;
	private static final String TAG = "TrickAndTreatScreen";
	/**
	 * onActivityResult uses these codes to tell the gallery pick, the camera capture and the
	 * sample-picture screen apart.
	 */
	private static final int REQUEST_IMAGE_LOAD = 2787,
			REQUEST_IMAGE_CAPTURE = 2788, REQUEST_IMAGE_GET = 2789;

	private static final String TRICK_SOUND_FILE = "TRICKrecording.mp3";
	private static final String TREAT_SOUND_FILE = "TREATrecording.mp3";
	private static final String SPOOKY_SOUND_FILE = "spooky_chains.mp3";
	private static final String SCARY_SOUND_FILE = "scary_sound.mp3";
	private static final String CREAKING_DOOR_SOUND_FILE = "creaking_door.mp3";
	private static final String TINKLE_SOUND_FILE = "1_Tinkle.mp3";
	private static final String SPIN_SOUND_FILE = "2_Spin.mp3";
	private static final String FOOTSTEPS_SOUND_FILE = "3_Footsteps.mp3";
	private static final String SLAP_SOUND_FILE = "4_Slap.mp3";
	private static final String FROG_SOUND_FILE = "5_Frogs.mp3";

	private SandboxView imgvwCutOut;
	private AsyncTask<String, Void, Drawable> taskTrick, taskTreat;
	/**
	 * Comma-separated resource entry names of faces the user owns. On first run it is seeded with
	 * two free names and saved.
	 */
	private String purchasedFaces = "";
	public static final String PURCHASED_FACES = "purchased_faces";
	private static final String FAVOURITE_FACE_INDEX_TRICK = "favourite_face_index_trick";
	private static final String FAVOURITE_FACE_INDEX_TREAT = "favourite_face_index_treat";

	/**
	 * Comma-separated favourite face indices with a trailing comma, as written by the favourite
	 * operations, e.g. "2,5,". StringTokenizer skips the empty piece after the last comma.
	 */
	private String favoriteFaceIndexStringTrick = "";
	private String favoriteFaceIndexStringTreat = "";
	/**
	 * Set in the default branch of onClick from the selected face. It gates save, email and share
	 * in the final menu.
	 */
	private boolean isPurchased;
	private ImageView imgvwFavourite; // Large Image for favorite or unfavorite.
	/**
	 * Index of the selected face within its side's drawable array. This is also the id of that
	 * face's row in the strip.
	 */
	private int imageIndex = 0;

	/**
	 * After the trick or treat button is pressed, exactly one of isTrick and isTreat is true, and
	 * it picks which arrays, favourites and strip the other methods use.
	 */
	private boolean isTrick = false, isTreat = false,
			isPlayingBackgroundSoundTrick = false,
			isPlayingBackgroundSoundTreat = false;

	private Animation scanAnimation;

	private TextView tvScaryStencil, tvHappyStencil, tvScanBar;
	private ImageView imgvwSelectedImage, imgvwGrid;
	/**
	 * Favourite indices per side, parsed from preferences in initParameters and rewritten to
	 * preferences on every toggle.
	 */
	private ArrayList<Integer> favTrickFacesIds = new ArrayList<Integer>(),
			favTreatFacesIds = new ArrayList<Integer>();
	private SharedPreferences shPreferences;
	private AudioManager amanager;
	int maxVolume;

	AssetFileDescriptor afd;
	// The background sounds' descriptors, open while the completion listener may play them.
	private AssetFileDescriptor[] backgroundSounds = {};

	/**
	 * isAnimate lets each drop animation's end start the other one. isHomeScreen lets onResume
	 * restart the drops.
	 */
	private boolean isAnimate = true, isHomeScreen = true;

	/**
	 * The file handed to the camera as EXTRA_OUTPUT. It is read back when the camera result
	 * carries no data.
	 */
	private Uri uriSavedImage;
	Bitmap bitmap;

	private String deviceId;

	private ProgressDialog progressDialog;
	private Facebook facebook;

	public static final String APP_ID = "YOUR_FACEBOOK_APP_ID";

	/**
	 * Static, so it is shared by every instance and exposed through getPurchasedList.
	 * initParameters appends to it on each onCreate without clearing it, and a name listed twice
	 * still passes the contains checks.
	 */
	private static ArrayList<String> purchasedFacesIds = new ArrayList<String>();

	int ino = 1;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initViews must run before initParameters, which sets typefaces and listeners on dialog
		// buttons that initViews looks up. The progress dialog opened here is dismissed in
		// prepareCombineScroll once both strips are shown.
		super.onCreate(savedInstanceState);
		Crashlytics.start(this);
		setContentView(R.layout.activity_trick_and_treat_screen);

		progressDialog = ProgressDialog.show(this, "", "Please wait..!");

		initViews();
		initParameters();

		facebook = new Facebook(APP_ID);
	}

	/**
	 * Restarts the drop sequence from the trick button. Each drop is cancelled first if it is
	 * still running, so only animY starts here and animYY follows through animY's end listener.
	 */
	private void startAnim() {

		if (animY.isRunning()) {
			animY.cancel();
		}

		if (animYY.isRunning()) {
			animYY.cancel();
		}

		animY.start();

	}

	/**
	 * Plays one drop sound from an asset descriptor on the shared player. The descriptor is closed
	 * once it has been handed to the player. The background sound methods keep theirs open because
	 * they reuse them on every cycle. Read and prepare errors are only logged.
	 */
	void playSound(AssetFileDescriptor afd) {
		try {

			// Nothing plays until initParameters has created the player, nor once onDestroy has
			// released it.
			if (mediaPlayer != null) {
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
				}

				// reset returns the player to its idle state, which setDataSource needs after an
				// earlier source or a stop.
				mediaPlayer.reset();
				// A drop sound plays once; the background sounds' listener must not follow it.
				mediaPlayer.setOnCompletionListener(null);

				mediaPlayer.setDataSource(afd.getFileDescriptor(),
						afd.getStartOffset(), afd.getLength());
				afd.close();
				mediaPlayer.prepare();
				mediaPlayer.start();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("deprecation")
	private void initParameters() {

		shPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// An empty string means no list has been saved yet, and the branch below seeds one.
		purchasedFaces = shPreferences.getString(PURCHASED_FACES, "");

		deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

		if (purchasedFaces.equals("")) {

			try {
				// The seed has a space after the comma. The purchased loop below trims each token,
				// so " trick_solid1" is stored as "trick_solid1" and matches the resource entry
				// name.
				purchasedFaces = "treat_solid1, trick_solid1";

				shPreferences.edit().putString(PURCHASED_FACES, purchasedFaces)
						.commit();

				// With a connection, a BuyingAysncTask GET is started with a JSON body that
				// carries the device id under "devieId". Without one, only the local seed is kept.
				if (isNetworkAvailable()) {
					String[] param = { BuyingAysncTask.OPERATION_GET,
							new JSONObject().put("devieId", deviceId)
									.toString() };

					BuyingAysncTask aysncTask = new BuyingAysncTask(
							TrickAndTreatScreen.this);
					aysncTask.execute(param);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		favoriteFaceIndexStringTrick = shPreferences.getString(
				FAVOURITE_FACE_INDEX_TRICK, "");
		favoriteFaceIndexStringTreat = shPreferences.getString(
				FAVOURITE_FACE_INDEX_TREAT, "");

		StringTokenizer stTrick = new StringTokenizer(
				favoriteFaceIndexStringTrick, ",");
		StringTokenizer stTreat = new StringTokenizer(
				favoriteFaceIndexStringTreat, ",");
		StringTokenizer stPurchased = new StringTokenizer(purchasedFaces, ",");

		// parseInt throws NumberFormatException on a non-numeric token. The saved strings come
		// from the favourite operations, which write only integers and commas.
		while (stTrick.hasMoreTokens()) {
			favTrickFacesIds.add(Integer.parseInt(stTrick.nextToken()));
		}

		while (stTreat.hasMoreTokens()) {
			favTreatFacesIds.add(Integer.parseInt(stTreat.nextToken()));
		}

		while (stPurchased.hasMoreTokens()) {
			String s = stPurchased.nextToken();
			Log.e(TAG, "stPurchased:" + s);
			purchasedFacesIds.add(s.trim());
		}

		// The strip workers start before initializeAnimations creates fadeInAnimation and animY.
		// They reach those only through runnables posted to the UI thread, and those run after
		// onCreate returns.
		prepareScrollView();

		Typeface fontCOMIC = Typeface.createFromAsset(getAssets(), "COMIC.TTF");
		Typeface font = Typeface.createFromAsset(getAssets(),
				"SANSATION_BOLD.TTF");

		imgvwSelectedImage.setVisibility(View.INVISIBLE);
		imgvwGrid.setVisibility(View.INVISIBLE);

		tvScaryStencil.setTypeface(fontCOMIC);
		tvHappyStencil.setTypeface(fontCOMIC);
		btnPhotoLibrary.setTypeface(font);
		btnTakeaNewPicture.setTypeface(font);
		btnDontHaveaPicture.setTypeface(font);
		btnCancleDialog.setTypeface(font);

		btnPhotoLibrary.setOnClickListener(this);
		btnTakeaNewPicture.setOnClickListener(this);
		btnDontHaveaPicture.setOnClickListener(this);
		btnCancleDialog.setOnClickListener(this);

		amanager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// The music stream, which the media player uses, is set to its maximum. Flag 0 shows no
		// volume UI.
		maxVolume = amanager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Set the volume of the media stream, which the player's sounds use
		amanager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);

		// This player is shared by the drop sounds and the background loops. onDestroy releases it
		// and sets it to null.
		mediaPlayer = new MediaPlayer();

		initializeAnimations();
		initialiseListeners();

	}

	/**
	 * Re-selects the row whose id equals imageIndex in the strip of the side just chosen by
	 * calling onClick on it. The highlight, viewClicked and isPurchased then follow the new side.
	 */
	private void selectCurrentFace() {

		if (isTreat) {
			// findViewById searches the strip's descendants. Thumbnail and lock ids are offset by
			// 100 and 200, so for arrays of fewer than 100 faces the lookup returns the row with
			// id imageIndex.
			RelativeLayout rlayout = (RelativeLayout) scrollviewTreatChildLayout.findViewById(imageIndex);
			onClick(rlayout);
		} else if (isTrick) {
			RelativeLayout rlayout = (RelativeLayout) scrollviewTrickChildLayout.findViewById(imageIndex);
			onClick(rlayout);
		}

	}

	private void initialiseListeners() {

	}

	private void initializeAnimations() {
		// Each drop moves its button from one display height above its place down to it over 3000
		// or 3500 ms, starting after a 500 ms delay. While isAnimate is true, the end of each drop
		// starts the other, so trick and treat alternate until a side is chosen or the activity
		// pauses.
		animY = ObjectAnimator.ofFloat(btnTrick, "translationY",
				-getWindowManager().getDefaultDisplay().getHeight(), 0);
		animY.setDuration(3000);
		animY.setStartDelay(500);
		animY.setInterpolator(new BounceInterpolator());

		animY.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				btnTrick.setVisibility(View.VISIBLE);
				try {
					playSound(getAssets().openFd(TRICK_SOUND_FILE));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
				Log.e(TAG, "REpeat");
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// onClick sets isAnimate to false before calling end on both drops, so the end
				// callbacks that fire then do not start the other drop.
				if (isAnimate) {
					animYY.start();
				}
			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}
		});

		animYY = ObjectAnimator.ofFloat(btnTreat, "translationY",
				-getWindowManager().getDefaultDisplay().getHeight(), 0);
		animYY.setDuration(3500);
		animYY.setStartDelay(500);
		animYY.setInterpolator(new BounceInterpolator());
		animYY.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				btnTreat.setVisibility(View.VISIBLE);
				try {
					playSound(getAssets().openFd(TREAT_SOUND_FILE));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {
				if (isAnimate) {
					animY.start();
				}
			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}
		});

		// The combined strip fades in over 5000 ms. Only when it ends do the guide appear and the
		// two buttons become clickable.
		fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.abc_fade_in);
		fadeInAnimation.setDuration(5000);
		fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				layoutGuide.setVisibility(View.VISIBLE);
				btnTrick.setClickable(true);
				btnTreat.setClickable(true);
			}
		});

		// The one-second scan keeps cancel and done disabled while it runs. Its end switches to
		// the final-screen buttons and builds the overlay with makeFinalPicture(false).
		scanAnimation = AnimationUtils.loadAnimation(this, R.anim.bottom_down);
		scanAnimation.setDuration(1000);
		scanAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				btnCancel.setEnabled(false);
				btnDone.setEnabled(false);
				tvScanBar.setVisibility(View.VISIBLE);
				tvScanBar.bringToFront();

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				btnDone.setVisibility(View.INVISIBLE);
				btnCancel.setVisibility(View.INVISIBLE);
				btnHome.setVisibility(View.VISIBLE);
				btnSave.setVisibility(View.VISIBLE);
				btnCamera.setVisibility(View.VISIBLE);
				tvScanBar.setVisibility(View.GONE);
				imgvwGrid.setVisibility(View.GONE);
				btnCancel.setEnabled(true);
				btnDone.setEnabled(true);

				makeFinalPicture(false);

			}
		});
	}

	/**
	 * Builds a gesture view from the cutout bitmap at imageIndex on the chosen side and appends it
	 * to the picture layout. When replacing, the previous cutout is removed first so only one
	 * stays. The large favourite icon is filled when the index is in that side's favourite list
	 * and emptied otherwise, then brought to the front above the cutout. One of isTrick and
	 * isTreat must be set, because both the cutout and the array are chosen from them.
	 */
	private void makeFinalPicture(boolean isReplaceOperation) {

		if (isReplaceOperation) {
			rlayoutImgvw.removeView(imgvwCutOut);
		}

		TypedArray cutoutDrawablesArray = null;
		if (isTrick) {
			cutoutDrawablesArray = getResources().obtainTypedArray(
					R.array.trick_drawables_cut_out);
			imgvwCutOut = new SandboxView(TrickAndTreatScreen.this,
					((BitmapDrawable) cutoutDrawablesArray
							.getDrawable(imageIndex)).getBitmap());

			if (favTrickFacesIds.contains(imageIndex)) {
				imgvwFavourite.setImageResource(R.drawable.favourite_red_large);
			} else {
				imgvwFavourite.setImageDrawable(null);
			}
		} else if (isTreat) {
			cutoutDrawablesArray = getResources().obtainTypedArray(
					R.array.treat_drawables_cut_out);
			imgvwCutOut = new SandboxView(TrickAndTreatScreen.this,
					((BitmapDrawable) cutoutDrawablesArray
							.getDrawable(imageIndex)).getBitmap());

			if (favTreatFacesIds.contains(imageIndex)) {
				imgvwFavourite.setImageResource(R.drawable.favourite_red_large);
			} else {
				imgvwFavourite.setImageDrawable(null);
			}
		}

		imgvwCutOut.setId(123);
		// Adding at index getChildCount appends the cutout after the photo, so it is drawn on top
		// of it.
		rlayoutImgvw.addView(imgvwCutOut, rlayoutImgvw.getChildCount());

		imgvwFavourite.setVisibility(View.VISIBLE);
		imgvwFavourite.bringToFront();

		// The typed array is recycled only after the bitmap has been taken from it.
		cutoutDrawablesArray.recycle();

	}

	/**
	 * The pool executor lets the two strips be built at the same time. taskTrick is assigned
	 * before the treat worker starts, so it is set by the time that worker waits on it.
	 */
	private void prepareScrollView() {

		taskTrick = new ScrollViewWorker().executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, "Trick");
		taskTreat = new ScrollViewWorker().executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, "Treat");

	}

	/**
	 * Dispatches on its single argument, "Trick" or "Treat", to the matching strip builder and
	 * returns null. The builders post their own UI work because there is no onPostExecute.
	 */
	class ScrollViewWorker extends AsyncTask<String, Void, Drawable> {

		@Override
		protected Drawable doInBackground(String... params) {

			if (params[0].equals("Trick")) {
				prepareTrickScroll();
			} else if (params[0].equals("Treat")) {
				prepareTreatScroll();
			}

			return null;
		}
	}

	/**
	 * Runs on the UI thread, posted by the treat worker once both strips are filled. It wraps the
	 * two strips side by side in a horizontal layout inside an outer scroll view with 40-pixel
	 * margins, adds it to the main layout, fades it in, closes the progress dialog and starts the
	 * first drop.
	 */
	private void prepareCombineScroll() {
		horizontalScrollView = new HorizontalScrollView(this);

		// A view can have only one parent, and addView fails if a strip is still attached, so each
		// strip is detached first.
		if (horizontalScrollViewTrick.getParent() != null) {
			((ViewGroup) horizontalScrollViewTrick.getParent())
					.removeView(horizontalScrollViewTrick);
		}
		if (horizontalScrollViewTreat.getParent() != null) {
			((ViewGroup) horizontalScrollViewTreat.getParent())
					.removeView(horizontalScrollViewTreat);
		}

		final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(40, 40, 40, 40);

		LinearLayout layout = new LinearLayout(this);
		layout.setLayoutParams(params);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.addView(horizontalScrollViewTrick);
		layout.addView(horizontalScrollViewTreat);

		horizontalScrollView.addView(layout);

		horizontalScrollView.setPadding(5, 0, 5, 0);
		horizontalScrollView.setBackgroundResource(R.drawable.round_shape);

		horizontalScrollView.setHorizontalScrollBarEnabled(true);
		horizontalScrollView.setScrollbarFadingEnabled(false);

		// Attaching to the window must happen on the UI thread, where the treat worker posts this
		// method.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mainLayout.addView(horizontalScrollView, params);
				mainLayout.invalidate();
				horizontalScrollView.startAnimation(fadeInAnimation);

			}
		});

		progressDialog.dismiss();

		// The drop sequence begins only once the strips are in place. animYY then follows through
		// animY's end listener.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				animY.start();
			}
		});
	}

	/**
	 * Runs on a worker thread and builds one row per entry of trick_drawables. Each row holds the
	 * thumbnail scaled to the one_hundred dimension as child 0, a lock icon on its right edge as
	 * child 1, and, for a favourite, a small heart as child 2. The favourite operations rely on
	 * that third position. The lock is hidden when the face's resource entry name is in the
	 * purchased list.
	 */
	private void prepareTrickScroll() {
		horizontalScrollViewTrick = new HorizontalScrollView(this);
		horizontalScrollViewTrick.setId(123);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(20, 20, 20, 20);
		horizontalScrollViewTrick.setLayoutParams(layoutParams);

		scrollviewTrickChildLayout = new LinearLayout(this);

		horizontalScrollViewTrick.setPadding(5, 5, 5, 5);

		horizontalScrollViewTrick.addView(scrollviewTrickChildLayout);

		TypedArray drawables = getResources().obtainTypedArray(
				R.array.trick_drawables);

		for (int i = 0; i < drawables.length(); i++) {
			ImageView imageView;
			final RelativeLayout relative = new RelativeLayout(this);
			// The row id is the face index. onClick reads it back as imageIndex, and the favourite
			// operations find the row by it.
			relative.setId(i);

			relative.setOnClickListener(this);

			imageView = new ImageView(this);

			Log.e(TAG, "Trick I:" + i);

			// getDimension returns pixels as a float, and the cast truncates it. Scaling uses no
			// filtering.
			Bitmap resizedBitmap = Bitmap.createScaledBitmap(
					((BitmapDrawable) drawables.getDrawable(i)).getBitmap(),
					(int) getResources().getDimension(R.dimen.one_hundred),
					(int) getResources().getDimension(R.dimen.one_hundred),
					false);
			imageView.setImageBitmap(resizedBitmap);
			imageView.setPadding(20, 20, 20, 20);
			imageView.setBackgroundResource(R.drawable.mybutton_selector);
			// Offsetting the child ids by 100 and 200 keeps them from matching a row's index in
			// findViewById.
			imageView.setId(i + 100);
			relative.addView(imageView);

			ImageView imageViewLock = new ImageView(this);
			imageViewLock.setImageResource(R.drawable.lock_icon);
			imageViewLock.setPadding(5, 5, 5, 5);
			imageViewLock.setId(i + 200);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_RIGHT, imageView.getId());
			imageViewLock.setLayoutParams(params);
			relative.addView(imageViewLock);

			int resourceId = drawables.getResourceId(i, -1);
			// getResourceId returns -1 when the entry is not a resource. Such a face counts as not
			// purchased without a name lookup.
			final boolean isPurchasedFace = resourceId != -1
					&& purchasedFacesIds.contains(drawables.getResources()
							.getResourceEntryName(resourceId));
			if (isPurchasedFace) {
				imageViewLock.setVisibility(View.INVISIBLE);
			}

			final boolean isFavourite = favTrickFacesIds.contains(i);
			if (isFavourite) {
				ImageView imageViewFav = new ImageView(this);
				imageViewFav.setImageResource(R.drawable.favourite_red);
				imageViewFav.setPadding(5, 5, 5, 5);
				relative.addView(imageViewFav);
			}
			
			// The row is built on this worker thread but attached on the UI thread. Purchased or
			// favourite rows go to the front. If faces 2 and 5 qualify, 2 is inserted at 0 and
			// then 5, giving 5, 2, then the rest in index order. Each block reads its own row's
			// flags.
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					
					if (!isFavourite && !isPurchasedFace) {
						scrollviewTrickChildLayout.addView(relative);
					} else {
						scrollviewTrickChildLayout.addView(relative, 0);
					}
				}
			});

		}

		// The array is recycled after the loop, the only place its drawables are read.
		drawables.recycle();
	}

	/**
	 * Same row layout as the trick strip, built from treat_drawables and the treat favourites,
	 * then it waits for the trick worker and posts the combining step.
	 */
	private void prepareTreatScroll() {

		horizontalScrollViewTreat = new HorizontalScrollView(this);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(20, 20, 20, 20);
		horizontalScrollViewTreat.setLayoutParams(layoutParams);

		scrollviewTreatChildLayout = new LinearLayout(this);

		horizontalScrollViewTreat.setPadding(5, 5, 5, 5);

		horizontalScrollViewTreat.addView(scrollviewTreatChildLayout);

		TypedArray drawablesTreat = getResources().obtainTypedArray(
				R.array.treat_drawables);

		for (int i = 0; i < drawablesTreat.length(); i++) {

			ImageView imageView;

			final RelativeLayout relativeLayout = new RelativeLayout(this);
			relativeLayout.setId(i);
			relativeLayout.setOnClickListener(this);
			imageView = new ImageView(this);
			Bitmap resizedBitmap = Bitmap.createScaledBitmap(
					((BitmapDrawable) drawablesTreat.getDrawable(i)).getBitmap(),
					(int) getResources().getDimension(R.dimen.one_hundred),
					(int) getResources().getDimension(R.dimen.one_hundred),
					false);

			Log.e(TAG, "Treat I:" + i);
			imageView.setImageBitmap(resizedBitmap);
			imageView.setPadding(20, 20, 20, 20);
			imageView.setBackgroundResource(R.drawable.mybutton_selector);
			imageView.setId(i + 100);
			relativeLayout.addView(imageView);

			ImageView imageViewLock = new ImageView(this);
			imageViewLock.setImageResource(R.drawable.lock_icon);
			imageViewLock.setPadding(5, 5, 5, 5);
			imageViewLock.setId(i + 200);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_RIGHT, imageView.getId());
			imageViewLock.setLayoutParams(params);
			relativeLayout.addView(imageViewLock);

			int resourceId = drawablesTreat.getResourceId(i, -1);
			// The entry name, e.g. "treat_solid1" for the seeded face, is matched against the
			// trimmed names from preferences.
			final boolean isPurchasedFace = purchasedFacesIds.contains(getResources()
					.getResourceEntryName(resourceId));
			if (isPurchasedFace) {
				imageViewLock.setVisibility(View.INVISIBLE);
			}

			final boolean isFavourite = favTreatFacesIds.contains(i);
			if (isFavourite) {
				ImageView imageViewFav = new ImageView(this);
				imageViewFav.setImageResource(R.drawable.favourite_red);
				imageViewFav.setPadding(5, 5, 5, 5);
				relativeLayout.addView(imageViewFav);
			}
			
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if (!isFavourite && !isPurchasedFace) {
						scrollviewTreatChildLayout.addView(relativeLayout);
					} else {
						scrollviewTreatChildLayout.addView(relativeLayout, 0);
					}
				}
			});
			

		}

		drawablesTreat.recycle();

		// Only the treat worker reaches this. It waits for the trick worker, which builds the other
		// strip, so the strips are combined on the UI thread after every row of both is added.
		try {
			// get blocks until the trick worker's doInBackground returns. An interruption or
			// failure is only logged, and combining goes ahead.
			taskTrick.get();
		} catch (Exception e) {
			e.printStackTrace();
		}
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				prepareCombineScroll();
			}
		});
	}

	private void initViews() {
		mainLayout = (RelativeLayout) findViewById(R.id.trick_and_treat_screen_container_layout);
		btnTreat = (Button) findViewById(R.id.trick_and_treat_screen_btn_treat);
		btnTrick = (Button) findViewById(R.id.trick_and_treat_screen_btn_trick);
		btnBack = (Button) findViewById(R.id.trick_and_treat_screen_btn_back);
		btnTakeaPicture = (Button) findViewById(R.id.trick_and_treat_screen_btn_take_a_picture);
		btnCancel = (Button) findViewById(R.id.trick_and_treat_screen_btn_cancle);
		btnDone = (Button) findViewById(R.id.trick_and_treat_screen_btn_done);
		btnHome = (Button) findViewById(R.id.trick_and_treat_screen_btn_home);
		btnSave = (Button) findViewById(R.id.trick_and_treat_screen_btn_save);
		btnCamera = (Button) findViewById(R.id.trick_and_treat_screen_btn_tk_pic);
		imgvwSelectedImage = (ImageView) findViewById(R.id.trick_and_treat_screen_imgvw_selected_image);
		imgvwGrid = (ImageView) findViewById(R.id.trick_and_treat_screen_imgvw_grid);
		imgvwFavourite = (ImageView) findViewById(R.id.trick_and_treat_screen_imgvw_favourite);
		imgvwFavourite.setVisibility(View.GONE);

		dialogTakePicture = new Dialog(this);
		// A window feature has to be requested before setContentView, so the dialog is set up in
		// this order.
		dialogTakePicture.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialogTakePicture.getWindow().setGravity(Gravity.CENTER);
		dialogTakePicture.getWindow().setBackgroundDrawableResource(
				R.drawable.round_shape_dialog_background);
		dialogTakePicture.setContentView(R.layout.dialog_take_a_picture);

		btnPhotoLibrary = (Button) dialogTakePicture
				.findViewById(R.id.dialog_take_a_picture_btn_photo_library);
		btnTakeaNewPicture = (Button) dialogTakePicture
				.findViewById(R.id.dialog_take_a_picture_btn_take_a_new_picture);
		btnDontHaveaPicture = (Button) dialogTakePicture
				.findViewById(R.id.dialog_take_a_picture_btn_dont_have_a_picture);
		btnCancleDialog = (Button) dialogTakePicture
				.findViewById(R.id.dialog_take_a_picture_btn_cancle);

		dialogMenuFinalScreen = new Dialog(this);
		dialogMenuFinalScreen.getWindow().requestFeature(
				Window.FEATURE_NO_TITLE);
		dialogMenuFinalScreen.getWindow().setGravity(Gravity.CENTER);
		dialogMenuFinalScreen.getWindow().setBackgroundDrawableResource(
				R.drawable.round_shape_dialog_background);
		dialogMenuFinalScreen.setContentView(R.layout.dialog_menu_final_screen);

		btnSaveImageFinalDialog = (Button) dialogMenuFinalScreen
				.findViewById(R.id.dialog_menu_final_screen_btn_save_image);
		btnEmailImageFinalDialog = (Button) dialogMenuFinalScreen
				.findViewById(R.id.dialog_menu_final_screen_btn_email_image);
		btnShareOnFacebookFinalDialog = (Button) dialogMenuFinalScreen
				.findViewById(R.id.dialog_menu_final_screen_btn_share_on_faceook);
		btnBuyMoreGetMoreFinalDialog = (Button) dialogMenuFinalScreen
				.findViewById(R.id.dialog_menu_final_screen_btn_buy_more_and_save_more);
		btnCancelFinalDialog = (Button) dialogMenuFinalScreen
				.findViewById(R.id.dialog_menu_final_screen_btn_cancle);

		btnCancel = (Button) findViewById(R.id.trick_and_treat_screen_btn_cancle);
		btnDone = (Button) findViewById(R.id.trick_and_treat_screen_btn_done);

		tvScaryStencil = (TextView) findViewById(R.id.trick_and_treat_screen_tv_scary_stencil);
		tvHappyStencil = (TextView) findViewById(R.id.trick_and_treat_screen_tv_happy_stencil);

		layoutGuide = (RelativeLayout) findViewById(R.id.trick_and_treat_screen_relative_lauout_guide);
		rlayoutImgvw = (RelativeLayout) findViewById(R.id.trick_and_treat_screen_rlayout_imgvw);
		tvScanBar = (TextView) findViewById(R.id.trick_and_treat_screen_tv_scan_bar);
		tvScanBar.setVisibility(View.GONE);

		// register listeners
		btnTreat.setOnClickListener(this);
		btnTrick.setOnClickListener(this);
		btnBack.setOnClickListener(this);
		btnTakeaPicture.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		btnDone.setOnClickListener(this);
		btnHome.setOnClickListener(this);
		btnSave.setOnClickListener(this);
		btnCamera.setOnClickListener(this);

		btnBuyMoreGetMoreFinalDialog.setOnClickListener(this);
		btnSaveImageFinalDialog.setOnClickListener(this);
		btnShareOnFacebookFinalDialog.setOnClickListener(this);
		btnEmailImageFinalDialog.setOnClickListener(this);
		btnCancelFinalDialog.setOnClickListener(this);
		imgvwFavourite.setOnClickListener(this);

		// Everything starts hidden. Each drop's start shows its button, and the fade-in's end
		// shows the guide.
		layoutGuide.setVisibility(View.INVISIBLE);
		btnTrick.setVisibility(View.INVISIBLE);
		btnTreat.setVisibility(View.INVISIBLE);

		btnCancel.setVisibility(View.INVISIBLE);
		btnDone.setVisibility(View.INVISIBLE);
		btnBack.setVisibility(View.INVISIBLE);
		btnTakeaPicture.setVisibility(View.INVISIBLE);
		btnHome.setVisibility(View.INVISIBLE);
		btnSave.setVisibility(View.INVISIBLE);
		btnCamera.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onClick(View v) {

		Log.e(TAG, "onClick");

		switch (v.getId()) {
		case R.id.trick_and_treat_screen_imgvw_favourite:
			if (isTrick) {
				trickFavouriteOperation();
			} else if (isTreat) {
				treatFavouriteOperation();
			}
			break;

		// Order matters here: isAnimate is cleared before end() so the forced end callbacks do not
		// start the other drop, and the drop sound is stopped before the layout switches, the face
		// is re-selected and the spooky loop starts.
		case R.id.trick_and_treat_screen_btn_trick:
			isAnimate = false;
			isTrick = true;
			isTreat = false;
			isHomeScreen = false;
			animY.end();
			animYY.end();
			mediaPlayer.stop();
			makeComponentsVisibleInvisible(v.getId());
			selectCurrentFace();
			isPlayingBackgroundSoundTrick = true;
			playBackgroundSoundTrick();

			break;

		// Clears the sound flags, shows both strips again and then runs the stepwise back logic.
		case R.id.trick_and_treat_screen_btn_back:
			isPlayingBackgroundSoundTrick = false;
			isPlayingBackgroundSoundTreat = false;
			horizontalScrollViewTreat.setVisibility(View.VISIBLE);
			horizontalScrollViewTrick.setVisibility(View.VISIBLE);
			onBackPressed();
			break;

		// Mirrors the trick branch for the treat side and starts the treat sound loop.
		case R.id.trick_and_treat_screen_btn_treat:
			isAnimate = false;
			isTrick = false;
			isTreat = true;
			isHomeScreen = false;
			animY.end();
			animYY.end();
			mediaPlayer.stop();
			makeComponentsVisibleInvisible(v.getId());
			selectCurrentFace();
			isPlayingBackgroundSoundTreat = true;
			isPlayingBackgroundSoundTrick = false;

			playBackgroundSoundTreat();

			break;

		case R.id.trick_and_treat_screen_btn_take_a_picture:
			dialogTakePicture.show();
			break;

		case R.id.trick_and_treat_screen_btn_cancle:
			makeComponentsVisibleInvisible(v.getId());
			break;

		// The grid is shown for the scan. The scan's end listener builds the final picture.
		case R.id.trick_and_treat_screen_btn_done:
			imgvwGrid.setVisibility(View.VISIBLE);
			tvScanBar.startAnimation(scanAnimation);
			break;

		// From the final screen, onBackPressed hides the final buttons, shows the side buttons and
		// restarts the drops. The strips are shown afterwards.
		case R.id.trick_and_treat_screen_btn_home:
			onBackPressed();
			horizontalScrollViewTreat.setVisibility(View.VISIBLE);
			horizontalScrollViewTrick.setVisibility(View.VISIBLE);
			break;

		case R.id.trick_and_treat_screen_btn_save:
			dialogMenuFinalScreen.show();
			break;

		case R.id.trick_and_treat_screen_btn_tk_pic:
			dialogTakePicture.show();
			break;

		// Action on DIalog Menu Final Screen
		case R.id.dialog_menu_final_screen_btn_save_image:

			// isPurchased reflects the face selected last, so the three actions below need that
			// face to be owned.
			if (isPurchased) {
				SaveImage();
			} else {
				showPurchaseDialog();
			}
			break;

		case R.id.dialog_menu_final_screen_btn_email_image:
			if (isPurchased) {
				// The attachment is the PDF URI that emailImage returns after writing the picture
				// and both cutouts to storage.
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.setType("application/pdf");
				emailIntent.putExtra(Intent.EXTRA_SUBJECT,
						"CheckOut PelvoLix attached.");
				emailIntent
						.putExtra(
								Intent.EXTRA_TEXT,
								"From PelvoLix App.\n\nPrint off the matching stencil \u00a9 and get carving your pumpkin today!");
				emailIntent.putExtra(Intent.EXTRA_STREAM,
						Uri.parse(emailImage()));
				startActivity(Intent.createChooser(emailIntent, "Send mail..."));
			} else {
				showPurchaseDialog();
			}
			break;

		case R.id.dialog_menu_final_screen_btn_share_on_faceook:
			if (isPurchased) {
				// The favourite icon is hidden while postInfo captures the layout. postInfo shows
				// it again after the capture.
				imgvwFavourite.setVisibility(View.INVISIBLE);
				AuthFB();
			} else {
				showPurchaseDialog();
			}
			break;
		case R.id.dialog_menu_final_screen_btn_buy_more_and_save_more:
			purchaseScreen();

			break;
		case R.id.dialog_menu_final_screen_btn_cancle:
			dialogMenuFinalScreen.dismiss();
			break;
		// Action on TakePicture Dialog
		case R.id.dialog_take_a_picture_btn_dont_have_a_picture:
			dialogTakePicture.dismiss();
			// flag 1 tells the sample screen that a photo is already shown, and 0 that none is.
			// onActivityResult reads flag from the result and shows done and cancel only for 0.
			Intent intent = new Intent(this, DontHavePictureScreen.class);
			if (imgvwSelectedImage.getDrawable() != null) {
				intent.putExtra("flag", 1);
			} else {
				intent.putExtra("flag", 0);
			}
			startActivityForResult(intent, REQUEST_IMAGE_GET);
			btnBack.setVisibility(View.INVISIBLE);
			btnTakeaPicture.setVisibility(View.INVISIBLE);
			break;

		case R.id.dialog_take_a_picture_btn_photo_library:
			Intent intent1 = new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(intent1, REQUEST_IMAGE_LOAD);
			btnBack.setVisibility(View.INVISIBLE);
			btnTakeaPicture.setVisibility(View.INVISIBLE);
			break;

		case R.id.dialog_take_a_picture_btn_take_a_new_picture:
			Intent intent2 = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			// getUri picks a new file in the PelvoLix folder and stores its URI in uriSavedImage
			// for the result handler.
			intent2.putExtra(MediaStore.EXTRA_OUTPUT, getUri());
			startActivityForResult(intent2, REQUEST_IMAGE_CAPTURE);
			btnBack.setVisibility(View.INVISIBLE);
			btnTakeaPicture.setVisibility(View.INVISIBLE);
			break;

		case R.id.dialog_take_a_picture_btn_cancle:
			dialogTakePicture.dismiss();
			break;
		default:
			Log.e(TAG, "Id:" + v.getId());

			// A face tap changes the selection only while a side is chosen. The previous row is
			// deactivated and the tapped row becomes viewClicked, whose id becomes imageIndex.
			if (isTreat || isTrick) {
				if (viewClicked != null) {
					viewClicked.setActivated(false);
				}

				imageIndex = v.getId();
				viewClicked = ((RelativeLayout) v);
				viewClicked.setActivated(true);
				if (isPurchased(v.getId())) {
					isPurchased = true;
				} else {
					isPurchased = false;
				}

			}
			// A visible home button means the final picture is showing, so the cutout is swapped
			// for the new face in place.
			if (btnHome.getVisibility() == View.VISIBLE) {
				makeFinalPicture(true);
			}
			break;
		}

	}

	/**
	 * Treat indices are shifted by 50 before sending, as hundred_faces_array lists the trick faces
	 * first, so treat face 5 goes out as 55 while trick face 5 goes out as 5.
	 */
	private void purchaseScreen() {
		Intent intent = new Intent(this, BundleBuysScreen.class);
		if (isTreat) {
			intent.putExtra("imageIndex", imageIndex + 50);
		} else if (isTrick) {
			intent.putExtra("imageIndex", imageIndex);
		}
		startActivity(intent);
	}

	/**
	 * Starts the spooky sound, then the completion listener plays spooky, scary and creaking door
	 * in a cycle. The order is spooky, spooky, scary, creaking door, spooky, scary, and so on.
	 * Each call opens new descriptors and installs a new listener, whose counter starts at 0.
	 */
	@SuppressWarnings("resource")
	private void playBackgroundSoundTrick() {
		try {

			// These descriptors stay open because the completion listener reuses them on every
			// cycle. Each call opens new ones and installs a new listener, so the last call's are
			// closed here; onPause closes them too.
			final AssetFileDescriptor spooky = getAssets().openFd(
					SPOOKY_SOUND_FILE);
			final AssetFileDescriptor scary = getAssets().openFd(
					SCARY_SOUND_FILE);
			final AssetFileDescriptor creakingDoor = getAssets().openFd(
					CREAKING_DOOR_SOUND_FILE);
			// The new descriptors are opened before the old set is closed, and the array then
			// holds the three that the listener uses.
			closeBackgroundSounds();
			backgroundSounds = new AssetFileDescriptor[] { spooky, scary, creakingDoor };

			mediaPlayer.reset();

			mediaPlayer.setDataSource(spooky.getFileDescriptor(),
					spooky.getStartOffset(), spooky.getLength());
			mediaPlayer.prepare(); // Must call to prepare the player
			mediaPlayer.start(); // Start playing

			mediaPlayer
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						private int i = 0;

						@Override
						public void onCompletion(MediaPlayer mp) {

							try {

								// The wrap check runs before the switch, so the counter used is 0,
								// 1 or 2. After creaking door it is 3 and wraps to 0.
								if (i > 2)
									i = 0;

								// A player that has finished playing must be reset before it takes
								// a new data source.
								mp.reset();
								switch (i) {
								case 0:
									mp.setDataSource(spooky.getFileDescriptor(),
											spooky.getStartOffset(),
											spooky.getLength());
									break;
								case 1:
									mp.setDataSource(scary.getFileDescriptor(),
											scary.getStartOffset(),
											scary.getLength());
									break;
								case 2:
									mp.setDataSource(
											creakingDoor.getFileDescriptor(),
											creakingDoor.getStartOffset(),
											creakingDoor.getLength());
									break;
								}

								mp.prepare();
								mp.start();

								++i;

							} catch (IllegalArgumentException e) {
								e.printStackTrace();
							} catch (IllegalStateException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					});

		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Starts the tinkle sound, then the listener plays spin, footsteps, slap, frog and tinkle
	 * before wrapping. The sequence is tinkle, spin, footsteps, slap, frog, tinkle, spin, and so
	 * on, a cycle of five.
	 */
	@SuppressWarnings("resource")
	private void playBackgroundSoundTreat() {
		try {

			final AssetFileDescriptor tinkle = getAssets().openFd(
					TINKLE_SOUND_FILE);
			final AssetFileDescriptor spin = getAssets()
					.openFd(SPIN_SOUND_FILE);
			final AssetFileDescriptor footsteps = getAssets().openFd(
					FOOTSTEPS_SOUND_FILE);
			final AssetFileDescriptor slap = getAssets().openFd(
					SLAP_SOUND_FILE);
			final AssetFileDescriptor frog = getAssets().openFd(FROG_SOUND_FILE);
			closeBackgroundSounds();
			backgroundSounds = new AssetFileDescriptor[] { tinkle, spin, footsteps, slap, frog };

			mediaPlayer.reset();

			mediaPlayer.setDataSource(tinkle.getFileDescriptor(),
					tinkle.getStartOffset(), tinkle.getLength());
			mediaPlayer.prepare(); // Must call to prepare the player
			mediaPlayer.start(); // Start playing

			mediaPlayer
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						private int i = 0;

						@Override
						public void onCompletion(MediaPlayer mp) {

							try {

								// The counter goes 0 to 4. On reaching 5 it wraps to 0, which is
								// spin.
								if (i > 4)
									i = 0;

								mp.reset();
								switch (i) {
								case 0:
									mp.setDataSource(spin.getFileDescriptor(),
											spin.getStartOffset(),
											spin.getLength());
									break;
								case 1:
									mp.setDataSource(
											footsteps.getFileDescriptor(),
											footsteps.getStartOffset(),
											footsteps.getLength());
									break;
								case 2:
									mp.setDataSource(slap.getFileDescriptor(),
											slap.getStartOffset(),
											slap.getLength());
									break;
								case 3:
									mp.setDataSource(frog.getFileDescriptor(),
											frog.getStartOffset(),
											frog.getLength());
									break;
								case 4:
									mp.setDataSource(
											tinkle.getFileDescriptor(),
											tinkle.getStartOffset(),
											tinkle.getLength());
									break;
								}

								mp.prepare();
								mp.start();

								++i;

							} catch (IllegalArgumentException e) {
								e.printStackTrace();
							} catch (IllegalStateException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					});

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Closes every descriptor in the current set. On first use the array is empty, so nothing
	 * happens. The first IOException stops the loop and is logged.
	 */
	private void closeBackgroundSounds() {
		try {
			for (AssetFileDescriptor sound : backgroundSounds) {
				sound.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Resolves the face at this position on the chosen side to its resource entry name and checks
	 * it against the static purchased list. A side must be set, because the array is chosen from
	 * isTreat or isTrick.
	 */
	private boolean isPurchased(int position) {
		boolean isPurchase = false;
		TypedArray drawablesArray = null;

		if (isTreat) {
			drawablesArray = getResources().obtainTypedArray(
					R.array.treat_drawables);
		} else if (isTrick) {
			drawablesArray = getResources().obtainTypedArray(
					R.array.trick_drawables);
		}

		int resourceId = drawablesArray.getResourceId(position, -1);

		ArrayList<String> purchasedFacesIds = getPurchasedList();

		String s = drawablesArray.getResources().getResourceEntryName(
				resourceId);

		if (purchasedFacesIds.contains(s)) {
			isPurchase = true;
		}
		drawablesArray.recycle();

		return isPurchase;
	}

	/**
	 * Captures the picture layout's drawing cache as JPEG at quality 75 and posts the bytes with a
	 * message to "me/feed" on a new thread. Compression runs on the calling thread, so the byte
	 * array is complete before the thread starts. Disabling the cache afterwards does not affect
	 * it. Request errors are only logged.
	 */
	void postInfo() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		rlayoutImgvw.setDrawingCacheEnabled(true);
		Bitmap bitmapPicked = rlayoutImgvw.getDrawingCache();
		bitmapPicked.compress(Bitmap.CompressFormat.JPEG, 75, bos);
		byte[] image = bos.toByteArray(); // direct byte[]

		final Bundle parameters = new Bundle();
		parameters.putByteArray("photo", image); // direct byte[]

		parameters.putString("message", "New Pumpkin Message \nwww.app-studio.example");

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					facebook.request("me/feed", parameters, "POST");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();

		rlayoutImgvw.setDrawingCacheEnabled(false);
		imgvwFavourite.setVisibility(View.VISIBLE);
	}

	/**
	 * Starts authorization. Only onComplete goes on to postInfo, and the other callbacks only log.
	 * onActivityResult forwards every result to authorizeCallback, which completes this flow.
	 */
	public void AuthFB() {

		Log.d("FB", "AuthFB Called");

		try {
			facebook.authorize(TrickAndTreatScreen.this,
					new Facebook.DialogListener() {

						@Override
						public void onComplete(Bundle values) {

							Log.d("FB", "Yes Called");
							postInfo();
						}

						@Override
						public void onFacebookError(FacebookError error) {
							Log.d("FB", "onFacebookError");
							error.printStackTrace();
						}

						@Override
						public void onError(DialogError e) {
							e.printStackTrace();
							Log.d("FB", "onError");

						}

						@Override
						public void onCancel() {
							Log.d("FB", "Cancle Called");
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Writes the composed layout as a full-quality PNG named with a random number from 0 to 9999
	 * in the pelvoLix folder, replacing a file of the same name. The media scanner is then pointed
	 * at the new file. Any failure shows the error toast instead.
	 */
	private void SaveImage() {

		rlayoutImgvw.setDrawingCacheEnabled(true);
		String root = Environment.getExternalStorageDirectory().toString();
		File myDir = new File(root + "/pelvoLix");
		myDir.mkdirs();
		Random generator = new Random();
		int n = generator.nextInt(10000);
		String fname = "PelvoLix-" + n + ".png";
		File file = new File(myDir, fname);
		if (file.exists())
			file.delete();
		try (FileOutputStream out = new FileOutputStream(file)) {
			rlayoutImgvw.getDrawingCache().compress(
					Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
			out.close();

			new SingleMediaScanner(TrickAndTreatScreen.this, file);

			dialogMenuFinalScreen.dismiss();

			Toast.makeText(this, "Saved Successfully...", Toast.LENGTH_LONG)
					.show();
		} catch (Exception e) {
			Toast.makeText(this, "Unable to Store...", Toast.LENGTH_LONG)
					.show();
			e.printStackTrace();
		}

	}

	/**
	 * Writes the composed layout to a fixed temporary PNG with the favourite icon made invisible
	 * for the capture. It then passes that file and the black and white cutout files to PDFCreater
	 * in the PelvoLix folder. It returns a file URI string for Image.pdf in that same folder.
	 */
	private String emailImage() {

		rlayoutImgvw.setDrawingCacheEnabled(true);
		String root = Environment.getExternalStorageDirectory().toString();
		File myDir = new File(root + "/pelvoLix");
		myDir.mkdirs();
		String fname = "PelvoLix-tmp.png";
		File file = new File(myDir, fname);
		if (file.exists())
			file.delete();
		try (FileOutputStream out = new FileOutputStream(file)) {

			imgvwFavourite.setVisibility(View.INVISIBLE);
			rlayoutImgvw.getDrawingCache().compress(Bitmap.CompressFormat.PNG, 100, out);
			imgvwFavourite.setVisibility(View.VISIBLE);
			out.flush();
			out.close();
			
			getCutOutBlack();			

			dialogMenuFinalScreen.dismiss();

			Toast.makeText(this, "Saved Successfully...", Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			Toast.makeText(this, "Unable to Store...", Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}

		Log.e(TAG, "URI:" + Uri.parse(file.getPath()));

		File imagesFolder = new File(Environment.getExternalStorageDirectory(), "PelvoLix"); 
		imagesFolder.mkdirs();
		
		// getCutOutBlack and getCutOutWhite each rewrite their fixed temporary file for the
		// current face and return its path.
		new PDFCreater(imagesFolder.getPath(), new String[] { file.getPath(), getCutOutBlack(), getCutOutWhite() }, this);

		return "file://" +imagesFolder.getPath()+"/Image.pdf";
	}

	/**
	 * Writes the cutout bitmap for imageIndex on the chosen side to a fixed temporary PNG and
	 * returns its path. The path is returned even when writing failed, because errors are only
	 * logged.
	 */
	private String getCutOutBlack() {
		Log.e(TAG, "index:" + imageIndex);

		TypedArray cutoutDrawablesArray = null;
		Bitmap bitmap = null;

		if (isTrick) {
			cutoutDrawablesArray = getResources().obtainTypedArray(R.array.trick_drawables_cut_out);
			bitmap = ((BitmapDrawable) cutoutDrawablesArray.getDrawable(imageIndex)).getBitmap();
		} else if (isTreat) {
			cutoutDrawablesArray = getResources().obtainTypedArray(R.array.treat_drawables_cut_out);
			bitmap = ((BitmapDrawable) cutoutDrawablesArray.getDrawable(imageIndex)).getBitmap();
		}

		String root = Environment.getExternalStorageDirectory().toString();
		File myDir = new File(root + "/pelvoLix");
		myDir.mkdirs();
		String fname = "PelvoLix-CutOutBlack-tmp.png";
		File file = new File(myDir, fname);
		if (file.exists())
			file.delete();
		try {

			FileOutputStream out = new FileOutputStream(file);
			
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			
			out.flush();
			out.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

		cutoutDrawablesArray.recycle();
		
		return file.getPath();
	}
	
	/**
	 * Same as getCutOutBlack, but reads the white cutout arrays and writes its own temporary file.
	 */
	private String getCutOutWhite() {
		Log.e(TAG, "index:" + imageIndex);

		TypedArray cutoutDrawablesArray = null;
		Bitmap bitmap = null;

		if (isTrick) {
			cutoutDrawablesArray = getResources().obtainTypedArray(R.array.trick_drawables_cut_out_white);
			bitmap = ((BitmapDrawable) cutoutDrawablesArray.getDrawable(imageIndex)).getBitmap();
		} else if (isTreat) {
			cutoutDrawablesArray = getResources().obtainTypedArray(R.array.treat_drawables_cut_out_white);
			bitmap = ((BitmapDrawable) cutoutDrawablesArray.getDrawable(imageIndex)).getBitmap();
		}

		String root = Environment.getExternalStorageDirectory().toString();
		File myDir = new File(root + "/pelvoLix");
		myDir.mkdirs();
		String fname = "PelvoLix-CutOutWhite-tmp.png";
		File file = new File(myDir, fname);
		if (file.exists())
			file.delete();
		try {

			FileOutputStream out = new FileOutputStream(file);
			
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			
			out.flush();
			out.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

		cutoutDrawablesArray.recycle();
		
		return file.getPath();
	}

	/**
	 * Toggles the trick favourite for imageIndex: an empty large icon means it is not a favourite
	 * yet. Adding appends the index, rewrites the preference, e.g. [5, 2] as "5,2,", and adds a
	 * heart to the row. Removing drops the index, rewrites the preference and removes the row's
	 * third child.
	 */
	private void trickFavouriteOperation() {

		Log.e(TAG, "Add:");
		ImageView imageViewFav = new ImageView(this);
		imageViewFav.setImageResource(R.drawable.favourite_red);
		imageViewFav.setPadding(5, 5, 5, 5);

		if (imgvwFavourite.getDrawable() == null) {
			imgvwFavourite.setImageResource(R.drawable.favourite_red_large);

			favTrickFacesIds.add(imageIndex);

			StringBuilder builder = new StringBuilder();

			for (int i = 0; i < favTrickFacesIds.size(); i++) {
				builder.append(favTrickFacesIds.get(i)).append(",");
			}

			Log.e(TAG, "String:" + builder);

			// This key is the value of FAVOURITE_FACE_INDEX_TRICK, which initParameters reads
			// back.
			shPreferences.edit()
					.putString("favourite_face_index_trick", builder.toString())
					.commit();

			Log.e(TAG, "Id:"
					+ scrollviewTrickChildLayout.getChildAt(imageIndex).getId());

			RelativeLayout v = (RelativeLayout) scrollviewTrickChildLayout
					.findViewById(imageIndex);
			v.addView(imageViewFav);

		} else {
			Log.e(TAG, "remove:" + imageIndex);

			// indexOf boxes the index to find its position, and the int argument then selects
			// remove by position. With [5, 2] and imageIndex 2, indexOf gives 1 and the list
			// becomes [5].
			favTrickFacesIds.remove(favTrickFacesIds.indexOf(imageIndex));
			StringBuilder builder = new StringBuilder();

			for (int i = 0; i < favTrickFacesIds.size(); i++) {
				builder.append(favTrickFacesIds.get(i)).append(",");
			}

			Log.e(TAG, "String:" + builder);

			shPreferences.edit()
					.putString("favourite_face_index_trick", builder.toString())
					.commit();

			imgvwFavourite.setImageDrawable(null);

			RelativeLayout v = (RelativeLayout) scrollviewTrickChildLayout
					.findViewById(imageIndex);
			// The heart is the third child after the thumbnail and lock, whether the strip builder
			// or the add branch put it there.
			v.removeViewAt(2);
		}

	}

	/**
	 * Same toggle as trickFavouriteOperation, applied to the treat list, its preference key and
	 * the treat strip.
	 */
	private void treatFavouriteOperation() {

		ImageView imageViewFav = new ImageView(this);
		imageViewFav.setImageResource(R.drawable.favourite_red);
		imageViewFav.setPadding(5, 5, 5, 5);

		if (imgvwFavourite.getDrawable() == null) {
			imgvwFavourite.setImageResource(R.drawable.favourite_red_large);

			favTreatFacesIds.add(imageIndex);

			StringBuilder builder = new StringBuilder();

			for (int i = 0; i < favTreatFacesIds.size(); i++) {
				builder.append(favTreatFacesIds.get(i)).append(",");
			}

			Log.e(TAG, "String:" + builder);

			shPreferences.edit()
					.putString("favourite_face_index_treat", builder.toString())
					.commit();

			RelativeLayout v = (RelativeLayout) scrollviewTreatChildLayout
					.findViewById(imageIndex);
			v.addView(imageViewFav);

			Log.e(TAG,
					"ID:"
							+ scrollviewTreatChildLayout.findViewById(imageIndex));
		} else {
			Log.e(TAG, "remove:" + imageIndex);

			// As in the trick toggle, the index is looked up and then removed by position.
			favTreatFacesIds.remove(favTreatFacesIds.indexOf(imageIndex));
			StringBuilder builder = new StringBuilder();

			for (int i = 0; i < favTreatFacesIds.size(); i++) {
				builder.append(favTreatFacesIds.get(i)).append(",");
			}

			Log.e(TAG, "String:" + builder);

			shPreferences.edit()
					.putString("favourite_face_index_treat", builder.toString())
					.commit();

			imgvwFavourite.setImageDrawable(null);

			Log.e(TAG,
					"ID:"
							+ scrollviewTreatChildLayout
									.findViewById(imageIndex).getId());

			RelativeLayout v = (RelativeLayout) scrollviewTreatChildLayout
					.findViewById(imageIndex);
			v.removeViewAt(2);
		}

	}

	@Override
	public void onBackPressed() {

		// Back steps one stage at a time by checking what is visible. Each block changes
		// visibility that later blocks test, so their order matters. The activity finishes only
		// when the trick and treat buttons are already showing on entry, and then nothing below
		// runs.
		if (btnTreat.getVisibility() == View.VISIBLE) {
			// Thread.interrupted clears the UI thread's interrupt flag. Its result is discarded.
			Thread.interrupted();
			super.onBackPressed();
			return;
		}

		// The picking stage, where back and take-a-picture show, returns to the side buttons with
		// both strips and clears the chosen side.
		if (btnTakeaPicture.getVisibility() == View.VISIBLE) {
			btnTreat.setVisibility(View.VISIBLE);
			btnTrick.setVisibility(View.VISIBLE);
			btnBack.setVisibility(View.GONE);
			btnTakeaPicture.setVisibility(View.GONE);
			horizontalScrollViewTreat.setVisibility(View.VISIBLE);
			horizontalScrollViewTrick.setVisibility(View.VISIBLE);
			isTrick = false;
			isTreat = false;
		}
		
		// Photo review, where done shows, returns to the picking stage and drops the shown photo.
		// Because take-a-picture is hidden during review, the block above does not run first.
		if(btnDone.getVisibility() == View.VISIBLE){
			btnCancel.setVisibility(View.INVISIBLE);
			btnDone.setVisibility(View.INVISIBLE);
			btnBack.setVisibility(View.VISIBLE);
			btnTakeaPicture.setVisibility(View.VISIBLE);
			imgvwSelectedImage.setImageDrawable(null);
			imgvwSelectedImage.destroyDrawingCache();
			imgvwSelectedImage.setVisibility(View.INVISIBLE);
			imgvwGrid.setVisibility(View.INVISIBLE);
		}
		
		// The final screen returns straight to the side buttons and hides the cutout, photo and
		// favourite icon. The block after it then restarts the drops.
		if (btnSave.getVisibility() == View.VISIBLE) {
			btnHome.setVisibility(View.INVISIBLE);
			btnSave.setVisibility(View.INVISIBLE);
			btnCamera.setVisibility(View.INVISIBLE);
			imgvwSelectedImage.setImageDrawable(null);
			imgvwSelectedImage.destroyDrawingCache();
			imgvwSelectedImage.setVisibility(View.INVISIBLE);
			imgvwGrid.setVisibility(View.INVISIBLE);
			imgvwCutOut.setVisibility(View.INVISIBLE);
			tvScanBar.setVisibility(View.GONE);
			btnTrick.setVisibility(View.VISIBLE);
			btnTreat.setVisibility(View.VISIBLE);
			imgvwFavourite.setVisibility(View.GONE);
			horizontalScrollViewTreat.setVisibility(View.VISIBLE);
			horizontalScrollViewTrick.setVisibility(View.VISIBLE);
		}

		// This is reached when a block above has just shown the side buttons. It resets the home
		// state and restarts the drop sequence.
		if (btnTreat.getVisibility() == View.VISIBLE) {
			isPlayingBackgroundSoundTreat = false;
			isPlayingBackgroundSoundTrick = false;
			isAnimate = true;
			isHomeScreen = true;

			startAnim();
		}

	}

	/**
	 * Sets the scan bar colour, red for trick and green for treat, and switches the buttons and
	 * strips for the chosen side. For cancel, it drops the shown photo and returns to the picking
	 * buttons. The guide is hidden in every case, including ids with no case.
	 */
	private void makeComponentsVisibleInvisible(int id) {

		switch (id) {
		case R.id.trick_and_treat_screen_btn_trick:
			tvScanBar.setBackgroundColor(getResources().getColor(R.color.red));
			btnTreat.setVisibility(View.GONE);
			btnTrick.setVisibility(View.GONE);
			btnBack.setVisibility(View.VISIBLE);
			btnTakeaPicture.setVisibility(View.VISIBLE);
			horizontalScrollViewTreat.setVisibility(View.GONE);
			horizontalScrollViewTrick.setVisibility(View.VISIBLE);

			break;

		case R.id.trick_and_treat_screen_btn_treat:
			tvScanBar
					.setBackgroundColor(getResources().getColor(R.color.green));
			btnTreat.setVisibility(View.GONE);
			btnTrick.setVisibility(View.GONE);
			btnBack.setVisibility(View.VISIBLE);
			btnTakeaPicture.setVisibility(View.VISIBLE);
			horizontalScrollViewTreat.setVisibility(View.VISIBLE);
			horizontalScrollViewTrick.setVisibility(View.GONE);

			break;

		case R.id.trick_and_treat_screen_btn_cancle:
			btnDone.setVisibility(View.GONE);
			btnCancel.setVisibility(View.GONE);
			imgvwSelectedImage.setImageDrawable(null);
			imgvwSelectedImage.destroyDrawingCache();
			imgvwSelectedImage.setVisibility(View.INVISIBLE);
			imgvwGrid.setVisibility(View.GONE);
			tvScanBar.setVisibility(View.GONE);
			btnBack.setVisibility(View.VISIBLE);
			btnTakeaPicture.setVisibility(View.VISIBLE);
			break;

		}
		layoutGuide.setVisibility(View.GONE);

	}

	/**
	 * Names the capture after the number of entries already in the PelvoLix folder: with 3 entries
	 * the file is PelvoLix_3.jpg. The URI is kept for the camera result.
	 */
	private Uri getUri() {
		File imagesFolder = new File(Environment.getExternalStorageDirectory(),
				"PelvoLix");
		imagesFolder.mkdirs();
		File image = new File(imagesFolder, "PelvoLix_"
				+ imagesFolder.listFiles().length + ".jpg");
		uriSavedImage = Uri.fromFile(image);
		return uriSavedImage;
	}

	/**
	 * The take-picture dialog is closed and every result is forwarded to the authorization
	 * callback on a new thread. The request code then picks the gallery, camera or sample branch.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		String picturePath;
		dialogTakePicture.dismiss();

		super.onActivityResult(requestCode, resultCode, data);

		new Thread(new Runnable() {

			@Override
			public void run() {
				facebook.authorizeCallback(requestCode, resultCode, data);
			}
		}).start();

		// The gallery returns a content URI. Its DATA column gives the file path that setPic
		// decodes.
		if (requestCode == REQUEST_IMAGE_LOAD && resultCode == RESULT_OK
				&& data != null) {

			Uri selectedImage = data.getData();

			if (selectedImage != null) {
				String[] filePathColumn = { MediaStore.Images.Media.DATA };

				Cursor cursor = getContentResolver().query(selectedImage,
						filePathColumn, null, null, null);
				cursor.moveToFirst();

				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				picturePath = cursor.getString(columnIndex);
				cursor.close();

				setPic(picturePath);
			} else {
				Toast.makeText(this, "Failed to get photo!", Toast.LENGTH_SHORT)
						.show();
			}
		} else if (requestCode == REQUEST_IMAGE_CAPTURE
				&& resultCode == RESULT_OK) {
			if (data != null && data.getData() != null) {
				Uri selectedImage = data.getData();
				String[] filePathColumn = { MediaStore.Images.Media.DATA };

				Cursor cursor = getContentResolver().query(selectedImage,
						filePathColumn, null, null, null);
				cursor.moveToFirst();

				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				picturePath = cursor.getString(columnIndex);
				cursor.close();

				setPic(picturePath);

				Log.e(TAG, "picturePath:" + picturePath);

			} else {

				// Camera apps that write to EXTRA_OUTPUT may return no intent, or one with no data.
				// The picture is then read from the file chosen in getUri.
				setPic(uriSavedImage.getPath());
			}

		} else if (requestCode == REQUEST_IMAGE_GET && resultCode == RESULT_OK) {

			// The sample screen returns a position in sample_drawables, and 0 is used if the extra
			// is missing. createBitmap makes a new bitmap from the drawable's pixels for the view.
			TypedArray drawables = getResources().obtainTypedArray(R.array.sample_drawables);
			Bitmap bitmap = ((BitmapDrawable) drawables.getDrawable(data.getIntExtra("selected_image_position", 0))).getBitmap();
			Bitmap sampleBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight());

			imgvwSelectedImage.setVisibility(View.VISIBLE);
			imgvwSelectedImage.setImageBitmap(sampleBitmap);
			
			if (data.getIntExtra("flag", -1) == 0) {
				btnDone.setVisibility(View.VISIBLE);
				btnCancel.setVisibility(View.VISIBLE);
			}

		}
		
		// A cancelled pick goes back to the picking buttons unless the final screen is showing.
		if (resultCode == RESULT_CANCELED){
			if (btnHome.getVisibility() != View.VISIBLE) {
				btnBack.setVisibility(View.VISIBLE);
				btnTakeaPicture.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Decodes the photo at a reduced size chosen from the view's size, rotates it by its EXIF
	 * orientation and shows it. Done and cancel appear unless the final screen is showing. A null
	 * or empty path only shows a toast.
	 */
	private void setPic(String mCurrentPhotoPath) {

		if (mCurrentPhotoPath != null && !mCurrentPhotoPath.isEmpty()) {
			imgvwSelectedImage.setVisibility(View.VISIBLE);

			// Get the dimensions of the View
			int targetW = imgvwSelectedImage.getWidth();
			int targetH = imgvwSelectedImage.getHeight();

			// Get the dimensions of the bitmap
			BitmapFactory.Options bmOptions = new BitmapFactory.Options();
			bmOptions.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);
			int photoW = bmOptions.outWidth;
			int photoH = bmOptions.outHeight;

			Log.e(TAG,
					"targetW:"
							+ imgvwSelectedImage.getMeasuredWidth()
							+ "targetH:" + imgvwSelectedImage.getTop());

			// Figure out which way needs to be reduced less
			int scaleFactor = 0;
			// Integer division gives the reduction. A 3000x2000 photo in a 750x500 view gives
			// min(4, 4) = 4, and 1000x800 gives min(1, 1) = 1. An unmeasured view or an unreadable
			// file leaves 0, which the decoder treats like 1.
			if (targetW != 0 && targetH != 0 && photoW != 0 && photoH != 0) {
				scaleFactor = Math.min(photoW / targetW, photoH / targetH);
			}

			// Set bitmap options to scale the image decode target
			bmOptions.inJustDecodeBounds = false;
			bmOptions.inSampleSize = scaleFactor;
			bmOptions.inPurgeable = true;

			// Rotate Image
			int orientation = 0;
			try {
				ExifInterface exif = new ExifInterface(mCurrentPhotoPath);
				orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
				Log.e(TAG, "orientation:" + orientation);
			} catch (IOException e1) {
				e1.printStackTrace();
			}

			int rotate = 0;
			// Only the three plain rotations are handled. Any other orientation value, a missing
			// tag (read as normal) or an unreadable file leaves the picture unrotated.
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_270:
				rotate = 270;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				rotate = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_90:
				rotate = 90;
				break;
			}

			Matrix matrix = new Matrix();
			matrix.setRotate(rotate);

			bitmap = BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);

			// The rotation is applied while copying, with filtering. At 0 degrees the copy has the
			// same pixels.
			Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0,
					bitmap.getWidth(), bitmap.getHeight(), matrix, true);

			imgvwSelectedImage.setImageBitmap(rotatedBitmap);

			// On the final screen only the photo under the cutout changes, so done and cancel stay
			// hidden.
			if (btnHome.getVisibility() != View.VISIBLE) {
				btnDone.setVisibility(View.VISIBLE);
				btnCancel.setVisibility(View.VISIBLE);
			}
		} else {
			Toast.makeText(this, "Unable to get picture...!", Toast.LENGTH_LONG)
					.show();
		}

	}

	/**
	 * Builds a new dialog on each call. Purchase closes the final menu and opens the purchase
	 * screen with the current face index. Cancel only closes this dialog.
	 */
	private void showPurchaseDialog() {
		final Dialog dialogpurchase = new Dialog(this);

		dialogpurchase.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialogpurchase.getWindow().setGravity(Gravity.CENTER);
		dialogpurchase.getWindow().setBackgroundDrawableResource(
				R.drawable.round_shape_dialog_background);
		dialogpurchase.setContentView(R.layout.dialog_purchase);

		Button btnPurchase = (Button) dialogpurchase
				.findViewById(R.id.dialog_purchase_btn_purchase);
		Button btnCancel = (Button) dialogpurchase
				.findViewById(R.id.dialog_purchase_btn_cancle);

		btnPurchase.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialogMenuFinalScreen.dismiss();
				purchaseScreen();
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialogpurchase.dismiss();
			}
		});

		dialogpurchase.show();
	}

	/**
	 * True only when there is an active network that reports itself connected.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	/**
	 * Returns the static list itself, so callers see names added by later onCreate calls.
	 */
	public static ArrayList<String> getPurchasedList() {
		return purchasedFacesIds;
	}

	/**
	 * Shows a Posting progress dialog, then runs postInfo from doInBackground.
	 */
	class WallPostTask extends AsyncTask<String, String, String> {
		private ProgressDialog progressDialog = new ProgressDialog(
				TrickAndTreatScreen.this);

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.setMessage("Posting...");
			progressDialog.show();
		}

		@Override
		protected String doInBackground(String... params) {

			postInfo();
			return null;
		}
	}

	/**
	 * Stops sound, closes the background descriptors and clears isAnimate, so the end listeners do
	 * not chain further drops while paused.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		mediaPlayer.stop();
		closeBackgroundSounds();

		isPlayingBackgroundSoundTreat = false;
		isPlayingBackgroundSoundTrick = false;
		isAnimate = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.e(TAG, "onResume");

		// The drops restart only on the home screen after both strip workers have finished. On the
		// first onResume they are still running, and prepareCombineScroll starts the drops
		// instead.
		if (isHomeScreen && taskTreat.getStatus().equals(AsyncTask.Status.FINISHED)
				&& taskTrick.getStatus().equals(AsyncTask.Status.FINISHED)) {
			isAnimate = true;
			isPlayingBackgroundSoundTreat = true;
			isPlayingBackgroundSoundTrick = true;
			startAnim();
		}
		
		// onPause closed the loop's descriptors, so the chosen side's loop is rebuilt with new
		// ones.
		if (isTrick) {
			playBackgroundSoundTrick();
		} else if (isTreat) {
			playBackgroundSoundTreat();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A drop may still start after this; playSound skips the null player.
		mediaPlayer.release();
		mediaPlayer = null;
	}

	/**
	 * Runs before onResume on a return to the activity, setting isAnimate again so the drops can
	 * chain.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		Log.e(TAG, "onRestart");
		isAnimate = true;
		isPlayingBackgroundSoundTreat = true;
		isPlayingBackgroundSoundTrick = true;
	}
}
