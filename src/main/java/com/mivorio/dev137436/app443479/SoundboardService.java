/*
 * Plays short clips as a soundboard on top of AudioService. onStartCommand sends each incoming
 * intent action to a command of the base class. startPlayback restarts a clip that is already
 * playing from its beginning. onPrepared sets the Playing state, updates the notification and
 * starts the player once buffering ends. The track, source and player hooks and the completion
 * hook do nothing here. The action getters return the same private strings that onStartCommand
 * compares against.
 */
package com.mivorio.dev137436.app443479;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService
{

	@Override
	public IBinder onBind(final Intent intent)
	{
		// Each bind returns a new binder wrapping this service instance.
		return new ServiceBinder<SoundboardService>(this);
	}

	// only called when media has been prepared (buffered)
	@Override
	public void onPrepared(final MediaPlayer mp)
	{
		// The state is set before the player starts. The notification shows the current title
		// followed by the localized playing text in parentheses.
		setPlaybackState(PlaybackState.Playing);

		setNotificationText(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		startMediaPlayer();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		// A null intent or an unrecognised action does nothing. START_NOT_STICKY tells the system
		// not to recreate the service with a null intent after killing it.
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_PLAY.equals(action))
			{
				startPlayback(intent);
			}
			else if (ACTION_PAUSE.equals(action))
			{
				pause(true);
			}
			else if (ACTION_SKIP.equals(action))
			{
				skip();
			}
			else if (ACTION_STOP.equals(action))
			{
				stop();
			}
			else if (ACTION_REWIND.equals(action))
			{
				rewind();
			}
			else if (ACTION_URL.equals(action))
			{
				playUrl(intent);
			}
			else if (ACTION_PAUSE_IF_PLAYING.equals(action))
			{
				pauseIfPlaying();
			}
			else if (ACTION_PLAY_IF_PAUSED.equals(action))
			{
				playIfPaused(intent);
			}
		}
		
		return START_NOT_STICKY;
	}

	/**
	 * Nothing happens when a clip finishes, so the state set in onPrepared stays as it is.
	 */
	@Override
	protected final void onPlaybackComplete()
	{
	}

	// requests audio focus for the music stream unless it is already held
	@Override
	final void gainAudioFocus()
	{
		// focusState changes only when the helper grants focus. With no helper, or when the
		// request is refused, it keeps its old value, so the next call asks again.
		if (focusState != AudioService.AudioFocus.Focused && focusHelper != null && focusHelper.requestFocus(AudioManager.STREAM_MUSIC))
		{
			focusState = AudioFocus.Focused;
		}
	}

	@Override
	final int getMediaType()
	{
		return 1;
	}

	@Override
	final int getStreamType()
	{
		return 2;
	}

	@Override
	public final String getActionPlay()
	{
		return ACTION_PLAY;
	}

	@Override
	public final String getActionPause()
	{
		return ACTION_PAUSE;
	}

	@Override
	public final String getActionStop()
	{
		return ACTION_STOP;
	}

	@Override
	public final String getActionSkip()
	{
		return ACTION_SKIP;
	}

	@Override
	public final String getActionRewind()
	{
		return ACTION_REWIND;
	}

	private final static String ACTION_PLAY = "com.mivorio.dev137436.app443479.soundboard.action.PLAY";
	private final static String ACTION_PAUSE = "com.mivorio.dev137436.app443479.soundboard.action.PAUSE";
	private final static String ACTION_STOP = "com.mivorio.dev137436.app443479.soundboard.action.STOP";
	private final static String ACTION_SKIP = "com.mivorio.dev137436.app443479.soundboard.action.SKIP";
	private final static String ACTION_REWIND = "com.mivorio.dev137436.app443479.soundboard.action.REWIND";
	private final static String ACTION_URL = "com.mivorio.dev137436.app443479.soundboard.action.URL";
	private final static String ACTION_PAUSE_IF_PLAYING = "com.mivorio.dev137436.app443479.soundboard.action.PAUSE_IF_PLAYING";
	private final static String ACTION_PLAY_IF_PAUSED = "com.mivorio.dev137436.app443479.soundboard.action.PLAY_IF_PAUSED";

	@Override
	final void startPlayback(final Intent intent)
	{
		// in soundboard mode we restart from the beginning if currently playing
		if (playbackState == PlaybackState.Playing && player != null && player.hasCapability(MediaPlayerController.Capability.SEEK_TO))
		{
			// This seek runs only when the state is Playing and the player reports SEEK_TO;
			// otherwise the base startPlayback runs alone.
			player.seekTo(0);
		}
		
		super.startPlayback(intent);
	}

	@Override
	protected final void onSourceChanged(final String source)
	{
		// do nothing
	}

	@Override
	protected final void onTrackChanged(final String name, final long itemId)
	{
		// do nothing
	}

	@Override
	protected final void onPlayerReady()
	{
		// do nothing
	}

	@Override
	protected final void onPlayerStopped()
	{
		// do nothing
	}

	@Override
	protected final void onPlayerPaused()
	{
		// do nothing
	}
}
