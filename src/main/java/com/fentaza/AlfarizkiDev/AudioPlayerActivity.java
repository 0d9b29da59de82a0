/*
 * Builds an AudioItem from the Intent and hands it to MediaLoader with the subclass's callback.
 * The outcome arrives through play, which keeps the player until onDestroy releases it. Track info
 * takes a second path: the menu shows the progress dialog and asks the subclass to read.
 * Subclasses compose trackInfoText, which dialog 2 takes as its message when that dialog is built.
 */
package com.fentaza.AlfarizkiDev;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

/**
 * What the two player screens share: opened with the audio's Uri as the Intent's data, it shows
 * the title, loads the item through MediaLoader and plays it; its "Track info" menu item reads the
 * item's track info behind dialog 3 (progress) and shows it in dialog 2.
 */
abstract class AudioPlayerActivity extends Activity {
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_READING_TRACK_INFO = 3;
	private static final int MENU_TRACK_INFO = 1;

	AudioItem item;
	/**
	 * Null until play receives a prepared player. This screen owns it and releases it in
	 * onDestroy.
	 */
	MediaPlayer player;
	/** Dialog 2's text, composed from the track info fields. */
	String trackInfoText = "";

	/** The callback that hears how loading the item went. */
	abstract MediaLoader.ItemCallback itemCallback(AudioItem item);

	/** The callbacks for the track info: read, no local file to read, reading failed. */
	abstract void readTrackInfo(AudioItem item);

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Intent intent = getIntent();
		final Uri uri = intent.getData();
		String title = intent.getStringExtra(Intent.EXTRA_TITLE);
		if (title == null) {
			title = uri.getLastPathSegment();
		}
		item = new AudioItem(title, uri.toString(), "file".equals(uri.getScheme()) ? uri.getPath() : null);
		setTitle(title);
		MediaLoader.load(this, item, itemCallback(item));
	}

	/** Starts the loaded player, or shows why there is none; a screen already gone releases it. */
	final void play(final LoadResult result, final String errorMessage) {
		// Loading runs in the background, so the screen may be gone when the player arrives.
		// Releasing it here keeps an orphan player from holding its resources.
		if (result.player != null && isDestroyed()) {
			result.player.release();
		} else if (result.player != null) {
			player = result.player;
			player.start();
		} else {
			Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
		}
	}

	/** Title first, then each labelled value that is not empty, then where the audio is. */
	final String describe(final String title, final String location, final Object... labelsAndValues) {
		final StringBuilder text = new StringBuilder(title);
		// labelsAndValues alternates an Integer string resource with a String value, so its length
		// must be even. Example: "Song", a path, R.string.artist, "X", R.string.album, "" gives
		// Song, then the artist label with ": X", then the path, each on its own line. The empty
		// album is skipped.
		for (int i = 0; i < labelsAndValues.length; i += 2) {
			final String value = (String) labelsAndValues[i + 1];
			if (value != null && !value.isEmpty()) {
				text.append('\n').append(getString((Integer) labelsAndValues[i])).append(": ").append(value);
			}
		}
		if (location != null) {
			text.append('\n').append(location);
		}
		return text.toString();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		menu.add(Menu.NONE, MENU_TRACK_INFO, Menu.NONE, R.string.track_info);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		if (menuItem.getItemId() != MENU_TRACK_INFO) {
			return super.onOptionsItemSelected(menuItem);
		}
		// The progress dialog is shown before the read starts, so it is up however quickly the
		// answer comes.
		showDialog(DIALOG_READING_TRACK_INFO);
		readTrackInfo(item);
		return true;
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		if (id == DIALOG_TRACK_INFO) {
			// trackInfoText is read only when the dialog is built; a dialog that is already built
			// keeps its old text until it is removed.
			return new AlertDialog.Builder(this).setTitle(R.string.track_info).setMessage(trackInfoText)
					.setPositiveButton(android.R.string.ok, null).create();
		}
		if (id == DIALOG_READING_TRACK_INFO) {
			final ProgressDialog progress = new ProgressDialog(this);
			progress.setIndeterminate(true);
			progress.setMessage(getString(R.string.reading_track_info));
			return progress;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onDestroy() {
		// Releases a player that arrived before destruction; one arriving afterwards is released
		// in play.
		if (player != null) {
			player.release();
			player = null;
		}
		super.onDestroy();
	}
}
