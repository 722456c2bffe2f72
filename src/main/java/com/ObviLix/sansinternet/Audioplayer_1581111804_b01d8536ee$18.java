package com.ObviLix.sansinternet;

final class Audioplayer_1581111804_b01d8536ee$18 implements Runnable
{
	final AudioItem item;
	final Audioplayer_1581111804_b01d8536ee outer;
	Audioplayer_1581111804_b01d8536ee$18(final Audioplayer_1581111804_b01d8536ee activity, AudioItem pItem)
	{
		outer = activity;
		item = pItem;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.resetPlayback();
		// Same fields as the info callback but without track info, so every detail except title
		// and URL is empty.
		outer.trackTitle = item.title ;
		outer.trackDescription = "" ;
		outer.trackPublicationDate = "" ;
		outer.trackFileSize = "" ;
		outer.trackDuration = "" ;
		outer.trackUrl = item.url;

		outer.updateUi();
        outer.trackInfoReady = true;
		outer.showDialog(2);
	}
}
