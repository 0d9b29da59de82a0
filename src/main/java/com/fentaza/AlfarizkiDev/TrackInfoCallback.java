/*
 * A single-method listener through which a TrackInfo result is handed over.
 */
package com.fentaza.AlfarizkiDev;

interface TrackInfoCallback {
	void onTrackInfo(TrackInfo info);
}
