package com.mivorio.dev137436.app443479;

final class Radio87210$17 implements Runnable
{
	final Radio87210 radio;
	final AudioItem item;

	Radio87210$17(Radio87210 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);

		Radio87210.access$5000(radio);			  
		Radio87210.access$5200(radio);			

		// Used without station info: only title and description come from the item, and the rest
		// are cleared so no old values remain.
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		Radio87210.access$4800(radio);

		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
