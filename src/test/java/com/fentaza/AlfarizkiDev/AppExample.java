/*
 * Runs five example scenarios under Robolectric and prints their outcomes instead of asserting,
 * reusing helpers of the other test classes. NAME_ASCENDING lets the letter prefixes fix the print
 * order: grid spans on a tablet and a phone, a playlist save, load and expand per manager variant,
 * one cached download with save, reload and delete, and each player screen opening a tagged file
 * and then a missing one.
 */
package com.fentaza.AlfarizkiDev;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.CountDownLatch;

/**
 * Starts the app's code in its host, Robolectric, and prints what came back:
 * mvn -B -q test -Dtest=AppExample
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AppExample
{
	@Test
	@Config(qualifiers = "sw800dp-w1200dp-h800dp-mdpi")
	public void a_gridOnATablet()
	{
		// The Config qualifiers set the screen; the grid tests expect span 4 here and 3 on the
		// phone below.
		System.out.println("Grid, tablet 1200 px wide, view 1600 px, initial span 3: span "
				+ ColumnGridLayoutManagerTest.spanOnScreen(false));
	}

	@Test
	@Config(qualifiers = "sw360dp-w360dp-h640dp-mdpi")
	public void b_gridOnAPhone()
	{
		System.out.println("Grid, phone, initial span 3: span " + ColumnGridLayoutManagerTest.spanOnScreen(false));
	}

	@Test
	public void c_playlists()
	{
		// Each variant row holds the manager class at index 0 and three strings passed on to the
		// helper's constructor.
		for (Object[] variant : PlaylistManagerTest.variants())
		{
			PlaylistManagerTest manager = new PlaylistManagerTest((Class) variant[0], (String) variant[1],
					(String) variant[2], (String) variant[3]);
			manager.call("setCurrentPlaylist", PlaylistManagerTest.sample());
			System.out.println(((Class<?>) variant[0]).getSimpleName());
			System.out.println("  save:   " + manager.save("evening.json"));
			// Clearing the current playlist after saving means the playlist printed after load can
			// only have come from the file.
			manager.call("setCurrentPlaylist", (Object) null);
			System.out.println("  load:   " + manager.run((Intent) manager.call("createLoadIntent", Host.app(), "evening.json")));
			print("  loaded: ", (Playlist) manager.call("getCurrentPlaylist"));
			System.out.println("  expand: " + manager.run(manager.expandIntent()));
			print("  expanded: ", (Playlist) manager.call("getCurrentPlaylist"));
			// Prints action suffixes only, since Recorder.actions strips everything up to the last
			// dot.
			System.out.println("  broadcasts: " + manager.recorder.actions());
		}
	}

	/**
	 * Prints id, quoted name, description and one file/title pair per track; null fields print as
	 * "null".
	 */
	static void print(String label, Playlist playlist)
	{
		StringBuilder tracks = new StringBuilder();
		for (Playlist.Track track : playlist.tracks)
		{
			tracks.append(' ').append(track.file).append('/').append(track.title);
		}
		System.out.println(label + playlist.id + " \"" + playlist.name + "\" (" + playlist.description + "),"
				+ tracks);
	}

	@Test
	public void d_audioCache() throws Exception
	{
		// The test server stalls /slow responses on this latch; counting it down in finally frees
		// any blocked handler before the server stops.
		CountDownLatch release = new CountDownLatch(1);
		HttpServer server = AudioCacheServiceTest.serve(release);
		try
		{
			String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
			Host.Recorder recorder = AudioCacheServiceTest.record();
			AudioCacheService service = AudioCacheServiceTest.bind();
			service.setCurrentFile("music");
			// Runs the service starts that switching to the "music" cache file asked for, before
			// the download is queued.
			Host.runStartedServices();
			service.download(uri);
			Host.runStartedServices();
			String path = service.getItemPath(uri);
			System.out.println("AudioCacheService downloaded " + uri + " to " + path + ": "
					+ new File(path).length() + " bytes, " + service.getItem(uri).state);
			// Saving and then loading the same file shows whether the downloaded item is still
			// cached after a reload.
			Host.start(AudioCacheService.class, new Intent(AudioCacheServiceTest.ACTION + "SAVE_CACHE"));
			Host.start(AudioCacheService.class, new Intent(AudioCacheServiceTest.ACTION + "LOAD_CACHE"));
			Host.runStartedServices();
			System.out.println("  reloaded, cached: " + service.isItemCached(uri));
			service.deleteItem(uri);
			Host.idle();
			System.out.println("  deleted, file exists: " + new File(path).exists());
			System.out.println("  broadcasts: " + recorder.actions());
		}
		finally
		{
			release.countDown();
			server.stop(0);
		}
	}

	@Test
	public void e_playerScreens() throws Exception
	{
		for (Object[] screen : PlayerScreenTest.screens())
		{
			PlayerScreenTest player = new PlayerScreenTest((Class) screen[0], (String) screen[1]);
			File file = PlayerScreenTest.sample("take-five.mp3");
			// The shadow retriever returns these values for this path, so the activity's track
			// info shows them.
			ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Quartet");
			ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Time Out");
			ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");
			ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_YEAR, "1959");
			AudioPlayerActivity activity = player.open(Uri.fromFile(file));
			System.out.println(((Class<?>) screen[0]).getSimpleName() + ": \"" + activity.getTitle() + "\", playing: "
					+ activity.player.isPlaying());
			System.out.println("  track info:\n    " + player.trackInfo(activity).replace("\n", "\n    "));
			// A file that does not exist is opened second, and the toast it leaves is printed.
			player.open(Uri.fromFile(new File(file.getParent(), "missing.mp3")));
			System.out.println("  missing file: " + ShadowToast.getTextOfLatestToast());
		}
	}
}
