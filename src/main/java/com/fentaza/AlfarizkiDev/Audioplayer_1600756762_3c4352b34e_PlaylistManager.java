/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * choosing the job by the intent action. Each job moves a status through setStatus, which keeps it
 * in a field and also writes it to shared preferences, so the static is... helpers can read it
 * from any context. Results go out as local broadcasts. A playlist that loads or expands
 * successfully becomes the static currentPlaylist, which a later save or expand then works on.
 * Cancel intents are caught in onStartCommand on the main thread, where they flag the service and
 * mark the active loader or expander cancelled while a job may still be running.
 */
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

public class Audioplayer_1600756762_3c4352b34e_PlaylistManager extends IntentService {
    public static final String ACTION_LOAD = "com.fentaza.ExampleStudio.Audioplayer_1600756762_3c4352b34e.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.fentaza.ExampleStudio.Audioplayer_1600756762_3c4352b34e.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.fentaza.ExampleStudio.Audioplayer_1600756762_3c4352b34e.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.fentaza.ExampleStudio.Audioplayer_1600756762_3c4352b34e.PlaylistManager.action.CANCEL";

    public static final String STATUS_PREFERENCE = "STATUS";

    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.fentaza.ExampleStudio.Audioplayer_1600756762_3c4352b34e.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.fentaza.ExampleStudio.Audioplayer_1600756762_3c4352b34e.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.fentaza.ExampleStudio.Audioplayer_1600756762_3c4352b34e.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.fentaza.ExampleStudio.Audioplayer_1600756762_3c4352b34e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = "com.fentaza.ExampleStudio.Audioplayer_1600756762_3c4352b34e.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.fentaza.ExampleStudio.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.fentaza.ExampleStudio.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.fentaza.ExampleStudio.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fentaza.ExampleStudio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.fentaza.ExampleStudio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fentaza.ExampleStudio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.fentaza.ExampleStudio.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.fentaza.ExampleStudio.PlaylistManager.extra.PLAYLIST_ID";

    public static final String EXTRA_MAX_AGE_MILLISECS = "com.fentaza.ExampleStudio.PlaylistManager.extra.MAX_AGE_MILLISECS";


    /**
     * Static, so it is shared by every instance of the service and outlives a destroyed one; load
     * and expand set it, and save and expand read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onDestroy runs on the main thread while jobs update the status on the
     * worker thread; broadcastError copies its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced for each load or save; onStartCommand and onDestroy reach into it from the main
     * thread to cancel it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent on the main thread and read by jobs on the worker thread; nothing
     * here clears it again.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, which runs before any onHandleIntent call, so every broadcast method
     * can use it.
     */
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1600756762_3c4352b34e_PlaylistManager() {
        super("Audioplayer_1600756762_3c4352b34e_PlaylistManager");
    }

