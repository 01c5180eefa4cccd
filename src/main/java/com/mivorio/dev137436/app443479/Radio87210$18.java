package com.mivorio.dev137436.app443479;

import android.widget.Toast;

final class Radio87210$18 implements Runnable
{
	final Radio87210 radio;

	Radio87210$18(Radio87210 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is removed on failure too, then a toast tells the user.
		radio.removeDialog(3);

		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();		
	}
}
