/*
 * Runs blocking media work on AsyncTask worker threads and answers through callbacks on the main
 * thread. load prepares a MediaPlayer and always ends with onLoaded, preceded by onError when
 * there is no player. readTrackInfo gives exactly one of three answers. Both prefer the item's
 * local file, whose existence is checked at the time of each call.
 */
package com.fentaza.AlfarizkiDev;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;

/**
 * Loads items for playing and reads their track info off the main thread; answers on the main
 * thread.
 */
final class MediaLoader {
	/** The item has nothing to play. */
	static final int ERROR_NOTHING_TO_PLAY = -1;
	/** The player could not open or prepare the item. */
	static final int ERROR_UNABLE_TO_PREPARE = -3;

	interface ItemCallback {
		void onLoaded(LoadResult result);

		void onError(String message, int code);
	}

	private MediaLoader() {
	}

	static boolean hasLocalFile(final AudioItem item) {
		// True only when a path is set and the file exists at the moment of the check.
		return item.path != null && new File(item.path).exists();
	}

	/**
	 * Prepares a MediaPlayer on the item's local file when it exists, else on its url. On an error
	 * the callback hears onError, then onLoaded with a result without a player.
	 */
	static void load(final Context context, final AudioItem item, final ItemCallback callback) {
		new AsyncTask<Void, Void, LoadResult>() {
			private String message;
			private int code;

			@Override
			protected LoadResult doInBackground(final Void... none) {
				// The local file wins when it exists, and a path to a missing file falls back to
				// the url. With no url either, the message names the title.
				final String source = hasLocalFile(item) ? item.path : item.url;
				if (source == null || source.isEmpty()) {
					message = context.getString(R.string.unable_to_play, item.title);
					code = ERROR_NOTHING_TO_PLAY;
					return new LoadResult(null);
				}
				final MediaPlayer player = new MediaPlayer();
				try {
					player.setDataSource(source);
					// prepare blocks until the source is ready, which for a url can mean network
					// reads; that is why it runs on the worker thread.
					player.prepare();
					return new LoadResult(player);
				} catch (IOException | RuntimeException e) {
					// RuntimeException is caught too, since setDataSource and prepare throw it on
					// bad arguments or state. The failed player is released at once.
					player.release();
					message = context.getString(R.string.unable_to_play, source);
					code = ERROR_UNABLE_TO_PREPARE;
					return new LoadResult(null);
				}
			}

			@Override
			protected void onPostExecute(final LoadResult result) {
				// onError runs first, so its message is already delivered when onLoaded decides
				// what to show. onLoaded runs in every case.
				if (result.player == null) {
					callback.onError(message, code);
				}
				callback.onLoaded(result);
			}
		}.execute();
	}

	/**
	 * Reads artist, album, genre and year from the item's local file. Runs noLocalFile when the
	 * item has none, and failed when the file can't be read.
	 */
	static void readTrackInfo(final AudioItem item, final TrackInfoCallback callback,
			final Runnable noLocalFile, final Runnable failed) {
		new AsyncTask<Void, Void, TrackInfo>() {
			private boolean local;

			@Override
			protected TrackInfo doInBackground(final Void... none) {
				// Kept in a field so that onPostExecute can tell "no local file" from a failed
				// read, since both return null.
				local = hasLocalFile(item);
				if (!local) {
					return null;
				}
				final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				try {
					retriever.setDataSource(item.path);
					return new TrackInfo(read(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
							read(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
							read(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE),
							read(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR));
				} catch (RuntimeException e) {
					return null;
				} finally {
					try {
						retriever.release();
					} catch (IOException | RuntimeException e) {
						// Nothing is left to free.
					}
				}
			}

			@Override
			protected void onPostExecute(final TrackInfo info) {
				if (!local) {
					noLocalFile.run();
				} else if (info == null) {
					failed.run();
				} else {
					callback.onTrackInfo(info);
				}
			}
		}.execute();
	}

	private static String read(final MediaMetadataRetriever retriever, final int key) {
		final String value = retriever.extractMetadata(key);
		// extractMetadata gives null for a missing tag; returning an empty string instead lets
		// describe skip that line.
		return value != null ? value : "";
	}
}
