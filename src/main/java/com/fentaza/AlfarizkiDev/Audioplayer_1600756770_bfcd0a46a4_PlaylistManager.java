package com.fentaza.AlfarizkiDev;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1600756770_bfcd0a46a4_PlaylistManager extends IntentService
{
	/**
	 * CLASS_NAME is passed to the IntentService constructor and becomes the worker thread's name.
	 */
	private static final String CLASS_NAME              =
		"Audioplayer_1600756770_bfcd0a46a4_PlaylistManager";
	private static final String PACKAGE_NAME            =
		"com.fentaza.SampleStudio";
	/**
	 * Preference file name, action names and extra names all build on this prefix, so changing
	 * PACKAGE_NAME changes every one of them.
	 */
	private static final String PACKAGE_NAME_PREFIX     = PACKAGE_NAME + ".";
	
	/**
	 * Static, so one playlist is shared by every instance of this service and outlives a single
	 * service run for as long as the process lives.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Name of the shared preferences file holding the persisted playlist status.
	 */
	private static final String LS_PREF_NAME =
		PACKAGE_NAME_PREFIX + "Audioplayer_1600756770_bfcd0a46a4.PlaylistManager";
	private static final String STATUS_PREF_KEY = "STATUS";
	
	/**
	 * Intent Action constants.
	 */
	private static final String ACTION_PREFIX = LS_PREF_NAME + ".";
	/**
	 * Action names derive from LS_PREF_NAME, so renaming the preference file also renames every
	 * action and broadcast string.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	
	/**
	 * Extras use their own prefix, not ACTION_PREFIX; senders and receivers must use these exact
	 * keys.
	 */
	private static final String EXTRA_PREFIX = PACKAGE_NAME_PREFIX + "PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	/**
	 * One day in seconds. onHandleIntent multiplies it by 1000 (86,400,000 ms) when a LOAD intent
	 * carries no max-age extra.
	 */
	private static final long   DEFAULT_MAX_AGE_SECS    = 60 * 60 * 24;
	
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled = false;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Creates the service, naming its worker thread after this class.
	 */
	public Audioplayer_1600756770_bfcd0a46a4_PlaylistManager()
	{
		super(CLASS_NAME);
	}
	
	/**
	 * Factory method that, given a filename (as a String), creates and returns an Intent ready
	 * to be executed and pre-configured to have the associated PlaylistManager load a playlist
	 * from that file.
	 * 
	 * @param context
	 * @param filename
	 * @return An Intent configured to have the associated PlaylistManager load the specified
	 * playlist.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent loadIntent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1600756770_bfcd0a46a4_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so any saved playlist
		// loads whatever its timestamp.
		long maxAgeMillis = 0L;
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
		return loadIntent;
	}
	
	/**
	 * Returns null when the file is missing, unreadable, stale, or the loader was cancelled or
	 * failed; the reason is left in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist loadedPlaylist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		
		if (playlistLoader != null)
		{
			try
			{
				// The time is taken before reading, so the age check does not count how long the
				// read took.
				long now = System.currentTimeMillis();
				playlistLoader.read(this, filename);
				if ( ! playlistLoader.isCancelled() && ! playlistLoader.hasFailed())
				{
					long age = now - playlistLoader.timestamp;
					if (maxAgeMillis > 0L)
					{
						// A timestamp in the future (negative age) counts as stale, like one older
						// than maxAgeMillis.
						if (age < 0 || age > maxAgeMillis)
						{
							setStatus(PlaylistStatus.STALE);
							return loadedPlaylist;
						}
					}
					loadedPlaylist = playlistLoader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(loadedPlaylist);
				}
				else if (playlistLoader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}
	
	/**
	 * Read the most-recently-written value of the recorded playlist status.
	 * @param context
	 * @return The current value of the recorded playlist status, or 
	 * PlaylistStatus.UNKNOWN if it cannot be determined (no recorded value). 
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		// Read most-recently-written value of currently-set Playlist Status.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = 
			context.getSharedPreferences(LS_PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_PREF_KEY))
		{
			// The stored string must be a PlaylistStatus constant name; valueOf throws
			// IllegalArgumentException for any other string.
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF_KEY, 
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlistInput)
	{
		currentPlaylist = playlistInput;
	}
	
	/**
	 * Given a Playlist and a filename String, writes the Playlist to the specified file
	 * and broadcasts the result.
	 * 
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// An empty or null filename never reaches the loader; it is reported as ERROR_SAVING.
		if (playlist == null || filename == null || "".equals(filename))
		{
			// Status must be set before broadcastError, which copies the current status into the
			// error intent.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		
		if (playlistLoader != null)
		{
			try
			{
				playlistLoader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * Set (via the status var) and persist the current playlist status.
	 * 
	 * @param newStatus
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		// commit() writes synchronously, so the static readers (isExpanding and the others), which
		// read the preference instead of this field, see the new value once this returns.
		writeStatusPref(STATUS_PREF_KEY, newStatus);
	}
	
	/**
	 * Sends a "playlist saved" message to any listening intent handlers.
	 * @param playlistFilename
	 */
	private void broadcastPlaylistSaved(String playlistFilename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Writes a status value to the store with the specified key.
	 * 
	 * @param name	String key name for the preference.
	 * @param status	PlaylistStatus instance representing the value to write. 
	 */
	private void writeStatusPref(String name, PlaylistStatus status)
	{
		SharedPreferences sp = 
				this.getSharedPreferences(
						LS_PREF_NAME, MODE_PRIVATE);
		if ( sp != null)
		{
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null)
			{
				spe.putString(name, status.name());
				spe.commit();
			}
		}
	}
	
	/**
	 * Sends an "error loading/saving/expanding playlist" message 
	 * to any listening intent handlers.
	 * @param playlistFilename
	 * @param playlistId
	 */
	private void broadcastError(String playlistFilename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status field as it is at call time, so callers set the status first.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFilename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Return the current playlist.
	 * 
	 * @return The current (static) Playlist instance.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Returns true if the recorded playlist status is EXPANDING.
	 * 
	 * @return
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns true if the Playlist instance is either currently being loaded or is being
	 * expanded.
	 * @param context
	 * @return
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns true if the Playlist instance is either currently being saved or is being
	 * expanded.
	 * @param context
	 * @return
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public void onCreate()
	{
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	public void onDestroy()
	{
		// While status is SAVING the loader is left alone; otherwise only running or pending
		// loader and expander work is cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null &&
				(playlistLoader.isRunning() || playlistLoader.isPending()))
		{
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * The IntentService calls this method from the default worker thread with the intent that 
	 * started the service. When this method returns, IntentService stops the service, as 
	 * appropriate.
	 * 
	 * Valid Actions:
	 *   LOAD: Loads a Playlist asset from a local file.
	 *   EXPAND: Expands the current Playlist with track data from resource arrays.
	 *   SAVE: Saves a Playlist asset to a local file.
	 * 
	 * @see #onStartCommand(Intent, int, int)
	 * 
	 * @param intent
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is persisted before the filename is checked, so isLoadingOrExpanding
				// reports true from the start of the request.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the default is one day (86,400,000 ms); createLoadIntent
				// always sends 0, which turns off the check.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						(1000L * DEFAULT_MAX_AGE_SECS));
				
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
					
					// Cancellation is checked before the result. A playlist that loaded but was
					// cancelled is reported as CANCELLED_LOADING, and currentPlaylist keeps its
					// old value.
					if (cancelled || 
							(playlistLoader != null &&
							 playlistLoader.isCancelled()) ||
							(playlistExpander != null &&
							 playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (loadedPlaylist != null)
					{
						if (loadedPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is set before the intent is handed on, so a receiver
							// calling getCurrentPlaylist() gets the new playlist.
							currentPlaylist = loadedPlaylist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is whatever loadPlaylist left, for example STALE,
						// NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist rawPlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;
				String playlistId = null;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				boolean saveAfterExpanding = false;
				String filename = null;
				
				// EXPAND works on the playlist kept from an earlier LOAD or setCurrentPlaylist
				// call; without one it fails at once.
				if (rawPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				else
				{
					playlistId = rawPlaylist.id;
					// All four resource ids are required: a missing extra gives 0, and
					// Resources.getStringArray(0) throws Resources.NotFoundException.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					filename = 
						intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off saving. A null filename still reads the flag,
					// and savePlaylist then reports ERROR_SAVING.
					if ("".equals(filename))
					{
						saveAfterExpanding = false;
					}
					else
					{
						saveAfterExpanding = 
								intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, rawPlaylist.id);
					}
					else if (rawPlaylist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							playlistExpander = 
								new Playlist.PlaylistExpander(rawPlaylist.id, rawPlaylist.name);
							if (playlistExpander != null)
							{
								String[] inputFiles;
								String[] inputTitles;
								String[] inputDescriptions;
								String[] inputTrackTypes;
		
								inputFiles = resources.getStringArray(filesResId);
								inputTitles = resources.getStringArray(titlesResId);
								inputDescriptions = resources.getStringArray(descriptionsResId);
								inputTrackTypes = resources.getStringArray(trackTypesResId);
								// The expander is built from id and name only, so the remaining
								// metadata is copied over from the raw playlist before expanding.
								playlistExpander.description =
										rawPlaylist.description;
								playlistExpander.artwork =
										rawPlaylist.artwork;
								playlistExpander.category =
										rawPlaylist.category;
								playlistExpander.tags =
										rawPlaylist.tags;
								expandedPlaylist = 
									playlistExpander
										.expand(inputFiles, inputTitles, inputDescriptions, inputTrackTypes)
										.build();
							}
						}
					}
				}
				
				if (playlistExpander != null && playlistExpander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else
				{
					if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if (expandedPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the intent is handed on, as in LOAD, so receivers
							// read the expanded playlist.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
						
						// Saving happens only after the EXPANDED broadcast, so status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
						{
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else if (!cancelled)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = 
					intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	/**
	 * Intercepts any CANCEL intent, canceling any background processing if applicable and
	 * stopping the service (and then calls the superclass implementation).
	 * 
	 * @see #onHandleIntent(Intent)
	 * 
	 * @param intent
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		// CANCEL is handled here on the main thread because onHandleIntent processes intents one
		// at a time; a queued CANCEL would only run after the current job finished.
		if ((intent != null))
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (playlistLoader != null)
				{
					playlistLoader.state = 
							Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				// The CANCEL intent is still passed to super and queued, and onHandleIntent
				// ignores it.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
}
