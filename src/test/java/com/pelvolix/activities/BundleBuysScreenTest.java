/*
 * Drives BundleBuysScreen, the grid of 100 faces where a user gathers faces into a priced bundle
 * and buys it. Each test opens the screen with an imageIndex extra, the face chosen on entry, and
 * acts either through selectOperation or through touch events built by tap. Results are read from
 * the bottom text, each grid cell's mark views, toasts, preferences and the purchase_details rows
 * with is_selected = 1. A purchase is completed by handing the activity the result for request
 * code 1001; the saving then finishes on another thread and is awaited with Phone.runUntil.
 */
package com.pelvolix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.pelvolix.Phone;
import com.pelvolix.R;

import database.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class BundleBuysScreenTest {

	/**
	 * Shadows of every MediaPlayer created, in creation order, so players.get(0) is the first one
	 * the screen made.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
	private SharedPreferences preferences;
	private BundleBuysScreen activity;
	private GridView grid;

	@Before
	public void setUp() throws Exception {
		Phone.prepare();
		// The list is static and outlives a test, so a face added in one test would otherwise
		// count as bought in the next.
		TrickAndTreatScreen.getPurchasedList().clear();
		// Registered before any screen is opened, so the screen's first player is captured.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private void open(int imageIndex) {
		activity = Robolectric.buildActivity(BundleBuysScreen.class, new Intent().putExtra("imageIndex", imageIndex)).setup().get();
		grid = (GridView) activity.findViewById(R.id.dont_have_picture_screen_grid_view);
		// 100 ms of frames lets the grid lay out its cells, which getChildAt needs.
		Phone.run(activity, 100);
	}

	private String bottom() {
		return ((TextView) activity.findViewById(R.id.dont_have_picture_screen_tv_bottom)).getText().toString();
	}

	private int mark(int face, int id) {
		Phone.run(activity, 40);
		// Grid children are only the cells on screen, so the position is made relative to the
		// first visible one; the 40 ms run first lets the last change redraw.
		return grid.getChildAt(face - grid.getFirstVisiblePosition()).findViewById(id).getVisibility();
	}

	private void touch(View view, int action, long downTime, long time) {
		// One pointer at (10, 10) inside the view, with no meta state.
		view.dispatchTouchEvent(MotionEvent.obtain(downTime, time, action, 10, 10, 0));
	}

	/**
	 * Down and up are 50 ms apart; with twice, a second tap starts 150 ms after the first. The 400
	 * ms that follow let work posted by the taps run, including any that waits to tell one tap
	 * from two.
	 */
	private void tap(View view, boolean twice) {
		long now = SystemClock.uptimeMillis();
		touch(view, MotionEvent.ACTION_DOWN, now, now);
		touch(view, MotionEvent.ACTION_UP, now, now + 50);
		if (twice) {
			touch(view, MotionEvent.ACTION_DOWN, now + 150, now + 150);
			touch(view, MotionEvent.ACTION_UP, now + 150, now + 200);
		}
		Phone.run(activity, 400);
	}

	private void tap(int face) {
		tap(grid.getChildAt(face - grid.getFirstVisiblePosition()), false);
	}

	private void buy() {
		activity.findViewById(R.id.dont_have_picture_screen_btn_buy).performClick();
	}

	private int chosenInDatabase() {
		// Counts the rows of purchase_details with is_selected = 1, through the app's own
		// DatabaseHelper.
		return (int) android.database.DatabaseUtils.queryNumEntries(new DatabaseHelper(activity).getReadableDatabase(),
				"purchase_details", "is_selected = 1");
	}

	@Test
	public void choosingFacesShowsTheBundleTheMarksAndRefusesTheFreeFace() {
		// Favourites are stored as face indices, each followed by a comma, so "4," gives face 4
		// the favourite mark.
		preferences.edit().putString("favourite_face_index_trick", "4,").commit();
		open(5);
		assertEquals(DataSource.toDataSource("1_Tinkle.mp3"), players.get(0).getDataSource());
		assertEquals(100, grid.getAdapter().getCount());
		// Opening at face 5 starts with one face chosen, in the smallest bundle of three faces for
		// $0.99.
		assertEquals("1/3 selected for $0.99", bottom());
		assertEquals(View.VISIBLE, mark(5, R.id.view_for_gridview_imgvw_check_mark));
		assertEquals(View.VISIBLE, mark(4, R.id.view_for_gridview_imgvw_check_fav));
		assertEquals(View.INVISIBLE, mark(7, R.id.view_for_gridview_imgvw_check_mark));
		tap(7);
		assertEquals("2/3 selected for $0.99", bottom());
		assertEquals(View.VISIBLE, mark(7, R.id.view_for_gridview_imgvw_check_mark));
		// A second tap on a chosen face unchooses it.
		tap(7);
		assertEquals("1/3 selected for $0.99", bottom());
		// Face 0 is free, so tapping it only shows a toast and the count stays at 1.
		tap(0);
		assertEquals("Item FREE on download..!", ShadowToast.getTextOfLatestToast());
		assertEquals("1/3 selected for $0.99", bottom());
		// Leaving without buying leaves no face marked selected in the database.
		activity.onBackPressed();
		assertEquals(0, chosenInDatabase());
	}

	@Test
	public void theFaceViewerChoosesTheFaceShownAndCloses() {
		open(0);
		// Direct child 8 is position 8 while the grid shows from position 0; a double tap opens
		// the viewer at that face.
		tap(grid.getChildAt(8), true);
		Dialog viewer = ShadowDialog.getLatestDialog();
		assertTrue(viewer.isShowing());
		ViewPager pager = (ViewPager) viewer.findViewById(R.id.view_pager_pager_view);
		assertEquals(8, pager.getCurrentItem());
		// A single tap in the viewer chooses the face shown and keeps the viewer on it; a double
		// tap, later, closes the viewer.
		tap(pager, false);
		assertEquals("1/3 selected for $0.99", bottom());
		assertEquals(8, pager.getCurrentItem());
		viewer.findViewById(R.id.view_pager_imgvw_close).performClick();
		assertFalse(viewer.isShowing());
		tap(grid.getChildAt(8), true);
		assertTrue(viewer.isShowing());
		tap(pager, true);
		assertFalse(viewer.isShowing());
	}

	@Test
	public void buyingABundleMarksTheFacesSavesThemAndReadsThemBack() throws Exception {
		// A non-null device id, unlike the null one in the last case, where storing on the server
		// fails.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "buyer");
		open(5);
		// With face 5 chosen on entry, faces 6 and 7 fill the three-face bundle.
		activity.selectOperation(6);
		activity.selectOperation(7);
		buy();
		// With no Google account on the runtime, buy only shows this toast, so the store's result
		// is handed over by hand.
		assertEquals("You must add Google account on your device in order to make purchase!", ShadowToast.getTextOfLatestToast());
		// The store's answer, as it delivers it once the user has paid.
		shadowOf(activity).callOnActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"three_face_bundle\"}"));
		// Saving happens off the main thread, so the test waits for its toast.
		Phone.runUntil(activity, () -> "Purchase Stored Succefully...".equals(ShadowToast.getTextOfLatestToast()));
		// Each bought face is stored as trick_solid plus its index plus one, each followed by a
		// comma, so faces 5, 6 and 7 become trick_solid6, trick_solid7 and trick_solid8.
		assertEquals("trick_solid6,trick_solid7,trick_solid8,", preferences.getString("purchased_faces", null));
		activity.selectOperation(6);
		// Face 6 is now bought, so choosing it again is refused.
		assertEquals("You have already purchased it.", ShadowToast.getTextOfLatestToast());

		// Relaunched, the app unlocks them: face 8 is row 7, its lock 207.
		Activity home = Phone.launch().get();
		assertEquals(View.INVISIBLE, home.findViewById(R.id.trick_and_treat_screen_container_layout).findViewById(207).getVisibility());
	}

	@Test
	public void theBundleFollowsTheCountUpToTwelveAndBuyAsksForTheRest() {
		open(0);
		// Each round reaches counts[i] chosen faces and checks the bundle text. Buy then says how
		// many more faces fill the bundle: 3 - 1 = 2, 6 - 4 = 2 and 12 - 7 = 5.
		int[] counts = { 1, 4, 7 };
		String[] bundles = { "1/3 selected for $0.99", "4/6 selected for $1.99", "7/12 selected for $2.99" };
		String[] more = { "You can Select 2 more faces!", "You can Select 2 more faces!", "You can Select 5 more faces!" };
		int face = 1;
		for (int i = 0; i < counts.length; i++) {
			while (face <= counts[i]) {
				activity.selectOperation(face++);
			}
			assertEquals(bundles[i], bottom());
			buy();
			assertEquals(more[i], ShadowToast.getTextOfLatestToast());
		}
		while (face <= 12) {
			activity.selectOperation(face++);
		}
		// Twelve is the ceiling: a thirteenth face is refused and the text still says 12/12.
		activity.selectOperation(13);
		assertEquals("You can only select max 12 faces.", ShadowToast.getTextOfLatestToast());
		assertEquals("12/12 selected for $2.99", bottom());
		activity.selectOperation(12);
		assertEquals("11/12 selected for $2.99", bottom());
		// Unchoosing faces 11 down to 1, after 12 above, empties the selection down to the zero
		// price.
		for (face = 11; face > 0; face--) {
			activity.selectOperation(face);
		}
		assertEquals("0/3 selected for $0.00", bottom());
	}

	@Test
	public void aBoughtFaceIsRefusedAndAFailedStoreOnTheServerIsSaid() throws Exception {
		// trick_solid3 is face 2 under the index-plus-one naming, so tapping face 2 is refused and
		// nothing is selected.
		TrickAndTreatScreen.getPurchasedList().add("trick_solid3");
		// With no device id the server's store fails, so the failure toast shows and
		// purchased_faces is never written.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, null);
		open(0);
		tap(2);
		assertEquals("The item is already purchased..!", ShadowToast.getTextOfLatestToast());
		assertEquals(0, chosenInDatabase());
		activity.selectOperation(5);
		activity.selectOperation(6);
		activity.selectOperation(7);
		buy();
		shadowOf(activity).callOnActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"three_face_bundle\"}"));
		Phone.runUntil(activity, () -> "Purchase Store Failed...".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(null, preferences.getString("purchased_faces", null));
	}
}
