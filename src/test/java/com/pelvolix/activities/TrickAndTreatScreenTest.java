/*
 * Drives TrickAndTreatScreen, the launcher, through Phone. It covers the home screen where two
 * buttons drop in over strips of faces, each mode, getting a photo, the scan that builds the final
 * picture, and that picture's menu. The strips are built at run time, so helpers walk the view
 * tree. The container's last child holds both strips in TRICK, TREAT order. A row's id is its face
 * index, its lock's id is that plus 200, and the cut-out's id is 123. finalPicture chains launch,
 * mode, face, a sample photo and Done.
 */
package com.pelvolix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

import com.lowagie.text.pdf.PdfReader;
import com.pelvolix.Phone;
import com.pelvolix.R;

import imageGestures.gestures.SandboxView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import utilities.APICall;

@RunWith(RobolectricTestRunner.class)
public class TrickAndTreatScreenTest {

	/**
	 * Each mode's constant is also its strip's index in the combined strip.
	 */
	private static final int TRICK = 0, TREAT = 1;
	private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
	private ActivityController<? extends Activity> controller;
	private Activity activity;
	private SharedPreferences preferences;

	@Before
	public void setUp() throws Exception {
		Phone.prepare();
		// Static and kept between tests, so it is emptied to start with nothing bought.
		TrickAndTreatScreen.getPurchasedList().clear();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		preferences = PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication());
	}

	private void launch() throws Exception {
		controller = Phone.launch();
		activity = controller.get();
	}

	private View view(int id) {
		return activity.findViewById(id);
	}

	private void click(int id) {
		view(id).performClick();
	}

	private void clickInDialog(int id) {
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
	}

	private HorizontalScrollView stripScroll(int which) {
		ViewGroup container = (ViewGroup) view(R.id.trick_and_treat_screen_container_layout);
		// The container's last child is the combined scroll view; its child holds the trick strip
		// at index 0 and the treat strip at 1.
		ViewGroup both = (ViewGroup) ((ViewGroup) container.getChildAt(container.getChildCount() - 1)).getChildAt(0);
		return (HorizontalScrollView) both.getChildAt(which);
	}

	private ViewGroup strip(int which) {
		return (ViewGroup) stripScroll(which).getChildAt(0);
	}

	private ViewGroup row(int which, int face) {
		// Rows carry their face index as id, so face 5 is found by id 5 wherever it sits in the
		// strip.
		return (ViewGroup) strip(which).findViewById(face);
	}

	private int lock(int which, int face) {
		// Each row holds a lock with id face + 200; VISIBLE means the face is locked.
		return row(which, face).findViewById(face + 200).getVisibility();
	}

	private ViewGroup picture() {
		return (ViewGroup) view(R.id.trick_and_treat_screen_rlayout_imgvw);
	}

	private DataSource playing() {
		ShadowMediaPlayer player = players.get(players.size() - 1);
		// Only a STARTED newest player counts, so a paused, stopped or not yet started one reads
		// as null.
		return player.getState() == ShadowMediaPlayer.State.STARTED ? player.getDataSource() : null;
	}

	private static DataSource sound(String name) {
		return DataSource.toDataSource(name);
	}

	private Intent startedForResult() {
		// Each call removes the intent it returns, so the next call sees the next started
		// activity.
		return shadowOf(activity).getNextStartedActivity();
	}

	private void sample(int position, int flag) {
		// Answers the given started intent the way the sample screen does: RESULT_OK with the
		// chosen position and the flag.
		shadowOf(activity).receiveResult(startedForResult(), Activity.RESULT_OK,
				new Intent().putExtra("selected_image_position", position).putExtra("flag", flag));
	}

	private void samplePhoto(int position) {
		click(R.id.trick_and_treat_screen_btn_take_a_picture);
		// This button starts the sample screen, whose result sample then delivers; flag 0 marks a
		// first photo, while the final picture's new-photo path sends 1.
		clickInDialog(R.id.dialog_take_a_picture_btn_dont_have_a_picture);
		sample(position, 0);
	}

	private void finalPicture(int mode, int face) throws Exception {
		launch();
		click(mode == TRICK ? R.id.trick_and_treat_screen_btn_trick : R.id.trick_and_treat_screen_btn_treat);
		row(mode, face).performClick();
		samplePhoto(1);
		click(R.id.trick_and_treat_screen_btn_done);
		// 1200 ms covers the scan bar's sweep, which shows at 100 ms and is gone by 1200 ms, so
		// the final picture is in place on return.
		Phone.run(activity, 1200);
	}

	private void finalMenu(int button) {
		click(R.id.trick_and_treat_screen_btn_save);
		clickInDialog(button);
	}

	private int bundleScreenFace() {
		// Consumes the next started intent, checks that it targets BundleBuysScreen and returns
		// the face it carries, or -1 if it carries none.
		Intent bundles = shadowOf(activity).getNextStartedActivity();
		assertEquals(BundleBuysScreen.class.getName(), bundles.getComponent().getClassName());
		return bundles.getIntExtra("imageIndex", -1);
	}

	private boolean purchaseDialogShowing() {
		// The latest dialog counts as the purchase dialog only while it shows and contains the
		// purchase button.
		return ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.dialog_purchase_btn_purchase) != null;
	}

	@Test
	public void launchShowsStripsDropsGuideAndAsksTheServerForTheDevicesFaces() throws Exception {
		// Saves treat_solid9 on the server for the device id home-device, which becomes the
		// phone's id just below.
		APICall.doPost(System.getProperty("pelvolix.faces.server") + "/PelvoLix/api/service/device/save-faces",
				new JSONObject().put("deviceId", "home-device")
						.put("faces", new JSONArray().put(new JSONObject().put("faceId", "treat_solid9"))));
		Settings.Secure.putString(org.robolectric.RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, "home-device");
		AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		// The ringer is set to 2 so the test can see it left untouched.
		audio.setStreamVolume(AudioManager.STREAM_RING, 2, 0);
		launch();
		// The sounds play on the media stream, which is raised to its loudest; the ringer stays.
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_RING));

		for (int which : new int[] { TRICK, TREAT }) {
			// Each strip has 50 rows starting with face 0, which is free and unlocked, while face
			// 1 is locked.
			assertEquals(50, strip(which).getChildCount());
			assertEquals(0, strip(which).getChildAt(0).getId());
			assertEquals(View.INVISIBLE, lock(which, 0));
			assertEquals(View.VISIBLE, lock(which, 1));
		}
		assertEquals(View.VISIBLE, view(R.id.trick_and_treat_screen_btn_trick).getVisibility());
		// By the end of launch only the trick button has dropped, and its recording plays. 3700 ms
		// later the treat button is down with its own recording, and the guide appears within 2000
		// ms more.
		assertEquals(sound("TRICKrecording.mp3"), playing());
		Phone.run(activity, 3700);
		assertEquals(View.VISIBLE, view(R.id.trick_and_treat_screen_btn_treat).getVisibility());
		assertEquals(sound("TREATrecording.mp3"), playing());
		assertEquals(View.INVISIBLE, view(R.id.trick_and_treat_screen_relative_lauout_guide).getVisibility());
		Phone.run(activity, 2000);
		assertEquals(View.VISIBLE, view(R.id.trick_and_treat_screen_relative_lauout_guide).getVisibility());
		// The server's answer arrives on another thread and is stored in purchased_faces, so the
		// test waits for it.
		Phone.runUntil(activity, () -> "treat_solid9,".equals(preferences.getString("purchased_faces", null)));
	}

	@Test
	public void trickAndTreatModesShowTheirStripScanColourAndSounds() throws Exception {
		launch();
		click(R.id.trick_and_treat_screen_btn_trick);
		assertMode(TRICK, R.color.red, "spooky_chains.mp3");
		// Trick mode hides the treat button and shows back and take-a-picture.
		assertEquals(View.GONE, view(R.id.trick_and_treat_screen_btn_treat).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.trick_and_treat_screen_btn_back).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.trick_and_treat_screen_btn_take_a_picture).getVisibility());
		// The drop is stopped: the treat button never drops in again.
		Phone.run(activity, 4000);
		assertEquals(View.GONE, view(R.id.trick_and_treat_screen_btn_treat).getVisibility());

		// Back returns to the home screen, where the treat button can be pressed.
		click(R.id.trick_and_treat_screen_btn_back);
		click(R.id.trick_and_treat_screen_btn_treat);
		assertMode(TREAT, R.color.green, "1_Tinkle.mp3");
	}

	/** Only the mode's strip shows, with its first row selected, the scan bar in its colour and its sound playing. */
	private void assertMode(int which, int colour, String sound) {
		assertEquals(View.VISIBLE, stripScroll(which).getVisibility());
		assertEquals(View.GONE, stripScroll(1 - which).getVisibility());
		// The scan bar's background is a ColorDrawable holding the mode's colour resource.
		assertEquals(activity.getResources().getColor(colour),
				((ColorDrawable) view(R.id.trick_and_treat_screen_tv_scan_bar).getBackground()).getColor());
		assertTrue(row(which, 0).isActivated());
		assertEquals(sound(sound), playing());
	}

	@Test
	public void pickingARowHighlightsItAndReplacesTheCutOutInPlace() throws Exception {
		finalPicture(TRICK, 0);
		View cutOut = picture().findViewById(123);
		// Picking another row on the final picture activates only that row and swaps the cut-out:
		// one SandboxView remains, but the view under id 123 is a new object.
		row(TRICK, 5).performClick();
		assertTrue(row(TRICK, 5).isActivated());
		assertFalse(row(TRICK, 0).isActivated());
		int cutOuts = 0;
		for (int i = 0; i < picture().getChildCount(); i++) {
			cutOuts += picture().getChildAt(i) instanceof SandboxView ? 1 : 0;
		}
		assertEquals(1, cutOuts);
		assertNotSame(cutOut, picture().findViewById(123));
		// Face 5 is not bought, and that was recorded with it.
		finalMenu(R.id.dialog_menu_final_screen_btn_save_image);
		assertTrue(purchaseDialogShowing());
	}

	@Test
	public void aPhotoComesFromTheLibraryTheCameraOrTheSamples() throws Exception {
		launch();
		click(R.id.trick_and_treat_screen_btn_trick);
		ImageView selected = (ImageView) view(R.id.trick_and_treat_screen_imgvw_selected_image);
		// The phone's media store: the gallery's one picture, and the file it scans for the camera.
		final String[] scanned = new String[1];
		// A 40x30 PNG in the cache folder is the one picture the gallery provider returns.
		final File photo = new File(activity.getCacheDir(), "gallery.png");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		ContentProvider gallery = new ContentProvider() {
			@Override
			public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
				// Any query gets one row holding the gallery file's path, under whatever
				// projection the caller asked for.
				MatrixCursor cursor = new MatrixCursor(projection);
				cursor.addRow(new Object[] { photo.getPath() });
				return cursor;
			}

			@Override
			public Bundle call(String method, String arg, Bundle extras) {
				// The argument of any call is kept in scanned, and the answer carries a content
				// URI under EXTRA_STREAM.
				scanned[0] = arg;
				Bundle out = new Bundle();
				out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/8"));
				return out;
			}

			@Override
			public boolean onCreate() {
				return true;
			}

			@Override
			public String getType(Uri uri) {
				return null;
			}

			@Override
			public Uri insert(Uri uri, ContentValues values) {
				return null;
			}

			@Override
			public int delete(Uri uri, String selection, String[] args) {
				return 0;
			}

			@Override
			public int update(Uri uri, ContentValues values, String selection, String[] args) {
				return 0;
			}
		};
		ProviderInfo info = new ProviderInfo();
		info.authority = "media";
		// attachInfo gives the provider its context and the media authority; registering it routes
		// media URIs from the content resolver to this object.
		gallery.attachInfo(activity, info);
		ShadowContentResolver.registerProviderInternal("media", gallery);

		click(R.id.trick_and_treat_screen_btn_take_a_picture);
		clickInDialog(R.id.dialog_take_a_picture_btn_take_a_new_picture);
		Intent capture = startedForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// The path handed to the provider's call is where the camera is expected to write.
		String path = scanned[0];
		try (FileOutputStream out = new FileOutputStream(path)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		ExifInterface exif = new ExifInterface(path);
		// An EXIF orientation of 90 degrees on a 40x30 photo must come back turned, 30 wide and 40
		// high.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
		Bitmap turned = ((BitmapDrawable) selected.getDrawable()).getBitmap();
		assertEquals(30, turned.getWidth());
		assertEquals(40, turned.getHeight());
		// A camera may answer with an intent that has no data: the photo is read from its file.
		click(R.id.trick_and_treat_screen_btn_cancle);
		click(R.id.trick_and_treat_screen_btn_take_a_picture);
		clickInDialog(R.id.dialog_take_a_picture_btn_take_a_new_picture);
		capture = startedForResult();
		try (FileOutputStream out = new FileOutputStream(scanned[0])) {
			Bitmap.createBitmap(20, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, new Intent());
		// The second file is 20 wide, so its width shows that the file was read afresh rather than
		// the earlier photo kept.
		assertEquals(20, ((BitmapDrawable) selected.getDrawable()).getBitmap().getWidth());

		click(R.id.trick_and_treat_screen_btn_cancle);
		click(R.id.trick_and_treat_screen_btn_take_a_picture);
		clickInDialog(R.id.dialog_take_a_picture_btn_photo_library);
		Intent pick = startedForResult();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The provider answers any query with the gallery file, so the 7 in the URI does not
		// matter and the photo is 40 wide.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		assertEquals(40, ((BitmapDrawable) selected.getDrawable()).getBitmap().getWidth());
		assertEquals(View.VISIBLE, view(R.id.trick_and_treat_screen_btn_done).getVisibility());

		click(R.id.trick_and_treat_screen_btn_cancle);
		samplePhoto(2);
		Bitmap sample = ((BitmapDrawable) activity.getResources().obtainTypedArray(R.array.sample_drawables).getDrawable(2)).getBitmap();
		// sameAs compares size, config and every pixel, so the shown photo must be exactly sample
		// 2.
		assertTrue(sample.sameAs(((BitmapDrawable) selected.getDrawable()).getBitmap()));
		assertEquals(View.VISIBLE, view(R.id.trick_and_treat_screen_btn_done).getVisibility());
	}

	@Test
	public void cancellingADialogOrAPickerAndANewPhotoOnTheFinalPicture() throws Exception {
		launch();
		click(R.id.trick_and_treat_screen_btn_trick);
		click(R.id.trick_and_treat_screen_btn_take_a_picture);
		// The dialog's cancel button closes it and starts nothing.
		clickInDialog(R.id.dialog_take_a_picture_btn_cancle);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		click(R.id.trick_and_treat_screen_btn_take_a_picture);
		clickInDialog(R.id.dialog_take_a_picture_btn_photo_library);
		// While a picker is open the back button is hidden; a cancelled result brings back and
		// take-a-picture again.
		assertEquals(View.INVISIBLE, view(R.id.trick_and_treat_screen_btn_back).getVisibility());
		shadowOf(activity).receiveResult(startedForResult(), Activity.RESULT_CANCELED, null);
		assertEquals(View.VISIBLE, view(R.id.trick_and_treat_screen_btn_back).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.trick_and_treat_screen_btn_take_a_picture).getVisibility());

		// The launch inside finalPicture replaces activity and controller, so the first activity
		// is finished beforehand.
		activity.finish();
		finalPicture(TRICK, 0);
		click(R.id.trick_and_treat_screen_btn_tk_pic);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		clickInDialog(R.id.dialog_take_a_picture_btn_dont_have_a_picture);
		// From the final picture the sample screen is started with flag 1; peek leaves the intent
		// for sample to consume.
		assertEquals(1, shadowOf(activity).peekNextStartedActivity().getIntExtra("flag", -1));
		sample(3, 1);
		Bitmap sample = ((BitmapDrawable) activity.getResources().obtainTypedArray(R.array.sample_drawables).getDrawable(3)).getBitmap();
		ImageView selected = (ImageView) view(R.id.trick_and_treat_screen_imgvw_selected_image);
		assertTrue(sample.sameAs(((BitmapDrawable) selected.getDrawable()).getBitmap()));
		// With flag 1 the new photo replaces the one in the final picture: Done stays hidden, home
		// stays shown and the cut-out remains.
		assertEquals(View.INVISIBLE, view(R.id.trick_and_treat_screen_btn_done).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.trick_and_treat_screen_btn_home).getVisibility());
		assertTrue(picture().findViewById(123) instanceof SandboxView);
	}

	@Test
	public void doneSweepsTheScanBarThenShowsTheFinalPictureAndCancelDropsThePhoto() throws Exception {
		launch();
		click(R.id.trick_and_treat_screen_btn_trick);
		samplePhoto(0);
		// Cancel drops the chosen photo, hides Done and brings back take-a-picture.
		click(R.id.trick_and_treat_screen_btn_cancle);
		assertNull(((ImageView) view(R.id.trick_and_treat_screen_imgvw_selected_image)).getDrawable());
		assertEquals(View.VISIBLE, view(R.id.trick_and_treat_screen_btn_take_a_picture).getVisibility());
		assertEquals(View.GONE, view(R.id.trick_and_treat_screen_btn_done).getVisibility());

		samplePhoto(0);
		click(R.id.trick_and_treat_screen_btn_done);
		// 100 ms after Done the scan bar shows and Done is disabled; by 1200 ms the bar is gone,
		// and the final picture is shown with its cut-out and four controls.
		Phone.run(activity, 100);
		assertEquals(View.VISIBLE, view(R.id.trick_and_treat_screen_tv_scan_bar).getVisibility());
		assertFalse(view(R.id.trick_and_treat_screen_btn_done).isEnabled());
		Phone.run(activity, 1100);
		assertEquals(View.GONE, view(R.id.trick_and_treat_screen_tv_scan_bar).getVisibility());
		assertTrue(picture().findViewById(123) instanceof SandboxView);
		for (int id : new int[] { R.id.trick_and_treat_screen_btn_home, R.id.trick_and_treat_screen_btn_save,
				R.id.trick_and_treat_screen_btn_tk_pic, R.id.trick_and_treat_screen_imgvw_favourite }) {
			assertEquals(View.VISIBLE, view(id).getVisibility());
		}
		assertEquals(View.INVISIBLE, view(R.id.trick_and_treat_screen_btn_done).getVisibility());
	}

	/** The cut-out's bounds in the captured picture: left, top, right, bottom. */
	private int[] cutOutBounds() {
		Bitmap cutOut = ((BitmapDrawable) activity.getResources().obtainTypedArray(R.array.trick_drawables_cut_out)
				.getDrawable(0)).getBitmap();
		// The colour at the centre of face 0's cut-out image marks the cut-out; only pixels of
		// exactly that colour count.
		int colour = cutOut.getPixel(cutOut.getWidth() / 2, cutOut.getHeight() / 2);
		Bitmap captured = Bitmap.createBitmap(picture().getWidth(), picture().getHeight(), Bitmap.Config.ARGB_8888);
		picture().draw(new Canvas(captured));
		// Any match beats the start values; if no pixel matches, the bounds stay at MAX_VALUE and
		// -1. Matching pixels from x 100 to 200 give left 100 and right 200, a centre of 150.
		int[] bounds = { Integer.MAX_VALUE, Integer.MAX_VALUE, -1, -1 };
		for (int y = 0; y < captured.getHeight(); y++) {
			for (int x = 0; x < captured.getWidth(); x++) {
				if (captured.getPixel(x, y) == colour) {
					bounds[0] = Math.min(bounds[0], x);
					bounds[1] = Math.min(bounds[1], y);
					bounds[2] = Math.max(bounds[2], x);
					bounds[3] = Math.max(bounds[3], y);
				}
			}
		}
		return bounds;
	}

	private static void touch(View view, int action, float... xy) {
		// xy holds x, y pairs, so six floats make three pointers; pointer ids follow their index
		// from 0.
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Every event has down and event time 0. After the coordinates come meta state, button
		// state, x and y precision of 1, then device id, edge flags, source and flags, all 0.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	private static void assertCentre(float x, float y, int[] bounds) {
		// Each centre coordinate may be off by up to 3 pixels.
		assertEquals(x, (bounds[0] + bounds[2]) / 2f, 3);
		assertEquals(y, (bounds[1] + bounds[3]) / 2f, 3);
	}

	@Test
	public void theCutOutMovesScalesAndTurnsByTouch() throws Exception {
		finalPicture(TRICK, 0);
		View cutOut = picture().findViewById(123);
		int[] start = cutOutBounds();
		// The start centre and width are measured from the captured picture, so later steps
		// compare against measured sizes rather than assumed ones.
		float x = (start[0] + start[2]) / 2f, y = (start[1] + start[3]) / 2f, size = start[2] - start[0];
		// A new cut-out starts centred in the picture.
		assertCentre(picture().getWidth() / 2f, picture().getHeight() / 2f, start);

		touch(cutOut, MotionEvent.ACTION_DOWN, x, y);
		// One finger moving by (30, 20) moves the cut-out's centre by the same amount.
		touch(cutOut, MotionEvent.ACTION_MOVE, x + 30, y + 20);
		touch(cutOut, MotionEvent.ACTION_UP, x + 30, y + 20);
		x += 30;
		y += 20;
		assertCentre(x, y, cutOutBounds());

		// Two fingers 40 apart spread to 60 apart about the centre: half as large again.
		touch(cutOut, MotionEvent.ACTION_DOWN, x - 20, y);
		// Pointer index 1 is shifted into the action, the way a second finger going down is
		// reported; the centroid stays at (x, y) throughout, so only the scale changes.
		touch(cutOut, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 20, y, x + 20, y);
		touch(cutOut, MotionEvent.ACTION_MOVE, x - 30, y, x + 30, y);
		// Its pointer index is 1, so SandboxView leaves that finger out and takes the remaining
		// one as the new baseline without moving the picture.
		touch(cutOut, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 30, y, x + 30, y);
		touch(cutOut, MotionEvent.ACTION_UP, x - 30, y);
		int[] scaled = cutOutBounds();
		// The width must be 1.5 times the start, within 4 pixels.
		assertEquals(size * 1.5f, scaled[2] - scaled[0], 4);
		assertCentre(x, y, scaled);

		// A quarter turn about a point 60 to the right of the centre takes the centre 60 above it.
		touch(cutOut, MotionEvent.ACTION_DOWN, x + 40, y);
		touch(cutOut, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x + 40, y, x + 80, y);
		// The fingers keep their midpoint at x + 60 and their 40 pixel distance but turn from
		// level to upright, 90 degrees about that midpoint with no scaling. No up is sent, because
		// the picture is measured straight after.
		touch(cutOut, MotionEvent.ACTION_MOVE, x + 60, y - 20, x + 60, y + 20);
		assertCentre(x + 60, y - 60, cutOutBounds());
	}

	@Test
	public void theHeartAddsAndRemovesTheFavourite() throws Exception {
		finalPicture(TRICK, 0);
		ImageView heart = (ImageView) view(R.id.trick_and_treat_screen_imgvw_favourite);
		assertNull(heart.getDrawable());
		heart.performClick();
		assertNotNull(heart.getDrawable());
		// Favourites are stored per mode as face indices with a trailing comma, so face 0 gives
		// "0,", and its row gains a third child view.
		assertEquals("0,", preferences.getString("favourite_face_index_trick", null));
		assertEquals(3, row(TRICK, 0).getChildCount());
		heart.performClick();
		assertNull(heart.getDrawable());
		// Removing the last favourite leaves an empty string rather than removing the key, and the
		// row is back to two children.
		assertEquals("", preferences.getString("favourite_face_index_trick", null));
		assertEquals(2, row(TRICK, 0).getChildCount());
	}

	@Test
	public void saveWritesThePictureAsAPngAndScansIt() throws Exception {
		finalPicture(TRICK, 0);
		finalMenu(R.id.dialog_menu_final_screen_btn_save_image);
		// ShadowMediaScannerConnection records each path handed to
		// MediaScannerConnection.scanFile, so one save gives one path.
		List<String> paths = new ArrayList<String>(ShadowMediaScannerConnection.getSavedPaths());
		assertEquals(1, paths.size());
		File saved = new File(paths.get(0));
		assertEquals("pelvoLix", saved.getParentFile().getName());
		// The file sits in a folder named pelvoLix, its name is PelvoLix- plus digits, and it
		// decodes to a picture as wide as the final picture's view.
		assertTrue(saved.getName().matches("PelvoLix-\\d+\\.png"));
		assertEquals(picture().getWidth(), BitmapFactory.decodeFile(saved.getPath()).getWidth());
		assertEquals("Saved Successfully...", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void emailAttachesAPdfOfThePictureAndTheStencil() throws Exception {
		finalPicture(TRICK, 0);
		finalMenu(R.id.dialog_menu_final_screen_btn_email_image);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The email intent sits inside the chooser under EXTRA_INTENT; its attachment is a file
		// URI to a PDF of two pages.
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		Uri pdf = email.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("file", pdf.getScheme());
		assertEquals(2, new PdfReader(pdf.getPath()).getNumberOfPages());
	}

	@Test
	public void shareSignsInAndPostsThePictureToTheFeed() throws Exception {
		finalPicture(TRICK, 0);
		finalMenu(R.id.dialog_menu_final_screen_btn_share_on_faceook);
		// The post is logged under the tag Facebook from another thread, so the test waits for the
		// first entry.
		Phone.runUntil(activity, () -> !ShadowLog.getLogsForTag("Facebook").isEmpty());
		String post = ShadowLog.getLogsForTag("Facebook").get(0).msg;
		// (?s) lets . match line breaks; the photo must be at least 1 byte.
		assertTrue(post, post.matches("(?s)POST me/feed .*photo=[1-9]\\d* bytes.*"));
		assertTrue(post, post.contains("message=New Pumpkin Message"));
		assertEquals(View.VISIBLE, view(R.id.trick_and_treat_screen_imgvw_favourite).getVisibility());
	}

	@Test
	public void saveEmailOrShareOfAFaceNotBoughtOpensThePurchaseDialog() throws Exception {
		finalPicture(TRICK, 5);
		for (int button : new int[] { R.id.dialog_menu_final_screen_btn_save_image,
				R.id.dialog_menu_final_screen_btn_email_image, R.id.dialog_menu_final_screen_btn_share_on_faceook }) {
			// Face 5 is not bought, so save, email and share each open the purchase dialog;
			// cancelling it leaves nothing scanned and no activity started.
			finalMenu(button);
			assertTrue(purchaseDialogShowing());
			clickInDialog(R.id.dialog_purchase_btn_cancle);
		}
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().isEmpty());
		assertNull(shadowOf(activity).getNextStartedActivity());
		finalMenu(R.id.dialog_menu_final_screen_btn_save_image);
		// Purchase opens the bundle screen with face 5 chosen.
		clickInDialog(R.id.dialog_purchase_btn_purchase);
		assertEquals(5, bundleScreenFace());
	}

	@Test
	public void buyMoreOpensTheBundleScreenWithTheTreatFaceChosen() throws Exception {
		finalPicture(TREAT, 5);
		finalMenu(R.id.dialog_menu_final_screen_btn_buy_more_and_save_more);
		// Treat face 5 is passed as 55, which is 50 more than trick face 5 gives above, 50 being
		// each strip's row count.
		assertEquals(55, bundleScreenFace());
	}

	@Test
	public void homeGoesBackToTheHomeScreenAndBackThereLeavesTheApp() throws Exception {
		finalPicture(TRICK, 0);
		// Home brings back both buttons and the treat strip, and hides save and the cut-out.
		click(R.id.trick_and_treat_screen_btn_home);
		for (int id : new int[] { R.id.trick_and_treat_screen_btn_trick, R.id.trick_and_treat_screen_btn_treat }) {
			assertEquals(View.VISIBLE, view(id).getVisibility());
		}
		assertEquals(View.VISIBLE, stripScroll(TREAT).getVisibility());
		assertEquals(View.INVISIBLE, view(R.id.trick_and_treat_screen_btn_save).getVisibility());
		assertEquals(View.INVISIBLE, picture().findViewById(123).getVisibility());
		// Within 700 ms the trick button drops again with its recording; back on the home screen
		// then finishes the activity.
		Phone.run(activity, 700);
		assertEquals(sound("TRICKrecording.mp3"), playing());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backStepsOneStageAtATime() throws Exception {
		launch();
		click(R.id.trick_and_treat_screen_btn_trick);
		samplePhoto(0);
		// The first back removes the chosen photo but stays in trick mode; the second returns to
		// the home screen, and neither finishes the activity.
		activity.onBackPressed();
		assertNull(((ImageView) view(R.id.trick_and_treat_screen_imgvw_selected_image)).getDrawable());
		assertEquals(View.VISIBLE, view(R.id.trick_and_treat_screen_btn_take_a_picture).getVisibility());
		assertEquals(View.GONE, view(R.id.trick_and_treat_screen_btn_trick).getVisibility());
		activity.onBackPressed();
		assertEquals(View.VISIBLE, view(R.id.trick_and_treat_screen_btn_trick).getVisibility());
		assertEquals(View.VISIBLE, stripScroll(TREAT).getVisibility());
		assertEquals(View.GONE, view(R.id.trick_and_treat_screen_btn_take_a_picture).getVisibility());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void leavingStopsSoundsAndDropAndComingBackRestartsThem() throws Exception {
		launch();
		// Pausing stops the sound, and 8000 ms of frames while paused start nothing, so the drop
		// is stopped too; resuming starts it again, with the trick recording playing within 700
		// ms.
		controller.pause();
		assertNull(playing());
		Phone.run(activity, 8000);
		assertNull(playing());
		controller.resume();
		Phone.run(activity, 700);
		assertEquals(sound("TRICKrecording.mp3"), playing());

		click(R.id.trick_and_treat_screen_btn_trick);
		// In trick mode, resuming restarts the mode's sound at once, without running frames.
		controller.pause();
		assertNull(playing());
		controller.resume();
		assertEquals(sound("spooky_chains.mp3"), playing());
	}

	@Test
	public void favouriteAndBoughtFacesComeFirstInTheirStrip() throws Exception {
		// Trick favourites are 3 and 7 and the treat favourite is 2. The bought faces have a space
		// after the comma: trick_solid10 is trick face 9 and treat_solid1 is treat face 0.
		preferences.edit().putString("favourite_face_index_trick", "3,7,").putString("favourite_face_index_treat", "2,")
				.putString("purchased_faces", "trick_solid10, treat_solid1").commit();
		// The treat strip's worker may finish first: here the trick strip's starts a second late.
		final int[] tasks = { 0 };
		final ScheduledExecutorService pool = Executors.newScheduledThreadPool(2);
		// The first task submitted waits one second, and every later one runs at once, on a pool
		// of two threads.
		ShadowPausedAsyncTask.overrideExecutor(task -> pool.schedule(task, tasks[0]++ == 0 ? 1 : 0, TimeUnit.SECONDS));
		launch();
		List<Integer> front = new ArrayList<Integer>();
		for (int i = 0; i < 3; i++) {
			front.add(strip(TRICK).getChildAt(i).getId());
		}
		// The first three trick rows are 3, 7 and 9 in any order; face 9 is unlocked while face 0
		// shows its lock.
		assertTrue(front.toString(), front.containsAll(java.util.Arrays.asList(3, 7, 9)));
		assertEquals(View.INVISIBLE, lock(TRICK, 9));
		assertEquals(View.VISIBLE, lock(TRICK, 0));
		// A favourite row has three children, and a row that is bought but not a favourite has
		// two.
		assertEquals(3, row(TRICK, 7).getChildCount());
		assertEquals(2, row(TRICK, 9).getChildCount());
		// The treat strip starts with faces 0 and 2 in either order, and its face 0 is unlocked.
		assertTrue(java.util.Arrays.asList(strip(TREAT).getChildAt(0).getId(), strip(TREAT).getChildAt(1).getId())
				.containsAll(java.util.Arrays.asList(0, 2)));
		assertEquals(View.INVISIBLE, lock(TREAT, 0));
	}

	@Test
	public void withNoNetworkTheServerIsNotAskedAndWithNoDeviceIdItGivesNoAnswer() throws Exception {
		android.net.ConnectivityManager connectivity = (android.net.ConnectivityManager) org.robolectric.RuntimeEnvironment
				.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		// With no active network the screen does not ask the server, so no toast appears within
		// 1000 ms.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		launch();
		Phone.run(activity, 1000);
		assertNull(ShadowToast.getTextOfLatestToast());
		activity.finish();

		preferences.edit().clear().commit();
		// Calling prepare again brings back the network and ANDROID_ID; the preferences were
		// emptied just before, and the id is cleared next.
		Phone.prepare();
		Settings.Secure.putString(org.robolectric.RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, null);
		launch();
		// With no device id, the server's answer ends in the failure toast, and purchased_faces is
		// still written with these two faces.
		Phone.runUntil(activity, () -> "Purchase Store Failed...".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("treat_solid1, trick_solid1", preferences.getString("purchased_faces", null));
	}
}
