/*
 * Fills in both hooks of AudioPlayerActivity by handing this screen and its item to companion
 * callback objects. It also offers static helpers that take the screen as owner. onItemLoaded
 * plays, using lastErrorMessage as the error text. composeTrackInfoText builds trackInfoText with
 * genre as the third label and the url as the last line.
 */
package com.fentaza.AlfarizkiDev;

/**
 * A player screen: plays the audio it is opened with; its track info shows the title, artist,
 * album and genre, and its url.
 */
public class Audioplayer_1600756768_4ffd86e254 extends AudioPlayerActivity {
	/**
	 * Used by play as the toast text when loading yields no player.
	 */
	String lastErrorMessage;
	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackGenre;
	String trackComment;
	String trackUrl;
	boolean showTrackInfo;

	@Override
	MediaLoader.ItemCallback itemCallback(final AudioItem item) {
		return new Audioplayer_1600756768_4ffd86e254$16(this, item);
	}

	@Override
	void readTrackInfo(final AudioItem item) {
		// The three objects are MediaLoader's callback, its no-local-file runnable and its failure
		// runnable, in that order.
		MediaLoader.readTrackInfo(item, new Audioplayer_1600756768_4ffd86e254$17(this, item),
				new Audioplayer_1600756768_4ffd86e254$18(this, item), new Audioplayer_1600756768_4ffd86e254$19(this));
	}

	/** Plays the loaded item, or shows the message the item callback kept. */
	static void onItemLoaded(final Audioplayer_1600756768_4ffd86e254 owner, final AudioItem item, final LoadResult result) {
		owner.play(result, owner.lastErrorMessage);
	}

	/** Composes dialog 2's text from the track info fields. */
	static void composeTrackInfoText(final Audioplayer_1600756768_4ffd86e254 owner) {
		owner.trackInfoText = owner.describe(owner.trackTitle, owner.trackUrl,
				R.string.artist, owner.trackArtist, R.string.album, owner.trackAlbum,
				R.string.genre, owner.trackGenre, R.string.comment, owner.trackComment);
	}

	/** Drops a dialog 2 built for earlier info, so that showDialog(2) builds it anew. */
	static void removeTrackInfoDialog(final Audioplayer_1600756768_4ffd86e254 owner) {
		owner.removeDialog(DIALOG_TRACK_INFO);
	}

	/** Closes the options menu, so that dialog 2 is not shown under it. */
	static void closeMenu(final Audioplayer_1600756768_4ffd86e254 owner) {
		owner.closeOptionsMenu();
	}
}
