package com.ObviLix.sansinternet;

// Shows the track dialog with the expanded track info of an audio item
final class Audioplayer_1581111804_b01d8536ee$17 implements ExpandCallback
{
	final Audioplayer_1581111804_b01d8536ee outer;
	final AudioItem item;

	Audioplayer_1581111804_b01d8536ee$17(final Audioplayer_1581111804_b01d8536ee activity, AudioItem pItem)
	{
		outer = activity;
		item = pItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.trackTitle = item.title;
		// A null info gives empty strings rather than nulls for the dialog fields.
		if (null != info)
		{
			outer.trackDescription = info.description;
			outer.trackPublicationDate = info.publicationDate;
			outer.trackFileSize = info.fileSize;
		}
		else
		{
			outer.trackDescription = "";
			outer.trackPublicationDate = "";
			outer.trackFileSize = "";
		}

		// Duration is always empty here, whether or not info arrived.
		outer.trackDuration = "" ;
		outer.trackUrl = item.url;
		outer.updateUi();
		// Set before showDialog(2) so that dialog sees the fields filled above.
		outer.trackInfoReady = true;
		outer.resetPlayback();
		outer.showDialog(2);
	}
}
