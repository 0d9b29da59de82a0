/*
 * Starts each of three PlaylistManager service classes under Robolectric with SAVE, LOAD, EXPAND
 * and CANCEL intents, and checks the status each leaves behind and the broadcast it sends. Static
 * members of each class are reached by reflection through call, because the test knows the classes
 * only as Service types. run builds a fresh service per intent, waits, and reads the persisted
 * status, while recorder collects the broadcasts whose actions start with the class's
 * getActionPrefix. The current playlist is static state kept between tests, so each test sets it
 * before relying on it.
 */
package com.fentaza.AlfarizkiDev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;

/**
 * The jobs of the three PlaylistManager variants, each started as Android starts it.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest
{
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> variants()
	{
		// The package column builds the extra-key prefix, and the last two columns name each
		// variant's loading and saving query methods, which differ between the variants.
		return Arrays.asList(new Object[][] {
			{ Audioplayer_1600756762_3c4352b34e_PlaylistManager.class, "com.fentaza.ExampleStudio", "isLoadingOrExpanding", "isSavingOrExpanding" },
			{ Audioplayer_1600756768_4ffd86e254_PlaylistManager.class, "com.fentaza.SampleAuthor", "isLoading", "isSaving" },
			{ Audioplayer_1600756770_bfcd0a46a4_PlaylistManager.class, "com.fentaza.SampleStudio", "isLoadingOrExpanding", "isSavingOrExpanding" },
		});
	}

	private final Class<? extends Service> manager;
	private final String extra;
	private final String isLoading;
	private final String isSaving;
	/**
	 * Built with the five broadcast actions of this variant, so every broadcast a test triggers
	 * can be looked up by full action.
	 */
	final Host.Recorder recorder;

	public PlaylistManagerTest(Class<? extends Service> manager, String packageName, String isLoading, String isSaving)
	{
		this.manager = manager;
		// For example "com.fentaza.SampleAuthor.PlaylistManager.extra." followed by "FILENAME"
		// gives the filename key.
		this.extra = packageName + ".PlaylistManager.extra.";
		this.isLoading = isLoading;
		this.isSaving = isSaving;
		// The action prefix comes from the class itself, not from the package column.
		String prefix = (String) call("getActionPrefix") + "broadcast.";
		recorder = new Host.Recorder(prefix + "ERROR", prefix + "PLAYLIST_LOADED",
				prefix + "PLAYLIST_NOT_LOADED", prefix + "PLAYLIST_SAVED", prefix + "PLAYLIST_EXPANDED");
	}

	static Playlist sample()
	{
		// Index i of the files, titles, descriptions and types arrays together form track i. The
		// metadata fields are set before expand so that build carries them into the playlist.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("pl-1", "Evening");
		expander.description = "Calm songs";
		expander.artist = "Various";
		expander.category = "Mood";
		expander.artwork = "art.png";
		return expander.expand(new String[] { "a.mp3", "b.mp3" }, new String[] { "A", "B" },
				new String[] { "first", "second" }, new String[] { "audio", "audio" }).build();
	}

	Object call(String name, Object... args)
	{
		try
		{
			// Matches only by name and parameter count and takes the first such declared method.
			for (Method method : manager.getDeclaredMethods())
			{
				if (method.getName().equals(name) && method.getParameterCount() == args.length)
				{
					method.setAccessible(true);
					// The null target means only static methods can be called this way.
					return method.invoke(null, args);
				}
			}
			throw new NoSuchMethodException(name);
		}
		catch (ReflectiveOperationException e)
		{
			// Any reflection failure becomes an AssertionError, so the test fails instead of
			// having to declare checked exceptions.
			throw new AssertionError(e);
		}
	}

	Intent intent(String action)
	{
		// The action is the prefix plus "action." plus the name, and naming the manager class
		// makes the intent explicit.
		return new Intent(call("getActionPrefix") + "action." + action, null, Host.app(), manager);
	}

	/** Runs one intent through a new service and returns the status it left. */
	PlaylistStatus run(Intent intent)
	{
		// A new service for every intent, so nothing but static and persisted state carries over
		// between runs.
		Robolectric.buildService(manager, intent).create().startCommand(0, 1);
		Host.idle();
		return status();
	}

	PlaylistStatus status()
	{
		// Reads the status through readStatus from the context, so it is the persisted value, not
		// a field of a service instance.
		return (PlaylistStatus) call("readStatus", Host.app());
	}

	String lastBroadcast()
	{
		String action = recorder.intents.get(recorder.intents.size() - 1).getAction();
		// Keeps the text after the last dot, for example "PLAYLIST_SAVED" from the full broadcast
		// action.
		return action.substring(action.lastIndexOf('.') + 1);
	}

	PlaylistStatus save(String filename)
	{
		return run(intent("SAVE").putExtra(extra + "FILENAME", filename));
	}

	@Test
	public void saveWritesTheCurrentPlaylistOrReportsAnError()
	{
		call("setCurrentPlaylist", sample());
		assertEquals(PlaylistStatus.SAVED, save("evening.json"));
		assertEquals("evening.json", recorder.last(call("getActionPrefix") + "broadcast.PLAYLIST_SAVED")
				.getStringExtra(extra + "FILENAME"));
		assertTrue(Host.app().getFileStreamPath("evening.json").length() > 0);

		// An empty filename and, below, a null current playlist both end in ERROR_SAVING with an
		// ERROR broadcast.
		assertEquals(PlaylistStatus.ERROR_SAVING, save(""));
		assertEquals("ERROR", lastBroadcast());
		// The (Object) cast passes one null argument; a bare null would be taken as the varargs
		// array itself, and args.length would then throw.
		call("setCurrentPlaylist", (Object) null);
		assertEquals(PlaylistStatus.ERROR_SAVING, save("evening.json"));
	}

	@Test
	public void loadReadsASavedPlaylistAndTellsFreshStaleAndMissingApart() throws Exception
	{
		Playlist saved = sample();
		call("setCurrentPlaylist", saved);
		save("evening.json");
		// Clearing the current playlist makes the following load's result come only from the file.
		call("setCurrentPlaylist", (Object) null);

		assertEquals(PlaylistStatus.FRESH, run((Intent) call("createLoadIntent", Host.app(), "evening.json")));
		Intent loaded = recorder.last(call("getActionPrefix") + "broadcast.PLAYLIST_LOADED");
		assertEquals("evening.json", loaded.getStringExtra(extra + "FILENAME"));
		assertEquals("pl-1", loaded.getStringExtra(extra + "PLAYLIST_ID"));
		Playlist current = (Playlist) call("getCurrentPlaylist");
		// The loaded playlist becomes the same object in both the manager and AudioService.
		assertSame(current, AudioService.playlist);
		assertEquals("Evening", current.name);
		assertEquals("Calm songs", current.description);
		assertEquals("art.png", current.artwork);
		assertEquals(2, current.tracks.size());
		assertEquals("b.mp3", current.tracks.get(1).file);
		assertEquals("second", current.tracks.get(1).description);

		// Sleeping 5 ms makes the file older than the 1 ms maximum age, so the load reports STALE
		// through PLAYLIST_NOT_LOADED with a STATUS extra.
		Thread.sleep(5);
		assertEquals(PlaylistStatus.STALE, run(intent("LOAD").putExtra(extra + "FILENAME", "evening.json")
				.putExtra(extra + "MAX_AGE_MILLISECS", 1L)));
		assertEquals("STALE", recorder.last(call("getActionPrefix") + "broadcast.PLAYLIST_NOT_LOADED")
				.getStringExtra(extra + "STATUS"));
		assertEquals(PlaylistStatus.NOT_FOUND, run((Intent) call("createLoadIntent", Host.app(), "missing.json")));
		assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());
		// An empty filename is ERROR_LOADING with an ERROR broadcast, while a missing file is
		// NOT_FOUND with PLAYLIST_NOT_LOADED.
		assertEquals(PlaylistStatus.ERROR_LOADING, run((Intent) call("createLoadIntent", Host.app(), "")));
		assertEquals("ERROR", lastBroadcast());
	}

	@Test
	public void loadOfATimestampInTheFutureIsStaleUnlessAgeIsUnchecked() throws Exception
	{
		try (OutputStream out = Host.app().openFileOutput("future.json", Context.MODE_PRIVATE))
		{
			// The timestamp is 60000 ms ahead of now.
			out.write(("{\"timestamp\":" + (System.currentTimeMillis() + 60000)
					+ ",\"id\":\"f\",\"name\":\"Future\",\"tracks\":[]}").getBytes(StandardCharsets.UTF_8));
		}
		// A plain LOAD treats a future timestamp as stale, while the intent from createLoadIntent
		// loads it as FRESH, so that intent skips the age check.
		assertEquals(PlaylistStatus.STALE, run(intent("LOAD").putExtra(extra + "FILENAME", "future.json")));
		assertEquals(PlaylistStatus.FRESH, run((Intent) call("createLoadIntent", Host.app(), "future.json")));
	}

	@Test
	public void loadOfUnparsableContentIsAnErrorAndNotLoaded() throws Exception
	{
		try (OutputStream out = Host.app().openFileOutput("broken.json", Context.MODE_PRIVATE))
		{
			out.write("not a playlist".getBytes(StandardCharsets.UTF_8));
		}
		call("setCurrentPlaylist", (Object) null);
		// Unlike an empty filename, unparsable content is reported as PLAYLIST_NOT_LOADED carrying
		// ERROR_LOADING, and the current playlist stays null.
		assertEquals(PlaylistStatus.ERROR_LOADING, run((Intent) call("createLoadIntent", Host.app(), "broken.json")));
		assertEquals("ERROR_LOADING", recorder.last(call("getActionPrefix") + "broadcast.PLAYLIST_NOT_LOADED")
				.getStringExtra(extra + "STATUS"));
		assertNull(call("getCurrentPlaylist"));
	}

	Intent expandIntent()
	{
		// Four platform string arrays stand in as parallel files, titles, descriptions and types;
		// the test reads the expected values back from the same arrays instead of fixing strings.
		return intent("EXPAND").putExtra(extra + "FILES_RES_ID", android.R.array.phoneTypes)
				.putExtra(extra + "TITLES_RES_ID", android.R.array.emailAddressTypes)
				.putExtra(extra + "DESCRIPTIONS_RES_ID", android.R.array.postalAddressTypes)
				.putExtra(extra + "TRACK_TYPES_RES_ID", android.R.array.imProtocols);
	}

	@Test
	public void expandAddsATrackPerEntryAndCanSaveAfter()
	{
		Playlist original = sample();
		call("setCurrentPlaylist", original);
		assertEquals(PlaylistStatus.EXPANDED, run(expandIntent()));
		assertEquals("PLAYLIST_EXPANDED", lastBroadcast());
		Playlist expanded = (Playlist) call("getCurrentPlaylist");
		assertSame(expanded, AudioService.playlist);
		String[] files = Host.app().getResources().getStringArray(android.R.array.phoneTypes);
		// The track count equals the files array length, so the sample's two tracks are not kept
		// on top, while id, name and description survive.
		assertEquals(files.length, expanded.tracks.size());
		assertEquals(files[1], expanded.tracks.get(1).file);
		assertEquals(Host.app().getResources().getStringArray(android.R.array.emailAddressTypes)[1],
				expanded.tracks.get(1).title);
		assertEquals("pl-1", expanded.id);
		assertEquals("Evening", expanded.name);
		assertEquals("Calm songs", expanded.description);

		// Restored because the previous expand replaced the current playlist.
		call("setCurrentPlaylist", original);
		assertEquals(PlaylistStatus.SAVED, run(expandIntent().putExtra(extra + "FILENAME", "expanded.json")
				.putExtra(extra + "SAVE_AFTER_EXPANDING", true)));
		java.util.List<String> actions = recorder.actions();
		// With SAVE_AFTER_EXPANDING and a FILENAME, the run ends SAVED, and the last two
		// broadcasts come in the order expanded, then saved.
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), actions.subList(actions.size() - 2, actions.size()));
	}

	@Test
	public void expandWithoutACurrentPlaylistFails()
	{
		call("setCurrentPlaylist", (Object) null);
		assertEquals(PlaylistStatus.ERROR_EXPANDING, run(expandIntent()));
		assertEquals("ERROR", lastBroadcast());
	}

	@Test
	public void cancelEndsLaterLoadAndExpandOfThatService()
	{
		call("setCurrentPlaylist", sample());
		save("evening.json");
		// One controller is reused so that CANCEL, LOAD and EXPAND reach the same service
		// instance, with start ids 1, 2 and 3.
		ServiceController<? extends Service> controller = Robolectric.buildService(manager).create();
		controller.withIntent(intent("CANCEL")).startCommand(0, 1);
		controller.withIntent((Intent) call("createLoadIntent", Host.app(), "evening.json")).startCommand(0, 2);
		Host.idle();
		// A load after a cancel on that service ends CANCELLED_LOADING with an ERROR broadcast,
		// and the cancel still holds for the later expand.
		assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
		assertEquals("ERROR", lastBroadcast());
		controller.withIntent(expandIntent()).startCommand(0, 3);
		Host.idle();
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
		assertEquals("ERROR", lastBroadcast());
	}

	@Test
	public void statusHelpersReadThePersistedStatus()
	{
		call("setCurrentPlaylist", sample());
		save("evening.json");
		assertEquals(PlaylistStatus.SAVED, status());
		assertEquals(false, call("isExpanding", Host.app()));
		// The preferences file is named by the action prefix with one trailing dot removed.
		// Writing STATUS directly shows that readStatus reads this key.
		Host.app().getSharedPreferences(((String) call("getActionPrefix")).replaceAll("\\.$", ""), Context.MODE_PRIVATE)
				.edit().putString("STATUS", "EXPANDING").commit();
		assertEquals(PlaylistStatus.EXPANDING, status());
		assertEquals(true, call("isExpanding", Host.app()));
		// EXPANDING counts as loading and saving for every variant, whichever pair of query names
		// it has.
		assertEquals(true, call(isLoading, Host.app()));
		assertEquals(true, call(isSaving, Host.app()));
	}
}
