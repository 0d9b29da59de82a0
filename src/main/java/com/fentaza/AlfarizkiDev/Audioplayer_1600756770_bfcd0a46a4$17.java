/*
 * Swaps the reading dialog for the track info dialog once track info arrives. It clears both
 * dialogs, fills the player's trackInfo fields from the item and the info, composes their text,
 * marks the info visible, closes the menu and shows DIALOG_TRACK_INFO.
 */
package com.fentaza.AlfarizkiDev;

final class Audioplayer_1600756770_bfcd0a46a4$17 implements TrackInfoCallback {

    Audioplayer_1600756770_bfcd0a46a4$17(Audioplayer_1600756770_bfcd0a46a4 player, AudioItem audioItem) {
        this.outer = player;
        this.item = audioItem;
    }

    final Audioplayer_1600756770_bfcd0a46a4 outer;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo info) {

        outer.removeDialog(AudioPlayerActivity.DIALOG_READING_TRACK_INFO);

        Audioplayer_1600756770_bfcd0a46a4.removeTrackInfoDialog(outer);

        outer.trackInfoTitle = item.title;

        // Fill the track info fields, blank when no info was received
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        }
        else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        // Comment and path never come from the info: comment is always blank, and path is the
        // item's own.
        outer.trackInfoComment = "";
        outer.trackInfoPath = item.path;

        Audioplayer_1600756770_bfcd0a46a4.composeTrackInfoText(outer);

        outer.trackInfoVisible = true;
        Audioplayer_1600756770_bfcd0a46a4.closeMenu(outer);

        outer.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
    }
}
