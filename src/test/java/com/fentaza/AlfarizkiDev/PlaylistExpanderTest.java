/*
 * Checks that a PlaylistExpander cancelled before expand builds a playlist with no tracks and
 * reports itself cancelled and not running.
 */
package com.fentaza.AlfarizkiDev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlaylistExpanderTest
{
	@Test
	public void aCancelledExpanderAddsNoTracksAndStaysCancelled()
	{
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
		// Cancelled before expand, so the single entry of the four parallel arrays must be
		// skipped.
		expander.cancel();
		Playlist playlist = expander.expand(new String[] { "a.mp3" }, new String[] { "A" },
				new String[] { "" }, new String[] { "audio" }).build();
		assertTrue(expander.isCancelled());
		assertFalse(expander.isRunning());
		assertEquals(0, playlist.tracks.size());
	}
}
