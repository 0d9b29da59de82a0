package com.fentaza.AlfarizkiDev;

import android.widget.Toast;

final class Audioplayer_1600756768_4ffd86e254$19 implements Runnable {
	final Audioplayer_1600756768_4ffd86e254 owner;

	Audioplayer_1600756768_4ffd86e254$19(final Audioplayer_1600756768_4ffd86e254 _owner) {
		owner = _owner;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(AudioPlayerActivity.DIALOG_READING_TRACK_INFO);
		// Dialog 3 is removed first so it does not stay open over the message.
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