    /**
     * An age of 0 turns off the freshness check in loadPlaylist, unlike the one-day default that
     * onHandleIntent uses when the extra is absent.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1600756762_3c4352b34e_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the read was neither cancelled nor failed and the data is fresh
     * enough. Otherwise it returns null and leaves the status at STALE, NOT_FOUND or
     * ERROR_LOADING, or at LOADING if the read was cancelled.
     */
    private Playlist loadPlaylist(final String filename, final long maxDataAge) {
        Playlist rv = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The age is measured against the time before the read started, so time spent
                // reading does not count toward it.
                final long now = System.currentTimeMillis();
                this.loader.read(this, filename);
                // Only read the playlist if loading was neither cancelled nor failed
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    // Make sure that the playlist is not too old
                    final long dataAge = now - this.loader.timestamp;
                    // A max age of 0 or less accepts any timestamp. With the one-day default
                    // (86,400,000 ms), data written ten minutes earlier has an age of 600,000 and
                    // counts as FRESH. A timestamp in the future gives a negative age and counts
                    // as STALE.
                    if (maxDataAge <= 0 || (dataAge >= 0 && dataAge <= maxDataAge)) {
                        rv = this.loader.createPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent broadcasts
                        // BROADCAST_PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(rv);
                    } else {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                } else if (this.loader.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return rv;
    }

    /**
     * Reads the status that setStatus persisted, so it works from any context without the service
     * running. It gives UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final String PREFS_NAME = "com.fentaza.ExampleStudio.Audioplayer_1600756762_3c4352b34e.PlaylistManager";
        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (settings != null && settings.contains(STATUS_PREFERENCE)) {
            // valueOf throws IllegalArgumentException if the stored string is not the name of a
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(settings.getString(STATUS_PREFERENCE, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Matches the start of every ACTION_ and BROADCAST_ constant above, but not the EXTRA_ keys,
     * which use a shorter prefix.
     */
    public static String getActionPrefix() {
        return "com.fentaza.ExampleStudio.Audioplayer_1600756762_3c4352b34e.PlaylistManager.";
    }

    /**
     * Replaces the shared playlist that a later ACTION_SAVE writes and that ACTION_EXPAND starts
     * from.
     */
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audioplayer_1600756762_3c4352b34e_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * On success the status goes SAVING, then SAVED, followed by a saved broadcast. A null
     * playlist, a null or empty filename, or an IOException all fall through to ERROR_SAVING and
     * an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        try {
            if (playlist != null && filename != null && !"".equals(filename)) {
                this.setStatus(PlaylistStatus.SAVING);
                this.loader = new Playlist.PlaylistLoader(playlist);
                if (this.loader != null) {
                    this.loader.write(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);
                    this.broadcastPlaylistSaved(filename);
                    return;
                }
            }
        } catch (final IOException e) {
            e.printStackTrace();
        }
        // If not saved, indicate as such
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * Both the field and the preference are written on the calling thread before it returns, so
     * broadcastError called right after sees the new status.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatusPreference(STATUS_PREFERENCE, status);
    }

