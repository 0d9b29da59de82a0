/*
 * Fills in both hooks of AudioPlayerActivity by handing this screen and its item to companion
 * callback objects. It also offers static helpers that take the screen as owner. onItemLoaded
 * plays, using lastError as the error text. composeTrackInfoText builds trackInfoText with year as
 * the third label and the path as the last line.
 */
package com.fentaza.AlfarizkiDev;

/**
 * A player screen: plays the audio it is opened with; its track info shows the title, artist,
 * album and year, and its path.
 */
public class Audioplayer_1600756770_bfcd0a46a4 extends AudioPlayerActivity {
	/**
	 * Used by play as the toast text when loading yields no player.
	 */
	String lastError;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoComment;
	String trackInfoPath;
	boolean trackInfoVisible;

	@Override
	MediaLoader.ItemCallback itemCallback(final AudioItem item) {
		return new Audioplayer_1600756770_bfcd0a46a4$16(this, item);
	}

	@Override
	void readTrackInfo(final AudioItem item) {
		// The three objects are MediaLoader's callback, its no-local-file runnable and its failure
		// runnable, in that order.
		MediaLoader.readTrackInfo(item, new Audioplayer_1600756770_bfcd0a46a4$17(this, item),
				new Audioplayer_1600756770_bfcd0a46a4$18(this, item), new Audioplayer_1600756770_bfcd0a46a4$19(this));
	}

	/** Plays the loaded item, or shows the message the item callback kept. */
	static void onItemLoaded(final Audioplayer_1600756770_bfcd0a46a4 owner, final AudioItem item, final LoadResult result) {
		owner.play(result, owner.lastError);
	}

	/** Composes dialog 2's text from the track info fields. */
	static void composeTrackInfoText(final Audioplayer_1600756770_bfcd0a46a4 owner) {
		// Example: title Song, artist X, empty album, year 2001, null comment and path
		// /sdcard/Music/s.mp3 give Song, the artist line, the year line, then the path. A null
		// path leaves out the last line.
		owner.trackInfoText = owner.describe(owner.trackInfoTitle, owner.trackInfoPath,
				R.string.artist, owner.trackInfoArtist, R.string.album, owner.trackInfoAlbum,
				R.string.year, owner.trackInfoYear, R.string.comment, owner.trackInfoComment);
	}

	/** Drops a dialog 2 built for earlier info, so that showDialog(2) builds it anew. */
	static void removeTrackInfoDialog(final Audioplayer_1600756770_bfcd0a46a4 owner) {
		owner.removeDialog(DIALOG_TRACK_INFO);
	}

	/** Closes the options menu, so that dialog 2 is not shown under it. */
	static void closeMenu(final Audioplayer_1600756770_bfcd0a46a4 owner) {
		owner.closeOptionsMenu();
	}
}
