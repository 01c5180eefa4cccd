/*
 * Passes a stream's track-info lookup back to the Radio87210 screen and pairs the metadata with
 * the item the listener was made for; some status messages are stored on the screen.
 */
package com.mivorio.dev137436.app443479;

final class Radio87210_StreamInfoListener implements Player.PlaybackListener
{
	final Radio87210 radio;
	final AudioItem item;
	
	Radio87210_StreamInfoListener(Radio87210 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoReady(StreamMetadata metadata) 
	{	
		radio.showTrackInfo(item, metadata);
	}
	
	@Override
	public final void onStatusChanged(String message, int playerStatus) 
	{
		// Only statuses -3 and -1 store the message in lastBadHtml; all others are ignored.
		switch(playerStatus)
		{
		    case -3:
			case -1:
			{
				radio.lastBadHtml = message;
				break;
			}
			default:
				break;
		}
	}
}
