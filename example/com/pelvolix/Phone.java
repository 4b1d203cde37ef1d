/*
 * Makes the Robolectric runtime look like a phone to the app and moves the app's time forward for
 * the tests. prepare must run before any activity is built. It starts the faces server once per
 * JVM and publishes its URL in a system property, sets ANDROID_ID, reports a connected wifi
 * network, registers every top-level mp3 asset with ShadowMediaPlayer and pauses the
 * Choreographer. launch builds the manifest's launcher activity, then calls runUntil, which
 * alternates a short real sleep with run until the home screen is ready. run advances the main
 * looper in 20 ms frames and draws the window each frame.
 */
package com.pelvolix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import com.pelvolix.server.FacesServer;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The host's part, what a phone gives the app: the faces server, an ANDROID_ID, a connected
 * network and media info for each sound; then the launch from the manifest's launcher entry.
 * */
public final class Phone {

	/**
	 * Written as ANDROID_ID by every prepare call; a test that needs another id, or none,
	 * overwrites it afterwards.
	 */
	public static final String DEVICE_ID = "robolectric-device-1";
	/**
	 * Static, so one server serves every test in the JVM; only the first prepare creates it, and
	 * later calls reuse its URL.
	 */
	private static FacesServer server;

	private Phone() {
	}

	public static void prepare() throws Exception {
		if (server == null) {
			server = new FacesServer();
			System.setProperty("pelvolix.faces.server", server.url());
		}
		Context context = RuntimeEnvironment.getApplication();
		// Set on each call, so calling prepare again restores this id after a test has changed it.
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The arguments are the detailed state, TYPE_WIFI, subtype 0, available true and the
		// state; a test can take the network away afterwards by setting the active network info to
		// null.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// Each sound is a stretch of the package, told apart by where it starts.
		final Map<Long, String> sounds = new HashMap<Long, String>();
		// list("") names only the asset root, so mp3 files in subfolders are not registered.
		for (String name : context.getAssets().list("")) {
			if (name.endsWith(".mp3")) {
				// The key is the asset's start offset inside the package; the transform below
				// turns a descriptor's offset back into this name.
				sounds.put(context.getAssets().openFd(name).getStartOffset(), name);
				// MediaInfo(1000, 0) gives each sound a 1000 ms duration and no preparation delay,
				// keyed by the same DataSource the transform yields for that asset.
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(name), new ShadowMediaPlayer.MediaInfo(1000, 0));
			}
		}
		// An offset missing from the map yields null instead of a name. Because of this mapping,
		// tests can compare a player's data source with DataSource.toDataSource(name).
		DataSource.setFileDescriptorTransform((fd, offset) -> sounds.get(offset));
		// The drops chain each other for ever: frames run only as the clock is moved on.
		ShadowChoreographer.setPaused(true);
	}

	/** Starts the launcher activity and runs it until the strips are combined, the progress dialog
	 * is gone and the first drop has begun.
	 * */
	public static ActivityController<? extends Activity> launch() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The launch intent names the activity the manifest marks as launcher, the one a phone's
		// home screen starts.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup() takes the activity through create, start, post-create, resume and becoming
		// visible before any frame has run.
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, intent).setup();
		Activity activity = controller.get();
		ViewGroup container = (ViewGroup) activity.findViewById(R.id.trick_and_treat_screen_container_layout);
		View trick = activity.findViewById(R.id.trick_and_treat_screen_btn_trick);
		// Taken right after setup, so it is the last dialog the activity opened while starting;
		// the lambda keeps this object and polls whether it still shows.
		Dialog progress = ShadowDialog.getLatestDialog();
		// The entry count of R.array.trick_drawables is the number of rows each strip must reach.
		int faces = activity.getResources().obtainTypedArray(R.array.trick_drawables).length();
		// All three must hold at the same check: strips that are complete while the dialog still
		// shows keep the loop running.
		runUntil(activity, () -> stripsBuilt(container, faces) && !progress.isShowing() && trick.getVisibility() == View.VISIBLE);
		return controller;
	}

	/** Whether the combined strip is on the screen with every face of both strips in it. */
	private static boolean stripsBuilt(ViewGroup container, int faces) {
		// The combined strip is added as the container's last child; until it is, that child is
		// some other view and the answer is false.
		View combined = container.getChildAt(container.getChildCount() - 1);
		if (!(combined instanceof HorizontalScrollView)) {
			return false;
		}
		// The scroll view's only child holds one HorizontalScrollView per strip, and each of those
		// holds the row group that is counted.
		ViewGroup strips = (ViewGroup) ((ViewGroup) combined).getChildAt(0);
		for (int i = 0; i < strips.getChildCount(); i++) {
			// A strip passes once it has at least faces rows, so with 50 faces a strip of 49 rows
			// keeps this false. With no strips at all the loop finds nothing and the answer is
			// true.
			if (((ViewGroup) ((ViewGroup) strips.getChildAt(i)).getChildAt(0)).getChildCount() < faces) {
				return false;
			}
		}
		return true;
	}

	/** Moves the clock on, drawing the window at each frame as a phone's screen does, so that view
	 * animations run too.
	 * */
	public static void run(Activity activity, long millis) {
		View window = activity.getWindow().getDecorView();
		// Math.max keeps the bitmap at least 1x1, because Bitmap.createBitmap rejects a zero width
		// or height, which the window has before its first layout.
		Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()), Bitmap.Config.ARGB_8888));
		// Time moves in 20 ms frames, so millis is rounded up to a multiple of 20: 30 runs two
		// frames, 40 ms, and 0 runs none.
		for (long time = 0; time < millis; time += 20) {
			// With the Choreographer paused, idleFor is what moves the clock and runs the messages
			// and frame callbacks that fall due within the 20 ms.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			// The frame's time, which the window's own renderer would set and Robolectric's doesn't.
			ReflectionHelpers.setField(ReflectionHelpers.getField(window, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
			// Drawing is what steps view animations, so without it an animated translation would
			// never change.
			window.draw(canvas);
		}
	}

	/** Runs the app, and lets its other threads run, until the condition holds. */
	public static void runUntil(Activity activity, BooleanSupplier condition) throws InterruptedException {
		// The limit uses the real clock, because the looper clock only moves when run moves it;
		// 60000 ms is the minute in the message.
		long end = System.currentTimeMillis() + 60000;
		// The condition is checked before any step, so one that already holds returns at once
		// without running a frame.
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new IllegalStateException("the app did not get there in a minute");
			}
			// The real 10 ms sleep gives other threads, such as background tasks and the server,
			// time to work; each round then adds one 20 ms frame of app time.
			Thread.sleep(10);
			run(activity, 20);
		}
	}
}
