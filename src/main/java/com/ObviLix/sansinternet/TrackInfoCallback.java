/*
 * Fills the outer player's track fields from the bound item and the returned info, then refreshes
 * the UI, marks the info ready, resets playback and swaps dialog 3 for dialog 2.
 */
package com.ObviLix.sansinternet;

// ===========================================================================
	final class TrackInfoCallback implements ExpandCallback {
	    // ---------------------------------------------------------------------------

		// Constructors
		TrackInfoCallback(final Audioplayer_1581110571_37f991d637 anOuter, final AudioItem anItem) {
			outer = anOuter;
			item = anItem;
		}
		
		/*(non-Javadoc)
		 * @see com.ObviLix.sansinternet.ExpandCallback#onTrackInfo(com.ObviLix.sansinternet.TrackInfo)
		 */
		@Override
		public final void onTrackInfo(final TrackInfo info) {
			outer.removeDialog(3);
			outer.clearTrackInfo();
			outer.trackTitle = item.title;
			// A null info leaves artist, album and year as empty strings, never null.
			if (info != null) {
				outer.trackArtist = info.artist;
				outer.trackAlbum = info.album;
				outer.trackYear = info.year;
			}
			else
			{
				outer.trackArtist = "";
				outer.trackAlbum = "";
				outer.trackYear = "";
			}
			outer.trackComment = "";
			outer.trackDescription = item.description;
			outer.updateUi();
			// The ready flag is set only after updateUi has run with the new values.
			outer.trackInfoReady = true;
			outer.resetPlayback();
			outer.showDialog(2);
		}
		
		// Members
		private final Audioplayer_1581110571_37f991d637 outer;
		private final AudioItem item;
	}
