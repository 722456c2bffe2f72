/*
 * Shows the bound item's title and description with every other track field blank, then marks the
 * info ready and swaps dialog 3 for dialog 2; unlike TrackInfoCallback it takes no track info and
 * resets playback before filling the fields.
 */
package com.ObviLix.sansinternet;

// ===========================================================================
	final class TrackInfoRunnable implements Runnable {
	// ---------------------------------------------------------------------------

		// Constructors
		TrackInfoRunnable(final Audioplayer_1581110571_37f991d637 anOuter, final AudioItem anItem) {
			outer = anOuter;
			item = anItem;
		}
		
		@Override
		public final void run() {
			outer.removeDialog(3);
			outer.clearTrackInfo();
			outer.resetPlayback();
			outer.trackTitle = item.title;
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
			outer.trackComment = "";
			outer.trackDescription = item.description;
			outer.updateUi();
			outer.trackInfoReady = true;
			outer.showDialog(2);
		}
		
		// Members
		private final Audioplayer_1581110571_37f991d637 outer;
		private final AudioItem item;
	}
