/*
 * Holds one playable audio as final fields; AudioPlayerActivity builds it from its Intent and
 * MediaLoader reads it.
 */
package com.fentaza.AlfarizkiDev;

/**
 * An audio to play: its title, its url as given, and the local file's path (null when none).
 */
final class AudioItem {
	final String title;
	final String url;
	final String path;

	AudioItem(final String title, final String url, final String path) {
		this.title = title;
		this.url = url;
		this.path = path;
	}
}
