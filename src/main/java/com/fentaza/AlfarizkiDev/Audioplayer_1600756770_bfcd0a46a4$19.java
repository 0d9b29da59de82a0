/*
 * Drops the reading-track-info dialog and shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.fentaza.AlfarizkiDev;

import android.widget.Toast;

final class Audioplayer_1600756770_bfcd0a46a4$19 implements Runnable {

    Audioplayer_1600756770_bfcd0a46a4$19(Audioplayer_1600756770_bfcd0a46a4 player) {
        this.outer = player;
    }

    final Audioplayer_1600756770_bfcd0a46a4 outer;

    @Override
    public final void run() {
        outer.removeDialog(AudioPlayerActivity.DIALOG_READING_TRACK_INFO);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
