/*
 * Forwards a finished media load to the owner's static onItemLoaded, together with the item it was
 * created for. On error it keeps the message in the owner's lastErrorMessage only for the two
 * listed error codes.
 */
package com.fentaza.AlfarizkiDev;

final class Audioplayer_1600756768_4ffd86e254$16 implements MediaLoader.ItemCallback {
	final Audioplayer_1600756768_4ffd86e254 owner;
	final AudioItem item;

	Audioplayer_1600756768_4ffd86e254$16(final Audioplayer_1600756768_4ffd86e254 _owner, final AudioItem item) {
		owner = _owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(final LoadResult loadResult) {
		Audioplayer_1600756768_4ffd86e254.onItemLoaded(this.owner, this.item, loadResult);
	}

	@Override
	public final void onError(final String message, final int errorCode) {
		// Any other error code is dropped without a record.
		if (errorCode == MediaLoader.ERROR_UNABLE_TO_PREPARE
				|| errorCode == MediaLoader.ERROR_NOTHING_TO_PLAY) {
			this.owner.lastErrorMessage = message;
		}
	}
}
