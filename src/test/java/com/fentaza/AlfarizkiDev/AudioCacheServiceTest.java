/*
 * Exercises AudioCacheService end to end: a local HTTP server serves the downloads, bind hands the
 * test the service object, Host runs every service start the code queues, and a Recorder captures
 * the service's local broadcasts. Each test starts with current cache file "music" and an empty
 * broadcast list, then checks item states, files on disk, broadcasts and foreground state after
 * its scenario. The ACTION, BROADCAST and EXTRA prefixes form the full action and extra names.
 */
package com.fentaza.AlfarizkiDev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * The jobs of AudioCacheService, with its helper services run as Android runs them and downloads
 * served from 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	static final String ACTION = "com.fentaza.AlfarizkiDev.AudioCache.action.";
	static final String BROADCAST = "com.fentaza.AlfarizkiDev.AudioCache.broadcast.";
	static final String EXTRA = "com.fentaza.AlfarizkiDev.extra.";

	private HttpServer server;
	private final CountDownLatch release = new CountDownLatch(1);
	private String base;
	private Host.Recorder recorder;
	private AudioCacheService service;

	/** Serves *.mp3 as audio, *.html as a page, and /slow.mp3 stalled until release. */
	static HttpServer serve(CountDownLatch release) throws Exception
	{
		// Port 0 asks the system for a free port, which callers read back from getAddress().
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// Every path gets the same 40000-byte body with that declared length, so a finished
			// download is exactly 40000 bytes.
			byte[] body = new byte[40000];
			Arrays.fill(body, (byte) 7);
			// Only .html paths are labelled text/html, which the tests expect the service to
			// refuse.
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				// Any path starting /slow sends 1000 bytes, flushes so the client sees the
				// download begin, then blocks on release before sending the other 39000.
				if (path.startsWith("/slow"))
				{
					out.write(body, 0, 1000);
					out.flush();
					release.await();
				}
				out.write(body, path.startsWith("/slow") ? 1000 : 0, path.startsWith("/slow") ? body.length - 1000 : body.length);
			}
			catch (InterruptedException e)
			{
				// An interrupt ends the response early and restores the thread's interrupt flag.
				Thread.currentThread().interrupt();
			}
		});
		server.start();
		return server;
	}

	/** Binds the service as a client does and returns it. */
	static AudioCacheService bind()
	{
		Host.offerBinding(AudioCacheService.class);
		// A one-element array lets the anonymous connection hand the service out.
		AudioCacheService[] bound = new AudioCacheService[1];
		Host.app().bindService(new Intent(Host.app(), AudioCacheService.class), new ServiceConnection() {
			@SuppressWarnings("unchecked")
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder)
			{
				bound[0] = ((ServiceBinder<AudioCacheService>) binder).getService();
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
			}
		}, Context.BIND_AUTO_CREATE);
		// Robolectric lists the binding among the started services; it is no start command.
		shadowOf(Host.app()).getNextStartedService();
		// Idling delivers onServiceConnected; without it bound[0] would still be null.
		Host.idle();
		return bound[0];
	}

	static Host.Recorder record()
	{
		// Suffixes are prefixed with BROADCAST to form the full actions; Recorder.actions() strips
		// them back to these names for comparisons.
		String[] results = { "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "CANCELLED", "ERROR", "DELETED",
				"SAVED", "LOADED", "STATUS_CHANGE" };
		for (int i = 0; i < results.length; i++)
		{
			results[i] = BROADCAST + results[i];
		}
		return new Host.Recorder(results);
	}

	@Before
	public void setUp() throws Exception
	{
		server = serve(release);
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		recorder = record();
		service = bind();
		service.setCurrentFile("music");
		// Runs whatever the switch to "music" queued, and clearing the recorder afterwards leaves
		// each test only its own broadcasts.
		Host.runStartedServices();
		recorder.intents.clear();
	}

	@After
	public void tearDown()
	{
		release.countDown();
		server.stop(0);
	}

	String download(String name)
	{
		// Asserts the request was accepted, then runs all queued starts to completion and returns
		// the full URI.
		assertTrue(service.download(base + name));
		Host.runStartedServices();
		return base + name;
	}

	@Test
	public void downloadActionFetchesTheFileAndPlaysWhenAsked() throws Exception
	{
		List<CharSequence> progressTexts = new ArrayList<>();
		NotificationManager notifications = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// At each PROGRESS broadcast the notification's current text is captured, so the last
		// entry shows what the finished download displayed.
		LocalBroadcastManager.getInstance(Host.app()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent)
			{
				Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
				progressTexts.add(shown.extras.getCharSequence(Notification.EXTRA_TEXT));
			}
		}, new IntentFilter("com.fentaza.AlfarizkiDev.FileDownloader.broadcast.PROGRESS") {{ addCategory(Intent.CATEGORY_DEFAULT); }});
		String uri = base + "song.mp3";
		Intent play = new Intent("PLAY");
		// The AUTOPLAY extras hand over a FLAG_IMMUTABLE PendingIntent for a PLAY broadcast, later
		// expected as the first broadcast intent sent.
		Host.start(AudioCacheService.class, new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri)
				.putExtra(EXTRA + "AUTOPLAY", true)
				.putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getBroadcast(Host.app(), 0, play, PendingIntent.FLAG_IMMUTABLE)));
		Host.runStartedServices();

		File file = new File(service.getItemPath(uri));
		assertEquals(new File(service.getCacheDirectory(), "song.mp3"), file);
		assertEquals(40000, file.length());
		// subList(1, 6) skips the first recorded broadcast and checks the next five in order.
		assertEquals(Arrays.asList("STATUS_CHANGE", "DOWNLOADING", "STATUS_CHANGE", "DOWNLOADED", "SAVED"),
				recorder.actions().subList(1, 6));
		assertTrue(service.isItemCached(uri));
		assertEquals(CacheItem.ItemState.DOWNLOADED, service.getItem(uri).state);
		assertEquals("song.mp3", progressTexts.get(progressTexts.size() - 1).toString());
		assertEquals("PLAY", shadowOf(Host.app()).getBroadcastIntents().get(0).getAction());
		assertTrue(shadowOf(service).isForegroundStopped());
		// Loading the saved "music" file from disk shows the item was persisted, not only held in
		// memory.
		assertTrue(AudioCacheMap.load(Host.app(), "music").isCached(uri));
	}

	@Test
	public void cachedItemsAnswerAtOnceAndPagesAreRefused() throws Exception
	{
		String uri = download("again.mp3");
		recorder.intents.clear();
		// A cached URI is answered within onStartCommand: no further start is queued and
		// ALREADY_IN_CACHE is the last broadcast.
		Host.start(AudioCacheService.class, new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri));
		Host.idle();
		assertNull(shadowOf(Host.app()).peekNextStartedService());
		assertEquals("ALREADY_IN_CACHE", recorder.actions().get(recorder.actions().size() - 1));
		assertTrue(shadowOf(service).isForegroundStopped());
		String next = download("next.mp3");
		assertTrue(shadowOf(service).isForegroundStopped());
		assertTrue(AudioCacheMap.load(Host.app(), "music").isCached(next));

		String page = download("page.html");
		assertEquals(CacheItem.ItemState.ERROR, service.getItem(page).state);
		// For an error the FILE extra carries the message text rather than a path.
		assertEquals("Unacceptable content type: text/html",
				recorder.last(BROADCAST + "ERROR").getStringExtra(EXTRA + "FILE"));
		assertFalse(new File(service.getItemPath(page)).exists());
	}

	@Test
	public void cancelEndsRunningAndQueuedDownloads() throws Exception
	{
		String running = base + "slow.mp3";
		String queued = base + "queued.mp3";
		// Starts are delivered one by one with startNext, which does not idle, so the test
		// controls when each reaches the service.
		assertTrue(service.download(running));
		assertTrue(service.download(queued));
		Host.startNext();
		Host.startNext();
		// Polls up to 500 times 10 ms, about 5 s, idling the main looper so state changes posted
		// there take effect, until the slow download is underway.
		for (int i = 0; i < 500 && service.getItem(running).state != CacheItem.ItemState.DOWNLOADING; i++)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		service.cancelDownload(running);
		service.cancelDownload(queued);
		// The test expects each cancel to queue a start; both are delivered before release lets
		// the stalled response finish.
		Host.startNext();
		Host.startNext();
		release.countDown();
		Host.runStartedServices();
		assertEquals(CacheItem.ItemState.CANCELLED, service.getItem(running).state);
		assertEquals(CacheItem.ItemState.CANCELLED, service.getItem(queued).state);
		assertFalse(new File(service.getItemPath(running)).exists());
		// Neither the final file nor the partial .part file may remain after a cancel.
		assertFalse(new File(service.getItemPath(running) + ".part").exists());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void deleteRemovesACachedFile()
	{
		String uri = download("gone.mp3");
		String path = service.getItemPath(uri);
		Host.start(AudioCacheService.class, new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", uri));
		Host.idle();
		assertFalse(new File(path).exists());
		// The DELETED broadcast carries the removed file's path in TO_PATH, and a second delete
		// returns false.
		assertEquals(path, recorder.last(BROADCAST + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(service.isItemCached(uri));
		assertFalse(service.deleteItem(uri));
	}

	void startAction(String action, String filename, boolean onlyIfChanged)
	{
		// FILENAME names the cache file; ONLY_IF_CHANGED asks for a save only after a change.
		Host.start(AudioCacheService.class, new Intent(ACTION + action).putExtra(EXTRA + "FILENAME", filename)
				.putExtra(EXTRA + "ONLY_IF_CHANGED", onlyIfChanged));
	}

	@Test
	public void saveAndLoadTheCacheFile()
	{
		service.setItemValueState("a", 5, CacheItem.ItemState.READY);
		// An empty filename saves the current file, so the SAVED broadcast names "music".
		startAction("SAVE_CACHE", "", false);
		Host.runStartedServices();
		assertEquals("music", recorder.last(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));

		startAction("LOAD_CACHE", "music", false);
		Host.runStartedServices();
		assertEquals("music", recorder.last(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
		assertEquals(5, service.getItem("a").value);

		// Loading a name with no file ends with an ERROR broadcast.
		startAction("LOAD_CACHE", "missing", false);
		Host.runStartedServices();
		assertEquals("ERROR", recorder.actions().get(recorder.actions().size() - 1));
	}

	@Test
	public void onlyIfChangedSavesOnlyAfterAChange()
	{
		startAction("SAVE_CACHE", "music", true);
		// No change yet, so no saver start is queued; the third request, right after a save, finds
		// nothing new either.
		assertNull(shadowOf(Host.app()).peekNextStartedService());
		service.setItemState("a", CacheItem.ItemState.READY);
		startAction("SAVE_CACHE", "music", true);
		Host.runStartedServices();
		assertNotNull(recorder.last(BROADCAST + "SAVED"));
		startAction("SAVE_CACHE", "music", true);
		assertNull(shadowOf(Host.app()).peekNextStartedService());
	}

	@Test
	public void aLoadOfTheNameBeingSavedWaitsForTheSave() throws Exception
	{
		service.setItemValue("a", 9);
		startAction("SAVE_CACHE", "music", false);
		startAction("LOAD_CACHE", "music", false);
		// Only the saver is started at first; the load of the same name stays unqueued until the
		// save finishes, giving SAVED then LOADED.
		assertEquals(AudioCacheSaver.class.getName(), Host.startNext().getComponent().getClassName());
		assertNull(shadowOf(Host.app()).peekNextStartedService());
		Host.runStartedServices();
		assertEquals(Arrays.asList("SAVED", "LOADED"), recorder.actions());
		assertEquals(9, service.getItem("a").value);
	}

	@Test
	public void setCurrentFileSavesTheOldCacheAndSwitches() throws Exception
	{
		service.setItemValue("a", 1);
		// Switching saves the old "music" file and empties memory; switching back loads it again.
		service.setCurrentFile("other");
		Host.runStartedServices();
		assertEquals(1, AudioCacheMap.load(Host.app(), "music").getItem("a").value);
		assertFalse(service.containsItem("a"));
		service.setCurrentFile("music");
		Host.runStartedServices();
		assertTrue(service.containsItem("a"));
	}

	@Test
	public void mergeAddsTheOtherFilesItemsOnce() throws Exception
	{
		// Builds and saves a separate cache file named "other" holding b=2 to merge from.
		AudioCacheMap other = new AudioCacheMap(10, null);
		other.setValue("b", 2);
		other.save(Host.app(), "other");
		service.setItemValue("a", 1);
		service.mergeCache("other");
		Host.runStartedServices();
		assertTrue(service.containsItem("a"));
		assertEquals(2, service.getItem("b").value);
		// The merge source file is deleted after loading, and the merge reports as LOADED.
		assertFalse(Host.app().getFileStreamPath("other").exists());
		assertEquals("LOADED", recorder.actions().get(0));

		other.save(Host.app(), "other");
		// A second merge of the same name queues no start.
		service.mergeCache("other");
		assertNull(shadowOf(Host.app()).peekNextStartedService());
	}

	@Test
	public void aMergeSourceFoundMissingIsNotLoadedAgain()
	{
		service.mergeCache("absent");
		Host.runStartedServices();
		// A name already found missing is not tried again.
		service.mergeCache("absent");
		assertNull(shadowOf(Host.app()).peekNextStartedService());
	}

	@Test
	public void aDownloadForAnotherCacheFileUpdatesThatFile() throws Exception
	{
		String uri = base + "tagged.mp3";
		assertTrue(service.download(uri));
		// The switch happens while the download is still queued, so the result is expected in the
		// "music" file on disk rather than in the now current map.
		service.setCurrentFile("other");
		Host.runStartedServices();
		AudioCacheMap music = AudioCacheMap.load(Host.app(), "music");
		assertTrue(music.isCached(uri));
		assertEquals(CacheItem.ItemState.DOWNLOADED, music.getState(uri));
		assertEquals(uri, recorder.last(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
		assertFalse(service.containsItem(uri));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void aBoundClientReadsAndSetsItems()
	{
		List<String> heard = new ArrayList<>();
		// The listener hears QUEUED, DOWNLOADING, DOWNLOADED and the set ERROR; setItemValue adds
		// nothing to that list.
		service.setStatusListener((key, state) -> heard.add(key + " " + state));
		String uri = download("bound.mp3");
		String path = service.getItemPath(uri);
		assertEquals(uri, service.getItemKey(path));
		// A path with no item maps to "".
		assertEquals("", service.getItemKey(path + "x"));
		service.setItemFlag(uri, false);
		assertFalse(service.isItemCached(uri));
		service.setItemValue(uri, 3);
		service.setItemState(uri, CacheItem.ItemState.ERROR);
		Host.idle();
		assertEquals(3, service.getItem(uri).value);
		assertFalse(service.containsItem(base + "never.mp3"));
		assertEquals(Arrays.asList(uri + " QUEUED", uri + " DOWNLOADING", uri + " DOWNLOADED", uri + " ERROR"), heard);
		Intent change = recorder.last(BROADCAST + "STATUS_CHANGE");
		assertEquals("ERROR", change.getStringExtra(EXTRA + "STATUS"));
		assertEquals(uri, change.getStringExtra(EXTRA + "FILE"));
	}

	@Test
	public void aFullCacheEvictsItsOldestItemAndFile()
	{
		String uri = download("oldest.mp3");
		String path = service.getItemPath(uri);
		// Adding getDefaultCacheSize new keys after the download pushes the downloaded item out,
		// and its file is deleted with a DELETED broadcast.
		for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++)
		{
			service.setItemValue("key" + i, i);
		}
		Host.idle();
		assertFalse(service.containsItem(uri));
		assertFalse(new File(path).exists());
		assertEquals(path, recorder.last(BROADCAST + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
	}

	@Test
	public void aSecondRequestWhilePendingStartsNothingAndTheLastJobEndsForeground()
	{
		String first = base + "one.mp3";
		assertTrue(service.download(first));
		assertTrue(service.download(first));
		assertTrue(service.download(base + "two.mp3"));
		// Three calls but only two starts: a repeat for a pending URI queues nothing.
		assertEquals(2, shadowOf(Host.app()).getAllStartedServices().size());
		Host.startNext();
		Host.idle();
		// With one download still queued the service stays in the foreground; it stops only after
		// the last job.
		assertFalse(shadowOf(service).isForegroundStopped());
		Host.runStartedServices();
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void resultsForANameNotTrackedAreIgnored()
	{
		// Results for "music" that the service never asked for must produce no broadcast of its
		// own.
		LocalBroadcastManager.getInstance(Host.app()).sendBroadcast(
				new Intent("com.fentaza.AlfarizkiDev.AudioCacheSaver.broadcast.SAVED")
						.addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "FILENAME", "music"));
		LocalBroadcastManager.getInstance(Host.app()).sendBroadcast(
				new Intent("com.fentaza.AlfarizkiDev.AudioCacheLoader.broadcast.ERROR")
						.addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "FILENAME", "music"));
		Host.idle();
		assertTrue(recorder.intents.isEmpty());
	}
}
