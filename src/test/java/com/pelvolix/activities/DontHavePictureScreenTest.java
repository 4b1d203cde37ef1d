package com.pelvolix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;

import com.pelvolix.Phone;
import com.pelvolix.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class DontHavePictureScreenTest {

	private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		Phone.prepare();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		activity = Robolectric.buildActivity(DontHavePictureScreen.class, new Intent().putExtra("flag", 1)).setup().get();
	}

	@Test
	public void tappingASampleReturnsItsPositionAndTheFlag() {
		assertEquals(DataSource.toDataSource("1_Tinkle.mp3"), players.get(0).getDataSource());
		GridView grid = (GridView) activity.findViewById(R.id.dont_have_picture_screen_grid_view);
		assertEquals(4, grid.getAdapter().getCount());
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
		for (int i = 0; i < 200; i++) {
			players.get(0).invokeCompletionListener();
			heard.add(players.get(0).getDataSource());
		}
		assertEquals(8, heard.size());
	}
}
