/*
 * An immutable value of four strings, artist, album, genre and year, all fixed by the constructor.
 */
package com.fentaza.AlfarizkiDev;

/**
 * Metadata read from an audio file; a field the file lacks is "".
 */
final class TrackInfo {
	final String artist;
	final String album;
	final String genre;
	final String year;

	TrackInfo(final String artist, final String album, final String genre, final String year) {
		this.artist = artist;
		this.album = album;
		this.genre = genre;
		this.year = year;
	}
}
