package com.ObviLix.sansinternet;

// ===========================================================================
	final class TrackFetchListener implements Fetcher.FetchListener {
	// ---------------------------------------------------------------------------

		// Constructors
		TrackFetchListener(final Audioplayer_1581110571_37f991d637 anOuter, final AudioItem anItem) {
			// Binds the listener to a single item, so each fetch result is applied to the item it
			// was started for.
			outer = anOuter;
			item = anItem;
		}

		/*(non-Javadoc)
		 * @see com.ObviLix.sansinternet.Fetcher.FetchListener#onFetched(com.ObviLix.sansinternet.FetchResult)
		 */
		@Override
		public final void onFetched(final FetchResult r) {
			// The result, failed ones too, goes back to the outer object together with the bound item.
			outer.applyFetchResult(item, r);
		}

		/*(non-Javadoc)
		 * @see com.ObviLix.sansinternet.Fetcher.FetchListener#onStatus(java.lang.String, int)
		 */
		@Override
		public final void onStatus(final String aStatusMsg, final int aCode) {
			// Fetch failed; the status message is kept only for HTTP_ERROR and IO_ERROR
			if (aCode == Fetcher.HTTP_ERROR || aCode == Fetcher.IO_ERROR)
				outer.fetchErrorMessage = aStatusMsg;
		}
		
		// Members
		private final Audioplayer_1581110571_37f991d637 outer;
		private final AudioItem item;
	}
