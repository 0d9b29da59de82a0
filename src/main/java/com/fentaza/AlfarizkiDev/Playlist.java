/*
 * Models a playlist and moves it between memory and JSON files in app-private storage.
 * PlaylistLoader reads into a new Playlist or writes its own, keeping a volatile state that
 * another thread may set to CANCELLED. PlaylistExpander is itself a Playlist: it adds tracks from
 * parallel arrays once, and build copies it out. Metadata travels as nine-entry arrays indexed
 * like METADATA_KEYS.
 */
package com.fentaza.AlfarizkiDev;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: id, name, metadata and tracks. PlaylistLoader reads and writes it as JSON in an
 * app-private file; PlaylistExpander builds one with tracks taken from string arrays.
 */
public class Playlist
{
	/**
	 * The metadata keys, in the order of the fields below; the JSON file uses them as names.
	 */
	private static final String[] METADATA_KEYS = { "description", "artist", "imageUrl", "genre",
			"category", "author", "version", "artwork", "tags" };

	String id;
	String name;
	String description;
	String artist;
	String imageUrl;
	String genre;
	String category;
	String author;
	String version;
	String artwork;
	String tags;
	final List<Track> tracks = new ArrayList<Track>();

	public static final class Track
	{
		final String file;
		final String title;
		final String description;
		final String trackType;

		Track(String file, String title, String description, String trackType)
		{
			this.file = file;
			this.title = title;
			this.description = description;
			this.trackType = trackType;
		}
	}

	/**
	 * Returns a fresh array in METADATA_KEYS order, so index i pairs with key i; changing either
	 * order without the other mislabels fields in the file.
	 */
	String[] getMetadata()
	{
		return new String[] { description, artist, imageUrl, genre, category, author, version,
				artwork, tags };
	}

	/**
	 * Needs at least nine entries, read in the order getMetadata writes them; a shorter array
	 * throws ArrayIndexOutOfBoundsException after the fields before it are set.
	 */
	private void setMetadata(String[] values)
	{
		description = values[0];
		artist = values[1];
		imageUrl = values[2];
		genre = values[3];
		category = values[4];
		author = values[5];
		version = values[6];
		artwork = values[7];
		tags = values[8];
	}

	/**
	 * Reads and writes a Playlist file. state is set from outside to CANCELLED to stop it.
	 */
	public static class PlaylistLoader
	{
		public enum LoaderState { PENDING, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

		volatile LoaderState state = LoaderState.PENDING;
		/**
		 * Milliseconds since the epoch at which the file was written.
		 */
		long timestamp;
		private Playlist playlist;

		public PlaylistLoader()
		{
		}

		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		/**
		 * Reads the app-private file. A missing file throws FileNotFoundException and other read
		 * errors IOException; content that is no playlist leaves the loader failed.
		 */
		void read(Context context, String filename) throws IOException
		{
			state = LoaderState.LOADING;
			// The buffer is sized from the file length before opening; a missing file gives length
			// 0 and then openFileInput throws, and readFully throws EOFException if fewer bytes
			// arrive.
			byte[] bytes = new byte[(int) context.getFileStreamPath(filename).length()];
			try (DataInputStream in = new DataInputStream(context.openFileInput(filename)))
			{
				in.readFully(bytes);
			}
			catch (IOException e)
			{
				// Any read error, FileNotFoundException included, marks the loader failed before
				// it is rethrown.
				state = LoaderState.FAILED;
				throw e;
			}
			try
			{
				JSONObject json = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
				Playlist loaded = new Playlist();
				// id, tracks and timestamp are required: a missing one throws JSONException,
				// leaving the loader FAILED with its earlier playlist and timestamp; absent other
				// keys read as null.
				loaded.id = json.getString("id");
				loaded.name = json.optString("name", null);
				String[] metadata = new String[METADATA_KEYS.length];
				for (int i = 0; i < metadata.length; i++)
				{
					metadata[i] = json.optString(METADATA_KEYS[i], null);
				}
				loaded.setMetadata(metadata);
				JSONArray tracks = json.getJSONArray("tracks");
				for (int i = 0; i < tracks.length(); i++)
				{
					JSONObject track = tracks.getJSONObject(i);
					loaded.tracks.add(new Track(track.optString("file", null),
							track.optString("title", null), track.optString("description", null),
							track.optString("trackType", null)));
				}
				timestamp = json.getLong("timestamp");
				playlist = loaded;
				// Only a loader still LOADING moves to LOADED, so a CANCELLED set meanwhile
				// survives, though playlist and timestamp are already replaced.
				if (state == LoaderState.LOADING)
				{
					state = LoaderState.LOADED;
				}
			}
			catch (JSONException e)
			{
				state = LoaderState.FAILED;
			}
		}

