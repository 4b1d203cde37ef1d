/*
 * Launches the app through Phone.prepare and Phone.launch, then steps it until the home screen has
 * settled. It then captures the decor view into a PNG and prints a summary. The summary names each
 * visible Button placed directly in the screen container and gives the guide's state. For the
 * trick and treat strips in turn, it prints the row count and the 1-based numbers of the faces
 * whose lock is not visible.
 */
package com.pelvolix;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: the app's launcher activity on Robolectric as its phone. Run it with
 * mvn -B test -Dtest=StartApp; it prints what the home screen holds and writes a picture of it.
 * Its phone (native graphics, a 360x640dp xhdpi screen) is set in robolectric.properties.
 * */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Phone.prepare();
		Activity activity = Phone.launch().get();
		// The picture is taken once both drops have landed and the guide shows.
		View trick = activity.findViewById(R.id.trick_and_treat_screen_btn_trick);
		View treat = activity.findViewById(R.id.trick_and_treat_screen_btn_treat);
		View guide = activity.findViewById(R.id.trick_and_treat_screen_relative_lauout_guide);
		// At most 150 rounds of 100 ms, 15 s of app time; the loop stops once both buttons are
		// within 1 pixel of their resting translation and the guide shows, and the picture is
		// taken either way.
		for (int i = 0; i < 150 && (Math.abs(trick.getTranslationY()) > 1 || Math.abs(treat.getTranslationY()) > 1 || guide.getVisibility() != View.VISIBLE); i++) {
			Phone.run(activity, 100);
		}
		View window = activity.getWindow().getDecorView();
		// There is no 1-pixel minimum as in Phone.run, so this relies on the launch having laid
		// the window out.
		Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(picture));
		// A relative path, resolved against the working directory; the target folder must exist or
		// the stream cannot be opened.
		File png = new File("target/home-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Home screen: " + png.getAbsolutePath());
		ViewGroup container = (ViewGroup) activity.findViewById(R.id.trick_and_treat_screen_container_layout);
		StringBuilder showing = new StringBuilder();
		for (int i = 0; i < container.getChildCount(); i++) {
			View child = container.getChildAt(i);
			// Only direct children of the container are looked at, so buttons nested in other
			// groups are not listed.
			if (child instanceof Button && child.getVisibility() == View.VISIBLE) {
				showing.append(' ').append(((Button) child).getText());
			}
		}
		System.out.println("Buttons showing:" + showing + "; guide " + (guide.getVisibility() == View.VISIBLE ? "showing" : "hidden"));
		// The container's last child is the combined strip, a scroll view whose LinearLayout holds
		// the trick strip at index 0 and the treat strip at 1, matching names.
		LinearLayout strips = (LinearLayout) ((HorizontalScrollView) container.getChildAt(container.getChildCount() - 1)).getChildAt(0);
		String[] names = { "Trick", "Treat" };
		for (int s = 0; s < 2; s++) {
			ViewGroup strip = (ViewGroup) ((HorizontalScrollView) strips.getChildAt(s)).getChildAt(0);
			StringBuilder unlocked = new StringBuilder();
			for (int i = 0; i < strip.getChildCount(); i++) {
				ViewGroup row = (ViewGroup) strip.getChildAt(i);
				// Each row's id is its face index from 0, and its lock's id is that plus 200. A
				// hidden lock means unlocked, printed as id + 1, so row 7 with lock 207 prints as
				// 8.
				if (row.findViewById(row.getId() + 200).getVisibility() != View.VISIBLE) {
					unlocked.append(' ').append(row.getId() + 1);
				}
			}
			System.out.println(names[s] + " strip: " + strip.getChildCount() + " faces, unlocked:" + unlocked);
		}
	}
}