    private void broadcastPlaylistSaved(final String filename) {
        // Deliver intent to interested listeners that the playlist has been saved
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the same preferences file name as readStatus; the two must match for the static is...
     * helpers to see what is written here.
     */
    private void saveStatusPreference(final String preferenceId, final PlaylistStatus status) {
        // Record the status as a persistent preference,
        // in case this service is destroyed and restarted,
        // possibly before it finishes what it was doing
        final String PREFS_NAME = "com.fentaza.ExampleStudio.Audioplayer_1600756762_3c4352b34e.PlaylistManager";
        final SharedPreferences settings = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (settings != null) {
            // Get a stream for writing the preferences to persistent storage
            final SharedPreferences.Editor editor = settings.edit();
            // If able to get the editor
            if (editor != null) {
                // The enum name is stored so that readStatus can turn it back with valueOf.
                editor.putString(preferenceId, status.name());
                // Save preferences synchronously
                editor.commit();
            }
        }
    }

    /**
     * Extras whose values are null are left off, so receivers must handle a missing filename or
     * playlist id.
     */
    private void broadcastError(final String filename, final String playlistId) {
        // Set up result intent
        final Intent resultIntent = new Intent();
        resultIntent.setAction(BROADCAST_ERROR);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            resultIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(resultIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The is... helpers go through readStatus, so they report the last persisted status, including
     * one left by a destroyed instance.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An active load or save is marked cancelled unless the status is SAVING, so a save in
        // progress is left to finish.
        if (this.status != PlaylistStatus.SAVING
                && this.loader != null
                && (this.loader.isLoading() || this.loader.isSaving())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null
                && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Each branch sets a status before doing its work, so readers of the preference can
            // see that a job is under way.
            if (ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra, the default age limit is one day: 1000 * 60 * 60 * 24 =
                // 86,400,000 ms.
                final long maxDataAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = this.loadPlaylist(filename, maxDataAge);
                    // Any of the three cancel signals takes priority over a loaded playlist, which
                    // is then dropped and does not become current.
                    if (cancelled || (this.loader != null && this.loader.isCancelled()) ||
                            (this.expander != null && this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // After the playlist is loaded successfully, broadcast the fact
                        if (playlist != null) {
                            // Deliver intent to interested listeners that the playlist has been loaded
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is made current before the broadcast is sent, so a
                            // receiver that calls getCurrentPlaylist gets the new one.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // After the playlist couldn't be loaded, broadcast the fact
                        // Deliver intent to interested listeners that the playlist was not loaded
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // If the loader reported failure without throwing, the status here is
                        // ERROR_LOADING.
                        notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        this.broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                } else {
                    // If the file name is invalid, indicate that as such
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Takes a local copy so the whole job works on the same playlist even if
                // setCurrentPlaylist is called meanwhile.
                final Playlist originalPlaylist = currentPlaylist;
                String filename = null;
                String playlistId = null;
                if (originalPlaylist != null) {
                    playlistId = originalPlaylist.id;
                    // Get parameters
                    final int FILES_RES_ID =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int TITLES_RES_ID =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int DESCRIPTIONS_RES_ID =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int TRACK_TYPES_RES_ID =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename makes this true when the flag is set, because
                    // !"".equals(null) is true; savePlaylist then rejects the null name and
                    // reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !"".equals(filename) &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, originalPlaylist.id);
                    } else if (originalPlaylist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // Expand the playlist
                            this.expander = new Playlist.PlaylistExpander(
                                    originalPlaylist.id,
                                    originalPlaylist.name);
                            if (this.expander != null) {
                                final String[] files = resources.getStringArray(FILES_RES_ID);
                                final String[] titles = resources.getStringArray(TITLES_RES_ID);
                                final String[] descriptions = resources.getStringArray(DESCRIPTIONS_RES_ID);
                                final String[] trackTypes = resources.getStringArray(TRACK_TYPES_RES_ID);

                                // Metadata not passed to the PlaylistExpander constructor is
                                // copied over so the expanded playlist keeps it.
                                this.expander.description = originalPlaylist.description;
                                this.expander.artist = originalPlaylist.artist;
                                this.expander.imageUrl = originalPlaylist.imageUrl;
                                this.expander.genre = originalPlaylist.genre;
                                // The four arrays are passed to expand in a fixed order: files,
                                // titles, descriptions, track types.
                                expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during expand is reported as cancelled even if a playlist was
                    // produced.
                    if (this.expander != null && this.expander.isCancelled()) {
                        // Update persistent status
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    } else {
                        // A null result without a cancel flag is reported as ERROR_EXPANDING; if
                        // the service-wide cancel flag is set, nothing is broadcast here.
                        if (expandedPlaylist != null) {
                            this.setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            // After the expansion is done, deliver an event through the broadcast manager
                            if (expandedPlaylist != null) {
                                // Deliver intent to interested listeners that the playlist is expanded
                                final Intent expandedIntent = new Intent();
                                expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Made current before the broadcast, just as on load.
                                currentPlaylist = expandedPlaylist;
                                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                this.broadcastManager.sendBroadcast(expandedIntent);
                            }
                            // Saving comes after the expanded broadcast, so the status moves on
                            // from EXPANDED to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                // Save the playlist
                                this.savePlaylist(expandedPlaylist, filename);
                            }
                        } else if (!cancelled) {
                            // Indicate that expanding the playlist failed
                            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                            // Broadcast that error
                            this.broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // Indicate that expanding the playlist failed
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // Reached when there is no current playlist; playlistId is still null, so the
                    // error broadcast has no playlist id.
                    this.broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Get the playlist and filename
                this.setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; with none, savePlaylist reports
                // ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                this.savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here because onStartCommand runs on the main thread at once, while
            // onHandleIntent would only see the cancel after the running job ends.
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                // Cancel the loader, if active
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                // Cancel the expander, if active
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // Stop the service
                this.stopSelf();
            }
        }
        // The cancel intent is still queued through super, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
