package com.mivorio.dev137436.app443479;

import android.widget.Toast;

final class Radio87210_TrackInfoFailureRunnable implements Runnable
{
	final Radio87210 radio;

	Radio87210_TrackInfoFailureRunnable(Radio87210 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		// The progress dialog is removed on failure too, then a toast tells the user.
		radio.removeDialog(Radio87210.DIALOG_GETTING_TRACK_INFO);

		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();		
	}
}
