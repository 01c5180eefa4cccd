/*
 * Receives the loaded StationInfo for an AudioItem and fills the Radio87210 track-info fields from
 * it. It closes the loading dialog, clears the running task and pending track, takes title and
 * description from the item and artist, album and year from the station info, or blanks when that
 * is null, then opens the track-info dialog at the top.
 */
package com.mivorio.dev137436.app443479;

final class Radio87210_AssetInfoCallback implements InfoCallback
{
	final Radio87210 radio;
	final AudioItem item;

	Radio87210_AssetInfoCallback(Radio87210 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onInfoLoaded(StationInfo stationInfo)
	{
		radio.removeDialog(Radio87210.DIALOG_GETTING_TRACK_INFO);
		radio.trackInfoTask = null;

		radio.trackInfoTitle = item.title;
		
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
		
		// The shoutcast field is cleared on both paths, whether or not station info arrived.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		
		radio.trackInfoScrollY = 0;
		
		// All track fields are set before showingTrackInfo and the track info dialog.
		radio.showingTrackInfo = true;
		
		radio.pendingTrack = null;
	    radio.showDialog(Radio87210.DIALOG_TRACK_INFO);
	}
}