		/**
		 * The playlist that was read, or the one this loader was made with.
		 */
		Playlist createPlaylist(Context context)
		{
			// context is unused; before a successful read this is the constructor's playlist, null
			// for the no-argument one.
			return playlist;
		}

		/**
		 * Writes the playlist to the app-private file, stamped with the current time.
		 */
		void write(Context context, String filename) throws IOException
		{
			state = LoaderState.SAVING;
			try
			{
				timestamp = System.currentTimeMillis();
				JSONObject json = new JSONObject();
				json.put("timestamp", timestamp);
				// org.json's put removes the key for a null value, so unset fields are left out of
				// the file and optString reads them back as null.
				json.put("id", playlist.id);
				json.put("name", playlist.name);
				String[] metadata = playlist.getMetadata();
				for (int i = 0; i < metadata.length; i++)
				{
					json.put(METADATA_KEYS[i], metadata[i]);
				}
				JSONArray tracks = new JSONArray();
				for (Track track : playlist.tracks)
				{
					tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
							.put("description", track.description)
							.put("trackType", track.trackType));
				}
				json.put("tracks", tracks);
				try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
				{
					out.write(json.toString().getBytes(StandardCharsets.UTF_8));
				}
				// Set without checking for a cancel, so a write that gets this far ends SAVED.
				state = LoaderState.SAVED;
			}
			catch (JSONException e)
			{
				state = LoaderState.FAILED;
				throw new IOException(e);
			}
			catch (IOException e)
			{
				state = LoaderState.FAILED;
				throw e;
			}
		}

		boolean hasFailed()
		{
			return state == LoaderState.FAILED;
		}

		boolean isCancelled()
		{
			return state == LoaderState.CANCELLED;
		}

		boolean isLoading()
		{
			return state == LoaderState.LOADING;
		}

		boolean isSaving()
		{
			return state == LoaderState.SAVING;
		}

		boolean isRunning()
		{
			return isLoading() || isSaving();
		}

		boolean isPending()
		{
			return state == LoaderState.PENDING;
		}
	}

	/**
	 * Builds a playlist with the given id, name and metadata (set on the expander as on a playlist),
	 * and one track per entry of the arrays given to expand.
	 */
	public static class PlaylistExpander extends Playlist
	{
		private enum ExpanderState { PENDING, RUNNING, DONE, CANCELLED }

		/**
		 * Moves PENDING to RUNNING to DONE once; cancel may set CANCELLED at any step, and
		 * volatile lets the expand loop see it from another thread.
		 */
		private volatile ExpanderState state = ExpanderState.PENDING;

		public PlaylistExpander(String id, String name)
		{
			this.id = id;
			this.name = name;
		}

		/**
		 * Adds a track for each file; a missing title, description or type is empty. Stops at the
		 * first track after a cancel.
		 */
		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
				String[] trackTypes)
		{
			// Checking and moving to RUNNING under the lock means only one call ever expands; a
			// repeat, or a call after cancel, returns with tracks unchanged.
			synchronized (this)
			{
				if (state != ExpanderState.PENDING)
				{
					return this;
				}
				state = ExpanderState.RUNNING;
			}
			// files alone sets the count, and state is read before every add; with 3 files and 1
			// title, tracks 2 and 3 get title "".
			for (int i = 0; i < files.length && state == ExpanderState.RUNNING; i++)
			{
				tracks.add(new Track(files[i], entry(titles, i), entry(descriptions, i),
						entry(trackTypes, i)));
			}
			synchronized (this)
			{
				// Under the lock so a cancel racing with the end is not overwritten by DONE.
				if (state == ExpanderState.RUNNING)
				{
					state = ExpanderState.DONE;
				}
			}
			return this;
		}

		private static String entry(String[] values, int index)
		{
			return index < values.length ? values[index] : "";
		}

		/**
		 * The expanded playlist, with the metadata set on this expander.
		 */
		Playlist build()
		{
			// The result gets its own list holding the same Track objects, so later adds to the
			// expander do not reach it.
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.name = name;
			playlist.setMetadata(getMetadata());
			playlist.tracks.addAll(tracks);
			return playlist;
		}

		synchronized void cancel()
		{
			state = ExpanderState.CANCELLED;
		}

		boolean isCancelled()
		{
			return state == ExpanderState.CANCELLED;
		}

		boolean isRunning()
		{
			return state == ExpanderState.RUNNING;
		}

		boolean isPending()
		{
			return state == ExpanderState.PENDING;
		}
	}
}
