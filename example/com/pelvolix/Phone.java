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
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import com.pelvolix.server.FacesServer;

import java.io.IOException;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The host's part, what a phone gives the app: the faces server, an ANDROID_ID, a connected
 * network and media info for each sound; then the launch from the manifest's launcher entry.
 * */
public final class Phone {

	public static final String DEVICE_ID = "robolectric-device-1";
	private static FacesServer server;

	private Phone() {
	}

	public static void prepare() throws IOException {
		if (server == null) {
			server = new FacesServer();
			System.setProperty("pelvolix.faces.server", server.url());
		}
		Context context = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// The drops chain each other for ever: frames run only as the clock is moved on.
		ShadowChoreographer.setPaused(true);
	}

	/** Starts the launcher activity and runs it until the strips are combined, the progress dialog
	 * is gone and the first drop has begun.
	 * */
	public static Activity launch() throws Exception {
		prepare();
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
		ViewGroup container = (ViewGroup) activity.findViewById(R.id.trick_and_treat_screen_container_layout);
		View trick = activity.findViewById(R.id.trick_and_treat_screen_btn_trick);
		Dialog progress = ShadowDialog.getLatestDialog();
		long end = System.currentTimeMillis() + 60000;
		while (!(container.getChildAt(container.getChildCount() - 1) instanceof HorizontalScrollView) || progress.isShowing() || trick.getVisibility() != View.VISIBLE) {
			if (System.currentTimeMillis() > end) {
				throw new IllegalStateException("the home screen did not come up");
			}
			Thread.sleep(20);
			run(activity, 100);
		}
		return activity;
	}

	/** Moves the clock on, drawing the window at each frame as a phone's screen does, so that view
	 * animations run too.
	 * */
	public static void run(Activity activity, long millis) {
		View window = activity.getWindow().getDecorView();
		Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()), Bitmap.Config.ARGB_8888));
		for (long time = 0; time < millis; time += 20) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			window.draw(canvas);
		}
	}
}
