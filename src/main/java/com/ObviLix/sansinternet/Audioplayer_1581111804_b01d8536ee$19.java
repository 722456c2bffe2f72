package com.ObviLix.sansinternet;

import android.widget.Toast;

final class Audioplayer_1581111804_b01d8536ee$19 implements Runnable
{
	final Audioplayer_1581111804_b01d8536ee outer;

	Audioplayer_1581111804_b01d8536ee$19(final Audioplayer_1581111804_b01d8536ee activity)
	{
		outer = activity;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is removed first so it does not stay open behind the long toast.
		outer.removeDialog(3);
    	Toast.makeText(outer,
        		R.string.unable_to_get_track_info,
             Toast.LENGTH_LONG).show();
	}
}
