/*
 * Holds the latest playlist in a volatile static field, so any thread reads the last one stored.
 * Loading and expanding each replace it.
 */
package com.fentaza.AlfarizkiDev;

/**
 * Receives the playlists that the PlaylistManagers load and expand, and keeps the last one.
 */
final class AudioService
{
	static volatile Playlist playlist;

	static void onPlaylistLoaded(Playlist loadedPlaylist)
	{
		playlist = loadedPlaylist;
	}

	static void onPlaylistExpanded(Playlist expandedPlaylist)
	{
		playlist = expandedPlaylist;
	}
}
