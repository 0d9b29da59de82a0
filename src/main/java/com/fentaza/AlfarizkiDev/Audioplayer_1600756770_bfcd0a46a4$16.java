/*
 * Item callback bound to one player and one AudioItem. onLoaded passes both, with the result, to
 * the player's static onItemLoaded, while onError keeps only the message for the two listed error
 * codes.
 */
package com.fentaza.AlfarizkiDev;

final class Audioplayer_1600756770_bfcd0a46a4$16 implements MediaLoader.ItemCallback {

    Audioplayer_1600756770_bfcd0a46a4$16(Audioplayer_1600756770_bfcd0a46a4 player, AudioItem audioItem) {
        this.outer = player;
        this.item = audioItem;
    }

    final Audioplayer_1600756770_bfcd0a46a4 outer;
    final AudioItem item;

    @Override
    public final void onError(String message, int code) {

        // Remember the message for codes -3 and -1
        if (code == MediaLoader.ERROR_UNABLE_TO_PREPARE ||
                code == MediaLoader.ERROR_NOTHING_TO_PLAY) {

            // Messages for other codes are dropped without any record.
            outer.lastError = message;
        }
    }

    @Override
    public final void onLoaded(LoadResult result) {
        Audioplayer_1600756770_bfcd0a46a4.onItemLoaded(outer, item, result);
    }
}
