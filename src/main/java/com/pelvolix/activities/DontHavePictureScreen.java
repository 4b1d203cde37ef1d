/*
 * Shows a grid of sample images and hands the tapped position back to the caller, while playing a
 * chain of background sounds. onCreate builds the views, reads the incoming "flag" extra and
 * creates the MediaPlayer before onResume first uses it. Each onResume opens all eight sound
 * assets, plays the tinkle clip, then lets a completion listener pick a random clip after every
 * finish. onPause stops the player and closes the descriptors, and onDestroy releases the player.
 * A tap returns RESULT_OK with the position and the unchanged flag, then finishes.
 */
package com.pelvolix.activities;

import adopter.GridViewAdapter;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.pelvolix.R;

import java.io.IOException;
import java.util.Random;

public class DontHavePictureScreen extends Activity {

	/**
	 * static final value constants
	 */
	private static final String TINKLE_SOUND_FILE = "1_Tinkle.mp3";
	/**
	 * Asset names passed to getAssets().openFd; all eight are opened on every resume, so if one
	 * cannot be opened no sound plays at all.
	 */
	private static final String SPIN_SOUND_FILE = "2_Spin.mp3";
	private static final String FOOTSTEPS_SOUND_FILE = "3_Footsteps.mp3";
	private static final String SLAP_SOUND_FILE = "4_Slap.mp3";
	private static final String FROG_SOUND_FILE = "5_Frogs.mp3";
	private static final String SCARY_SOUND_FILE = "scary_sound.mp3";
	private static final String SPOOKY_SOUND_FILE = "spooky_chains.mp3";
	private static final String CREAKING_DOOR_SOUND_FILE = "creaking_door.mp3";

	/**
	 * views
	 */
	private GridView gridView;
	private TextView tvHeader;
	/**
	 * objects
	 */
	private MediaPlayer mediaPlayer;
	private Random randomGenerator;
	// The background sounds' descriptors, open while the player may still play them.
	private AssetFileDescriptor[] sounds = {};

	/**
	 * Stays -1 when there is no intent or no "flag" extra; it is echoed back unchanged with the
	 * selection.
	 */
	private int flag = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dont_have_picture_screen);
		initViews();
		initParameters();
		// Created after the views but before onResume runs, so playBackgroundSound always finds a
		// player to reset.
		mediaPlayer = new MediaPlayer();
		randomGenerator = new Random();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to the foreground, reopening the descriptors that onPause closed
		// and restarting from the tinkle clip.
		playBackgroundSound();
	}

	@Override
	public void onBackPressed() {
		mediaPlayer.stop();
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		mediaPlayer.stop();
		// The stopped player plays none of them again; onResume opens them anew.
		try {
			for (AssetFileDescriptor sound : sounds) {
				sound.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Frees the native player; the field must not be used after this.
		mediaPlayer.release();
		super.onDestroy();
	}

	private void initParameters() {
		Intent i = getIntent();
		if (i != null) {
			flag = i.getIntExtra("flag", -1);
		}

		// The grid is filled from the sample_drawables array, and the position sent back is the
		// grid position that GridViewAdapter lays out over it.
		gridView.setAdapter(new GridViewAdapter(this, getResources()
				.obtainTypedArray(R.array.sample_drawables)));

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				Intent resultIntent = new Intent();
				resultIntent.putExtra("selected_image_position", position);
				// The caller gets back the flag it sent, or -1 if it sent none.
				resultIntent.putExtra("flag", flag);
				setResult(RESULT_OK, resultIntent);
				finish();

			}
		});

	}

	private void initViews() {

		tvHeader = (TextView) findViewById(R.id.dont_have_picture_screen_tv_header);
		tvHeader.setText("SELECT ANY IMAGE");
		gridView = (GridView) findViewById(R.id.dont_have_picture_screen_grid_view);

		// The bottom text and buy button are hidden, leaving only the header and the grid.
		findViewById(R.id.dont_have_picture_screen_tv_bottom).setVisibility(
				View.GONE);
		findViewById(R.id.dont_have_picture_screen_btn_buy).setVisibility(
				View.GONE);

	}

	private void playBackgroundSound() {

		try {
			// Every descriptor is opened up front and left open, because the completion listener
			// reads them long after this method returns.
			final AssetFileDescriptor tinkle = getAssets().openFd(
					TINKLE_SOUND_FILE);
			final AssetFileDescriptor spin = getAssets().openFd(SPIN_SOUND_FILE);
			final AssetFileDescriptor footsteps = getAssets().openFd(
					FOOTSTEPS_SOUND_FILE);
			final AssetFileDescriptor slap = getAssets().openFd(
					SLAP_SOUND_FILE);
			final AssetFileDescriptor frog = getAssets()
					.openFd(FROG_SOUND_FILE);
			final AssetFileDescriptor spooky = getAssets().openFd(
					SPOOKY_SOUND_FILE);
			final AssetFileDescriptor scary = getAssets().openFd(
					SCARY_SOUND_FILE);

			final AssetFileDescriptor creakingDoor = getAssets().openFd(
					CREAKING_DOOR_SOUND_FILE);
			// Kept in the field so onPause can close the same descriptors the listener plays from.
			sounds = new AssetFileDescriptor[] { tinkle, spin, footsteps, slap,
					frog, spooky, scary, creakingDoor };

			// reset puts the player back in the idle state, so setDataSource is valid even after
			// an earlier stop from onPause.
			mediaPlayer.reset();
			mediaPlayer.setDataSource(tinkle.getFileDescriptor(),
					tinkle.getStartOffset(), tinkle.getLength());
			// prepare is synchronous, so the first clip is fully loaded before start.
			mediaPlayer.prepare();
			mediaPlayer.start();
			// Each finished clip loads and starts another, and that clip's completion comes back
			// here, so playback continues until onPause stops it.
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(final MediaPlayer mp) {
					try {
						// nextInt(8) gives 0 to 7, one case per clip, each equally likely; for
						// example 4 replays the tinkle and 7 plays the creaking door.
						int randomInt = randomGenerator.nextInt(8);
						// After completion the player must be reset before it accepts a new data
						// source.
						mp.reset();
						switch (randomInt) {
						case 0:
							mp.setDataSource(spin.getFileDescriptor(),
									spin.getStartOffset(), spin.getLength());
							break;
						case 1:
							mp.setDataSource(footsteps.getFileDescriptor(),
									footsteps.getStartOffset(),
									footsteps.getLength());
							break;
						case 2:
							mp.setDataSource(slap.getFileDescriptor(),
									slap.getStartOffset(), slap.getLength());
							break;
						case 3:
							mp.setDataSource(frog.getFileDescriptor(),
									frog.getStartOffset(), frog.getLength());
							break;
						case 4:
							mp.setDataSource(tinkle.getFileDescriptor(),
									tinkle.getStartOffset(), tinkle.getLength());
							break;
						case 5:
							mp.setDataSource(spooky.getFileDescriptor(),
									spooky.getStartOffset(), spooky.getLength());
							break;
						case 6:
							mp.setDataSource(scary.getFileDescriptor(),
									scary.getStartOffset(), scary.getLength());
							break;
						case 7:
							mp.setDataSource(creakingDoor.getFileDescriptor(),
									creakingDoor.getStartOffset(),
									creakingDoor.getLength());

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
			
			
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

}
