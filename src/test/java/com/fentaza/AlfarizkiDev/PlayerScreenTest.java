/*
 * Runs each of the two player activities under Robolectric with a VIEW intent carrying an audio
 * Uri, and checks the title, playback, release of the player on early destroy, the error toast for
 * a missing file and the track-info dialog. screens supplies each activity class with the line its
 * track info must show third, and the tests chain three helpers: sample makes a file the media
 * shadows accept, open launches the screen and waits, and trackInfo clicks the menu and reads the
 * dialog.
 */
package com.fentaza.AlfarizkiDev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collection;

/**
 * The jobs of the two player screens, opened as Android opens them with an audio Uri.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerScreenTest
{
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens()
	{
		// The second column is the line expected right after Album in the track info; the first
		// screen shows the genre there and the second the year, both registered in
		// trackInfoShowsTheFilesMetadata.
		return Arrays.asList(new Object[][] {
			{ Audioplayer_1600756768_4ffd86e254.class, "Genre: Jazz" },
			{ Audioplayer_1600756770_bfcd0a46a4.class, "Year: 1959" },
		});
	}

	private final Class<? extends AudioPlayerActivity> screen;
	private final String thirdLine;

	public PlayerScreenTest(Class<? extends AudioPlayerActivity> screen, String thirdLine)
	{
		this.screen = screen;
		this.thirdLine = thirdLine;
	}

	/** A sample audio file whose media info the shadows know, as the host registers it. */
	static File sample(String name) throws Exception
	{
		File file = new File(Host.app().getFilesDir(), name);
		try (FileOutputStream out = new FileOutputStream(file))
		{
			// The bytes only make the file exist; the shadow player takes its behaviour from the
			// info registered below.
			out.write(new byte[64]);
		}
		// ShadowMediaPlayer rejects data sources it has no info for, so this registration under
		// the same path is what lets the activity play the file; the info gives a 60000 ms
		// duration and no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
		return file;
	}

	AudioPlayerActivity open(Uri uri)
	{
		Host.app();
		Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "audio/*");
		// setup() drives the activity through create, start and resume, so playback has begun
		// before the test looks.
		AudioPlayerActivity activity = Robolectric.buildActivity(screen, intent).setup().get();
		Host.idle();
		return activity;
	}

	String trackInfo(AudioPlayerActivity activity)
	{
		// Clicks the menu item with id 1, which the assertions below treat as the track-info item.
		shadowOf(activity).clickMenuItem(1);
		Host.idle();
		// The reading dialog must already be gone, so the lookup has finished before the info
		// dialog is read.
		assertNull(shadowOf(activity).getDialogById(AudioPlayerActivity.DIALOG_READING_TRACK_INFO));
		AlertDialog dialog = (AlertDialog) shadowOf(activity).getDialogById(AudioPlayerActivity.DIALOG_TRACK_INFO);
		// Null when no info dialog exists or it is not showing, which is what the failing-read
		// test expects.
		return dialog != null && dialog.isShowing() ? shadowOf(dialog).getMessage().toString() : null;
	}

	@Test
	public void anExistingFilePlays() throws Exception
	{
		AudioPlayerActivity activity = open(Uri.fromFile(sample("song.mp3")));
		assertEquals("song.mp3", activity.getTitle().toString());
		assertTrue(activity.player.isPlaying());
	}

	@Test
	public void aScreenClosedBeforeItsAudioLoadedReleasesThePlayer() throws Exception
	{
		// A one-element array lets the lambda store the shadow, since lambdas can only capture
		// effectively final locals.
		ShadowMediaPlayer[] loaded = new ShadowMediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((player, shadow) -> loaded[0] = shadow);
		Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(sample("late.mp3")), "audio/*");
		// Destroyed straight after create, without start or resume, and the player made during
		// create must still reach END.
		Robolectric.buildActivity(screen, intent).create().destroy();
		Host.idle();
		assertEquals(ShadowMediaPlayer.State.END, loaded[0].getState());
	}

	@Test
	public void aMissingFileShowsTheError()
	{
		File missing = new File(Host.app().getFilesDir(), "missing.mp3");
		AudioPlayerActivity activity = open(Uri.fromFile(missing));
		assertNull(activity.player);
		assertEquals("Unable to play " + Uri.fromFile(missing), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void trackInfoShowsTheFilesMetadata() throws Exception
	{
		File file = sample("kind.mp3");
		ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Miles");
		ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Blue");
		ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");
		ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_YEAR, "1959");
		AudioPlayerActivity activity = open(Uri.fromFile(file));
		String text = trackInfo(activity);
		// Passing text as the message shows the real dialog text if the prefix check fails.
		assertTrue(text, text.startsWith("kind.mp3\nArtist: Miles\nAlbum: Blue\n" + thirdLine + "\n"));

		// Changing the metadata after opening and reading again proves each click reads the file
		// anew rather than reusing the first result.
		ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bill");
		assertTrue(trackInfo(activity).contains("Artist: Bill\n"));
	}

	@Test
	public void trackInfoOfAnHttpItemShowsTitleAndLocationOnly()
	{
		Uri uri = Uri.parse("http://127.0.0.1/stream.mp3");
		String text = trackInfo(open(uri));
		// Only the first screen appends a newline and the full Uri after the name; the second
		// shows the name alone.
		String location = screen == Audioplayer_1600756768_4ffd86e254.class ? "\n" + uri : "";
		assertEquals("stream.mp3" + location, text);
	}

	@Test
	public void trackInfoThatCannotBeReadShowsAToast() throws Exception
	{
		File file = sample("broken.mp3");
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(file.getPath()), new IllegalArgumentException("bad"));
		AudioPlayerActivity activity = open(Uri.fromFile(file));
		assertNull(trackInfo(activity));
		assertEquals(Host.app().getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}
}
