/*
 * Fills the owner's track fields once track info arrives, builds the info text from them and swaps
 * the reading dialog for the track info dialog.
 */
package com.fentaza.AlfarizkiDev;

final class Audioplayer_1600756768_4ffd86e254$17 implements TrackInfoCallback {
	final Audioplayer_1600756768_4ffd86e254 owner;
	final AudioItem item;

	Audioplayer_1600756768_4ffd86e254$17(final Audioplayer_1600756768_4ffd86e254 _owner, final AudioItem item) {
		owner = _owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.owner.removeDialog(AudioPlayerActivity.DIALOG_READING_TRACK_INFO);
		Audioplayer_1600756768_4ffd86e254.removeTrackInfoDialog(this.owner);
		this.owner.trackTitle = this.item.title;
		// A null result still shows the dialog, with blank artist, album and genre.
		if (trackInfo != null) {
			this.owner.trackArtist = trackInfo.artist;
			this.owner.trackAlbum = trackInfo.album;
			this.owner.trackGenre = trackInfo.genre;
		} else {
			this.owner.trackArtist = "";
			this.owner.trackAlbum = "";
			this.owner.trackGenre = "";
		}
		this.owner.trackComment = "";
		this.owner.trackUrl = this.item.url;
		// Must run after every track field above is set, because the text is built from them.
		Audioplayer_1600756768_4ffd86e254.composeTrackInfoText(this.owner);
		this.owner.showTrackInfo = true;
		Audioplayer_1600756768_4ffd86e254.closeMenu(this.owner);
		this.owner.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
	}
}
