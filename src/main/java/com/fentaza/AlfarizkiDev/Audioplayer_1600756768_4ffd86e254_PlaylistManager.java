/*
 * Runs playlist loading, expansion and saving in the background. IntentService hands queued
 * intents to onHandleIntent one at a time on a worker thread, while onStartCommand sees cancel
 * requests on the main thread and signals the active loader or expander. Each step calls
 * setStatus, which updates the volatile status field and commits it to private SharedPreferences,
 * where readStatus and the isLoading, isExpanding and isSaving helpers read it. Outcomes go out as
 * local broadcasts carrying a filename, playlist id or status name. Successful loads and
 * expansions store the playlist in the static currentPlaylist, which EXPAND and SAVE then read as
 * their input.
 */
package com.fentaza.AlfarizkiDev;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1600756768_4ffd86e254_PlaylistManager extends IntentService {

    /**
     * Actions the service accepts. createLoadIntent builds the LOAD form, and CANCEL is acted on
     * only in onStartCommand, since onHandleIntent has no branch for it.
     */
    private static final String ACTION_LOAD =
            "com.fentaza.SampleAuthor.Audioplayer_1600756768_4ffd86e254.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.fentaza.SampleAuthor.Audioplayer_1600756768_4ffd86e254.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.fentaza.SampleAuthor.Audioplayer_1600756768_4ffd86e254.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.fentaza.SampleAuthor.Audioplayer_1600756768_4ffd86e254.PlaylistManager.action.CANCEL";

    /**
     * Actions of the local broadcasts sent back to receivers. Every BROADCAST_ERROR carries
     * EXTRA_STATUS, because broadcastError always attaches it.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.fentaza.SampleAuthor.Audioplayer_1600756768_4ffd86e254.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.fentaza.SampleAuthor.Audioplayer_1600756768_4ffd86e254.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.fentaza.SampleAuthor.Audioplayer_1600756768_4ffd86e254.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.fentaza.SampleAuthor.Audioplayer_1600756768_4ffd86e254.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            "com.fentaza.SampleAuthor.Audioplayer_1600756768_4ffd86e254.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a shorter prefix than the actions, so senders and receivers must use these
     * constants rather than build the names.
     */
    private static final String EXTRA_FILENAME =
            "com.fentaza.SampleAuthor.PlaylistManager.extra.FILENAME";
    /**
     * Maximum accepted age of the stored copy. Zero or below accepts any age, as checked in
     * loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.fentaza.SampleAuthor.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            "com.fentaza.SampleAuthor.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.fentaza.SampleAuthor.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
            "com.fentaza.SampleAuthor.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.fentaza.SampleAuthor.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.fentaza.SampleAuthor.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.fentaza.SampleAuthor.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.fentaza.SampleAuthor.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * SharedPreferences file and key that hold the last status name, written by saveStatus and
     * read by readStatus.
     */
    private static final String PREFS_NAME =
            "com.fentaza.SampleAuthor.Audioplayer_1600756768_4ffd86e254.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * Used when a LOAD intent has no max-age extra: 86400000 ms = 24 × 60 × 60 × 1000, one day.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Set in onCreate, so it exists before any onHandleIntent call sends a broadcast.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;   // Broadcast manager

    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread. The error and not-loaded broadcasts send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced by each loadPlaylist and savePlaylist call. onStartCommand and onDestroy cancel it
     * by writing its state field directly.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Created anew for each expansion, and cancelled through cancel() by onStartCommand and
     * onDestroy.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set by a CANCEL intent and never reset in this class. Every later LOAD or EXPAND handled by
     * the same service instance therefore reports a cancelled result.
     */
    private volatile boolean cancelled;

    /**
     * Static so it outlives the service instance, which IntentService stops once its queue is
     * empty. getCurrentPlaylist and setCurrentPlaylist expose it within the package.
     */
    private static Playlist currentPlaylist;


    public Audioplayer_1600756768_4ffd86e254_PlaylistManager() {

        // IntentService needs a name for its worker thread, and the class name is used.
        super("Audioplayer_1600756768_4ffd86e254_PlaylistManager");
    }


    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // The flag covers the gap before a loader or expander exists. onHandleIntent
                // checks it after loading and before expanding.
                cancelled = true;

                if (loader != null) {
                    // The loader is cancelled by writing its state, whereas the expander is asked
                    // through cancel().
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        // Every intent, CANCEL included, is passed to super so IntentService queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {

        // While the status is SAVING, the loader is doing a write and is left untouched. In any
        // other status a running or pending loader is cancelled, and a running or pending expander
        // is cancelled either way.
        if (status != PlaylistStatus.SAVING) {

            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            // Loading
            if (ACTION_LOAD.equals(action)) {

                // Status = LOADING
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent sends 0 here, which accepts a playlist of any age. Only intents
                // without the extra get the one-day default.
                final long maxAge = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // A null or empty filename skips loading and reports ERROR_LOADING with no
                // playlist id.
                if (filename != null && !"".equals(filename)) {

                    // loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself, and
                    // returns null in every case but FRESH.
                    final Playlist playlist = loadPlaylist(filename, maxAge);

                    // Check whether the playlist load was cancelled for any reason
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {

                        // Status = CANCELLED_LOADING
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        // Cancellation wins over a returned playlist: even a fresh one is dropped,
                        // and the error broadcast carries CANCELLED_LOADING.
                        broadcastError(filename, null);
                    }

                    else if (playlist != null) {

                        // broadcastLoaded also makes this playlist current, so later EXPAND and
                        // SAVE intents act on it.
                        broadcastLoaded(filename, playlist);
                    }

                    else {
                        // Without a playlist or a cancel, loadPlaylist has set STALE, NOT_FOUND or
                        // ERROR_LOADING. That status is sent as NOT_LOADED rather than as an
                        // error.
                        final Intent notFoundIntent = new Intent();
                        notFoundIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notFoundIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notFoundIntent.putExtra(EXTRA_STATUS, status.name());
                        notFoundIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(notFoundIntent);
                    }
                }
                else {

                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                }
            }

            else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Expansion needs a current playlist left by an earlier load, expand or
                // setCurrentPlaylist. Without one it reports ERROR_EXPANDING with neither a
                // filename nor an id.
                Playlist originalPlaylist = currentPlaylist;

                String originalPlaylistId = null;

                Playlist expandedPlaylist = null;

                if (originalPlaylist != null) {
                    originalPlaylistId = originalPlaylist.id;

                    // Each resource extra defaults to 0 when absent, and getStringArray throws
                    // Resources.NotFoundException for an id that names no array.
                    final int filesResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filenameIfSave = intent.getStringExtra(
                            EXTRA_FILENAME);
                    // Saving needs the SAVE_AFTER_EXPANDING flag and a filename other than empty.
                    // A null filename passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filenameIfSave) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel raised before this point stops the request before any resources are
                    // read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, originalPlaylist.id);

                        expandedPlaylist = null;
                    }

                    else if (originalPlaylist != null) {

                        final Resources res = getResources();

                        if (res != null) {
                            // The expanded playlist is built from the original's id and name, the
                            // metadata copied below and the four resource arrays.
                            expander = new Playlist.PlaylistExpander(
                                    originalPlaylist.id, originalPlaylist.name);
                            if (expander != null) {

                                final String[] filenames = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);

                                expander.description = originalPlaylist.description;
                                expander.category = originalPlaylist.category;
                                expander.author = originalPlaylist.author;
                                expander.version = originalPlaylist.version;

                                expandedPlaylist = expander
                                        .expand(filenames, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Checked after the build because cancel() can arrive from the main thread
                    // while expand runs. A built playlist is then discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, originalPlaylistId);

                        expandedPlaylist = null;
                    }

                    else if (expandedPlaylist != null) {

                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService and the broadcast both get the expanded playlist.
                        // broadcastExpanded makes the expanded one current before the optional save.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastExpanded(expandedPlaylist);

                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filenameIfSave);
                        }
                    }
                    else if (!cancelled) {
                        // Reached when no playlist was produced and no cancel was raised, for
                        // example when getResources returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, originalPlaylistId);
                    }
                }

                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            }

            else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                // SAVE writes whatever playlist is current. With none, or with a null or empty
                // filename, savePlaylist reports ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
        }
    }

    /**
     * Loads filename through a new PlaylistLoader and returns a playlist only when the stored copy
     * is young enough. A max age of 0 or less accepts any age. Sets NOT_FOUND or ERROR_LOADING on
     * exceptions, ERROR_LOADING when the loader failed, and STALE when too old.
     */
    private Playlist loadPlaylist(String filename, long loadMaxAgeMillisecs) {

        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {

            try {
                // now is taken before read, so the time spent reading is not counted in the cache
                // age.
                long now = System.currentTimeMillis();

                loader.read(this, filename);

                // A loader cancelled during read leaves the status at LOADING and returns null,
                // and onHandleIntent then reports the cancellation.
                if (!loader.isCancelled()) {
                    if (!loader.hasFailed()) {

                        // Example: with a max age of 86400000 and a timestamp 90000000 ms before
                        // now, the age exceeds the limit and gives STALE. A timestamp later than
                        // now gives a negative age, which is also STALE unless the max age is 0 or
                        // below.
                        long cacheAgeMillisecs = now - loader.timestamp;

                        if (loadMaxAgeMillisecs <= 0L ||
                                (cacheAgeMillisecs >= 0L && cacheAgeMillisecs <= loadMaxAgeMillisecs)) {

                            playlist = loader.createPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);

                            // AudioService is told only about a fresh playlist, before the caller
                            // broadcasts it.
                            AudioService.onPlaylistLoaded(playlist);
                        }
                        else {

                            setStatus(PlaylistStatus.STALE);
                        }
                    }
                    else {

                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }

            } catch (FileNotFoundException e) {

                // FileNotFoundException extends IOException, so it is caught first to set
                // NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {

                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Writes through a new PlaylistLoader that also becomes the loader field, so onDestroy sees
     * SAVING and leaves it alone. Success broadcasts SAVED and returns early. A null playlist, a
     * null or empty filename, or an IOException all fall through to ERROR_SAVING, with the
     * filename in the error broadcast when it is not null.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    broadcastSaved(filename);
                    return;

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Does nothing for a null playlist. Otherwise it sets currentPlaylist before sending, so a
     * receiver calling getCurrentPlaylist sees the new one.
     */
    private void broadcastLoaded(String filename, Playlist playlist) {

        if (playlist != null) {

            final Intent loadedIntent = new Intent();
            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

            currentPlaylist = playlist;

            loadedIntent.putExtra(EXTRA_FILENAME, filename);
            loadedIntent.putExtra(
                    EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(loadedIntent);
        }
    }

    private void broadcastSaved(String filename) {

        final Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);

        savedIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * Works like broadcastLoaded but carries only the playlist id, with no filename.
     */
    private void broadcastExpanded(Playlist playlist) {

        if (playlist != null) {

            final Intent expandedIntent = new Intent();
            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

            currentPlaylist = playlist;

            expandedIntent.putExtra(
                    EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(expandedIntent);
        }
    }

    /**
     * status is read when the broadcast is built, so each caller calls setStatus first. filename
     * and id are added only when not null, so receivers must allow either to be missing.
     */
    private void broadcastError(String filename, String playlistId) {

        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        errorIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Every change is stored at once, so other components can poll it through readStatus even for
     * states that send no broadcast, such as LOADING or EXPANDING.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;

        saveStatus(KEY_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {

        final SharedPreferences sharedPreferences = getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);

        if (sharedPreferences != null) {

            final SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null) {
                editor.putString(key, status.name());

                // commit writes synchronously on the worker thread, so the stored status is up to
                // date before the next broadcast is built.
                editor.commit();
            }
        }
    }

    /**
     * A max age of 0 turns off the age check, so a load started this way accepts any stored copy
     * that reads without failure.
     */
    static Intent createLoadIntent(Context context, String filename) {

        final Intent loadIntent = new Intent(
                ACTION_LOAD, null, context, Audioplayer_1600756768_4ffd86e254_PlaylistManager.class);

        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return loadIntent;
    }

    /**
     * Returns UNKNOWN when nothing is stored. A stored name that matches no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);

        if (sharedPreferences != null && sharedPreferences.contains(KEY_STATUS)) {

            status = PlaylistStatus.valueOf(
                    sharedPreferences.getString(KEY_STATUS,
                            PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * isLoading and isSaving both count EXPANDING as busy, so during an expansion each of them
     * returns true.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * The prefix of the action and broadcast names above, for callers that build or match them.
     */
    public static String getActionPrefix() {

        return "com.fentaza.SampleAuthor.Audioplayer_1600756768_4ffd86e254.PlaylistManager.";
    }
}
