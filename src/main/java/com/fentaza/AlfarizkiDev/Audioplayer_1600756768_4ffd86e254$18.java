/*
 * Shows the track info dialog with only the item's title and URL, clearing every other track
 * field.
 */
package com.fentaza.AlfarizkiDev;

final class Audioplayer_1600756768_4ffd86e254$18 implements Runnable {
	final Audioplayer_1600756768_4ffd86e254 owner;
	final AudioItem item;

	Audioplayer_1600756768_4ffd86e254$18(final Audioplayer_1600756768_4ffd86e254 _owner, final AudioItem item) {
		owner = _owner;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(AudioPlayerActivity.DIALOG_READING_TRACK_INFO);
		Audioplayer_1600756768_4ffd86e254.removeTrackInfoDialog(this.owner);
		Audioplayer_1600756768_4ffd86e254.closeMenu(this.owner);
		this.owner.trackTitle = this.item.title;
		this.owner.trackArtist = "";
		this.owner.trackAlbum = "";
		this.owner.trackGenre = "";
		this.owner.trackComment = "";
		this.owner.trackUrl = this.item.url;
		// The text is built only after the fields are reset, so it has no metadata from an earlier
		// track.
		Audioplayer_1600756768_4ffd86e254.composeTrackInfoText(this.owner);
		this.owner.showTrackInfo = true;
		this.owner.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
	}
}
