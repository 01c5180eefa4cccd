package com.mivorio.dev137436.app443479;

final class Radio87210$16 implements InfoCallback
{
	final Radio87210 radio;
	final AudioItem item;

	Radio87210$16(Radio87210 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onInfoLoaded(StationInfo stationInfo)
	{
		radio.removeDialog(3);
		Radio87210.access$5000(radio);

		radio.trackInfoTitle = item.title;
		
		// Null station info clears artist, album and year so the previous track's values do not
		// show.
		if(stationInfo != null)
		{
			radio.trackInfoArtist = stationInfo.artist; 
			radio.trackInfoAlbum = stationInfo.album;
			radio.trackInfoYear = stationInfo.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		
		Radio87210.access$4800(radio);
		
		// All track fields are set before showingTrackInfo and dialog 2.
		radio.showingTrackInfo = true;
		
		Radio87210.access$5200(radio);
	    radio.showDialog(2);
	}
}
