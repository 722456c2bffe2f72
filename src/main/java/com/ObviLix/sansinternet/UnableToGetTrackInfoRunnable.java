/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.ObviLix.sansinternet;

// ===========================================================================
	final class UnableToGetTrackInfoRunnable implements Runnable {
		// ---------------------------------------------------------------------------

			// Constructors
			UnableToGetTrackInfoRunnable(final Audioplayer_1581110571_37f991d637 anOuter) {
				outer = anOuter;
			}
			
			@Override
			public void run() {
				outer.removeDialog(3);
				// The outer object is passed as the toast's Context, so it must be a Context
				// subclass.
				android.widget.Toast.makeText(outer, R.string.unable_to_get_track_info, android.widget.Toast.LENGTH_LONG).show();
			}
			
			// Members
			private final Audioplayer_1581110571_37f991d637 outer;
		}
