/*
 * Opens the track-info dialog for an AudioItem that has no station data: it closes the loading
 * dialog, clears the task and pending track, fills title and description from the item with the
 * other fields blank, and scrolls to the top.
 */
package com.mivorio.dev137436.app443479;

final class Radio87210_ItemInfoRunnable implements Runnable
{
	final Radio87210 radio;
	final AudioItem item;

	Radio87210_ItemInfoRunnable(Radio87210 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(Radio87210.DIALOG_GETTING_TRACK_INFO);

		radio.trackInfoTask = null;			  
		radio.pendingTrack = null;			

		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.trackInfoScrollY = 0;

		// Set after every field and before showDialog, in the same order as the asset callback.
		radio.showingTrackInfo = true;
		radio.showDialog(Radio87210.DIALOG_TRACK_INFO);
	}
}
