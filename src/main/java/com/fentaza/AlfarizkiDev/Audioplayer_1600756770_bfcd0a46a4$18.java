/*
 * Shows the track info dialog for the item with only title and path filled, after removing the
 * reading dialog and closing the menu. Artist, album, year and comment are left blank.
 */
package com.fentaza.AlfarizkiDev;

final class Audioplayer_1600756770_bfcd0a46a4$18 implements Runnable {

    Audioplayer_1600756770_bfcd0a46a4$18(Audioplayer_1600756770_bfcd0a46a4 player, AudioItem audioItem) {
        this.outer = player;
        this.item = audioItem;
    }

    final Audioplayer_1600756770_bfcd0a46a4 outer;
    final AudioItem item;

    @Override
    public final void run() {

        outer.removeDialog(AudioPlayerActivity.DIALOG_READING_TRACK_INFO);

        Audioplayer_1600756770_bfcd0a46a4.removeTrackInfoDialog(outer);

        // Here closeMenu runs before the fields are filled and trackInfoVisible is set, the
        // reverse of $17.
        Audioplayer_1600756770_bfcd0a46a4.closeMenu(outer);

        // Update the track info fields
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoComment = "";
        outer.trackInfoPath = item.path;

        // composeTrackInfoText runs after every field is set, so it reads the blanks here and
        // never values left from an earlier item.
        Audioplayer_1600756770_bfcd0a46a4.composeTrackInfoText(outer);

        outer.trackInfoVisible = true;

        outer.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
    }
}
