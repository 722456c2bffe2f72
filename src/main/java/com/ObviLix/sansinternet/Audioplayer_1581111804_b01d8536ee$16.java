package com.ObviLix.sansinternet;

// Listener for fetching the track info of an audio item
final class Audioplayer_1581111804_b01d8536ee$16 implements Fetcher.FetchListener
{
	final Audioplayer_1581111804_b01d8536ee outer;
	final AudioItem item;
	Audioplayer_1581111804_b01d8536ee$16(final Audioplayer_1581111804_b01d8536ee activity, AudioItem pItem)
	{
		outer = activity;
		item = pItem;
	}

	@Override
	public final void onStatus(String statusMessage, int errorCode)
    {
		// Keep the status message of a failed fetch
    	if (errorCode == -3)
    	{
    		// Codes -3 and -1 both keep the status message; any other code leaves
    		// fetchStatusMessage unchanged.
    		outer.fetchStatusMessage = statusMessage;
    	}
    	else if (errorCode == -1)
    	{
    		outer.fetchStatusMessage = statusMessage;
    	}
    }

	@Override
	public final void onFetched(FetchResult result)
    {
		// The fetch result is handed back to the activity together with the item it was requested
		// for.
		outer.applyFetchResult(item, result);
    }
}
