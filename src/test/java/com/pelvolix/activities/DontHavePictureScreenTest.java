/*
 * Runs DontHavePictureScreen opened with flag 1, the screen of sample pictures with a background
 * sound. Tapping a sample finishes the screen with RESULT_OK, the sample's position and the flag
 * it was opened with. The background player moves to a new sound each time one completes. Sounds
 * are opened through descriptors that the screen closes when paused, and destroying the screen
 * releases the player.
 */
package com.pelvolix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;

import com.pelvolix.Phone;
import com.pelvolix.R;

import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DontHavePictureScreenTest {

	private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
	private ActivityController<DontHavePictureScreen> controller;
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		Phone.prepare();
		// Registered before setup, so players.get(0) is the screen's background player.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		controller = Robolectric.buildActivity(DontHavePictureScreen.class, new Intent().putExtra("flag", 1)).setup();
		activity = controller.get();
	}

	@Test
	public void tappingASampleReturnsItsPositionAndTheFlag() {
		assertEquals(DataSource.toDataSource("1_Tinkle.mp3"), players.get(0).getDataSource());
		GridView grid = (GridView) activity.findViewById(R.id.dont_have_picture_screen_grid_view);
		// The grid holds four samples.
		assertEquals(4, grid.getAdapter().getCount());
		// Laying out the grid first gives it the child that performItemClick is handed.
		Phone.run(activity, 100);
		grid.performItemClick(grid.getChildAt(2), 2, 0);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals(2, result.getIntExtra("selected_image_position", -1));
		assertEquals(1, result.getIntExtra("flag", -1));
	}

	@Test
	public void theBackgroundSoundsComeFromAllEight() {
		Set<DataSource> heard = new HashSet<DataSource>();
		// Each completion makes the player take its next sound; over 200 completions all eight
		// distinct files must be heard.
		for (int i = 0; i < 200; i++) {
			players.get(0).invokeCompletionListener();
			heard.add(players.get(0).getDataSource());
		}
		assertEquals(8, heard.size());
	}

	@Test
	public void leavingClosesTheSoundsAndTheEndReleasesThePlayer() {
		final List<FileDescriptor> played = new ArrayList<FileDescriptor>();
		// Reads the name transform that Phone.prepare installed, held in DataSource's private
		// static field fdTransform. The wrapper records each descriptor while still resolving it
		// to its asset name.
		final DataSource.FileDescriptorTransform names = ReflectionHelpers.getStaticField(DataSource.class, "fdTransform");
		DataSource.setFileDescriptorTransform((fd, offset) -> {
			played.add(fd);
			return names.toString(fd, offset);
		});
		// Pausing and resuming after the wrapper is in place makes the resume's sound the first
		// one recorded: 1 plus the 50 completions gives 51.
		controller.pause().resume();
		for (int i = 0; i < 50; i++) {
			players.get(0).invokeCompletionListener();
		}
		controller.pause();
		assertEquals(51, played.size());
		for (FileDescriptor fd : played) {
			// By the time pause returns, every descriptor opened, including the one playing, has
			// been closed.
			assertFalse(fd.valid());
		}
		controller.stop().destroy();
		// END is the state of a released player.
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
	}
}
