/*
 * Carries the outcome of MediaLoader.load to play; a non-null player is already prepared.
 */
package com.fentaza.AlfarizkiDev;

import android.media.MediaPlayer;

/**
 * The end of loading an item: the prepared player, or null when it could not be loaded.
 */
final class LoadResult {
	final MediaPlayer player;

	LoadResult(final MediaPlayer player) {
		this.player = player;
	}
}
