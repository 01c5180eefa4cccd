/*
 * Runs a radio playlist screen: it builds or loads a Playlist, shows it in a RecyclerView through
 * PlaylistAdapter, and drives playback by sending intents to AudioService, which it also binds to
 * so it can read position, state and the service's own playlist. Loading, expanding and saving go
 * through Radio87210_PlaylistManager, which passes playlists in its static current-playlist slot
 * and replies with broadcasts handled by PlaylistManagerReceiver, while AudioServiceReceiver turns
 * playback broadcasts into control updates. A second binding to AudioCacheService selects the
 * cache file and holds per-item cache state. Services are bound and receivers registered in
 * onStart and released in onStop, and most methods check audioService for null because it is set
 * only once the binding connects. Context menus let a row be set as a ringtone, notification or
 * alarm sound after permission checks, shared, downloaded, reset, deleted or queried for track
 * info shown in a managed dialog.
 */
package com.mivorio.dev137436.app443479;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Radio87210 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemContextMenuListener, PlaylistAdapter.OnItemClickListener {
    private static boolean firstRun = true;
    /**
     * True when Playlist.isExpandable reported that the playlist goes through
     * Radio87210_PlaylistManager. It decides whether onStop saves the playlist and whether
     * onRestart reloads or re-expands it, and it survives recreation under the saved-state key
     * PlaylistIsExpandable.
     */
    private boolean playlistExpandable;
    /**
     * Read by onServiceConnected and refreshAdapter: when true, each of them starts track 0
     * (refreshAdapter only when the service is stopped or paused on another playlist) and then
     * clears it. onCreate sets it to false.
     */
    private boolean needsAdapterRefresh;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    /**
     * Both are set in onCreate; layoutManager also reports the first fully visible row for
     * savePlaybackPosition and scrolls back to it in refreshAdapter.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action found in onCreateOptionsMenu, or null while the menu is not built or
     * refresh is removed; startRefreshAnimation and stopRefreshAnimation swap its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh spinner was requested before refreshMenuItem existed, so
     * onCreateOptionsMenu can start it once the item is there; saved under
     * StartProgressWhenActionReady so the request survives recreation.
     */
    private boolean progressAnimating;
    /**
     * Whether the options menu keeps the refresh item; onCreate sets it for expandable playlists
     * and it is saved under NeedRefreshAction.
     */
    private boolean needRefreshAction;

    /**
     * The playlist this screen shows. It can be a different object from the service's playlist,
     * which is why isPlaylistPlaying compares them with Playlist.matches rather than by identity.
     */
    private Playlist playlist;
    /**
     * Last text given to setTrackTitle, kept even when the view is missing so it can be saved,
     * restored in onCreate and compared with the no_track string.
     */
    private String statusText;

    /**
     * -1 until onCreate resolves it through AppInfo.getLabelResId; the share paths use it for the
     * fallback text built from the app label.
     */
    int labelResId = -1;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; it is null before the
     * first connection, which is why nearly every caller checks it first.
     */
    private AudioService audioService;
    /**
     * Request code and track index of a sound-setting request that is waiting on a permission
     * dialog or on the system write-settings screen; -1 in both means nothing is pending. The two
     * are always reset together once the request is served or declined.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Replaced in onStart by PodcastPreferences.getDefaultPlayMode.
     */
    private PlayMode playerType = PlayMode.STREAM;

    /**
     * Shared by all instances of this activity; isParentReachable asks it with the key material.
     */
    private static MivorioActivity.ParentHelper parentHelper = new MivorioActivity.ParentHelper();

    /**
     * Views cached on first lookup. onStop clears trackTitleView and seekBar, so the next use
     * looks them up again and refreshPlaybackUi rewrites the title.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * One Toast reused by showToast, so a quick series of messages replaces the text on screen
     * instead of queuing separate toasts.
     */
    private Toast toast = null;

    /**
     * Replaced by applyTextColors, which onCreate calls with Color.WHITE and onToolbarSwatchReady
     * calls with the swatch text color.
     */
    private int textColor = -536870913;
    private int toolbarColor;
    private int accentColor = -536870913;

    /**
     * serviceBound is true from onServiceConnected until disconnection or onStop. serviceBinding
     * is true from a bindService call until onStop, so onStart does not bind a second time while a
     * connection is still on its way.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Each flag gates one context-menu entry and is checked both when the menu is built and again
     * when the entry is chosen.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    /**
     * Decides in onCreateOptionsMenu whether the share action is kept and pinned as an action or
     * removed.
     */
    private boolean shareActionVisible = false;
    /**
     * Visibility the blink runnable applies next to the current-time view; it flips after each
     * tick, so two ticks give one hide-and-show cycle.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the looper of the thread that constructs the activity, the main thread, so work
     * posted from fetch callbacks runs where views may be touched.
     */
    private final Handler uiHandler = new Handler();

    private CacheStore cacheListener;
    /**
     * Display rotation read in onCreate; stays -1 when no default display is returned.
     */
    private int screenRotation = -1;

    /**
     * Receives the AudioService binding started in onStart or in playTrackAt and reconciles the
     * service's playlist with this screen's.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is a ServiceBinder whose serviceReference supplies the service; the
            // result of get() is used as is, so the later null checks on audioService still apply.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Refresh first so title, time and play/pause buttons show whatever the service is
            // already doing before the playlists are reconciled.
            refreshPlaybackUi();

            // A service paused on this screen's playlist makes the time view blink; the running
            // flag keeps the runnable from being posted twice.
            if (audioService != null) {
                if (isPlaylistPlaying()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            BlinkController blink = blinkController;

                            if (!blink.running) {
                                blink.handler.postDelayed(blink.blinkRunnable, blink.interval);
                                blink.running = true;
                            }
                        }
                    }
                }
            }

            // Reconcile the two playlists: an absent or empty service playlist is replaced by this
            // one, and a matching service playlist replaces this screen's copy so both share the
            // service's object, current index included. A service playlist that does not match is
            // left alone.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist p = audioService.getPlaylist();

                    if ((p == null) || (p.size() == 0)) {
                        audioService.setPlaylist(playlist);
                        // The same value 3 is written to playerType at each place this screen
                        // hands its playlist to the service.
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                    } else if (playlist.matches(p)) {
                        // After this swap the adapter must get the same object, or the rows would
                        // keep showing the old copy's current index.
                        playlist = p;
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }

                    // Deferred auto-start: track 0 is played once the service is known, then the
                    // flag is cleared so later reconnects do not restart playback.
                    if (needsAdapterRefresh) {
                        playTrackAt(0);
                        needsAdapterRefresh = false;
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Binds AudioCacheService and makes it use this screen's cache file name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            AudioCacheService cacheService = audioCacheService;

            if ("Radio87210_cache.dat".length() > 0) {
                // Three cases. Another file already loaded: this name is left in pendingFileName
                // while the loaded file is saved under its own name. Same file loaded:
                // pendingFileName is emptied. Nothing loaded: this file is loaded directly.
                if (cacheService.loadedFileName != null && cacheService.loadedFileName.length() != 0) {
                    if (!"Radio87210_cache.dat".equals(cacheService.loadedFileName)) {
                        cacheService.pendingFileName = "Radio87210_cache.dat";
                        cacheService.saveCache(cacheService.loadedFileName);
                    } else {
                        cacheService.pendingFileName = "";
                    }
                } else {
                    cacheService.loadCache("Radio87210_cache.dat");
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheListener = null;
        }
    };

    /**
     * Toggles the current-time view while playback is paused. Callers start it by posting
     * blinkRunnable after the controller's interval and setting running, and stop it by removing
     * the callbacks, clearing running and making the view visible again.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                // Flips only when the view exists, so the first tick after a start hides a view
                // that is visible.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Each receiver is non-null exactly while registered: onStart creates and registers it, onStop
     * unregisters it and sets the field back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Polls the service position once a second. It reposts itself only while isPlaying is true, so
     * the loop ends by itself when playback pauses or stops and is restarted by refreshPlaybackUi.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    // -1 means the service has no position; the bar still receives the value while
                    // the text shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // The repost goes through the seek bar here and through the time view in the
                    // branch below, whichever view is present.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Looks the time view up on first use and does nothing when the layout has no time_current
     * view.
     */
    private void setCurrentTimeText(String s) {
        if (timeCurrentView == null)
            timeCurrentView = findViewById(R.id.time_current);

        if (timeCurrentView != null)
            timeCurrentView.setText(s);
    }

    /**
     * statusText is stored before the view check, so the text is kept for onSaveInstanceState even
     * when the view cannot be found.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Starts the track at trackIndex. The playlist's current index moves first; the item is then
     * read from the adapter's playlist, and without an adapter, adapter playlist or item at that
     * index nothing is started. A service reference is needed as well, because the play action and
     * class come from it, so before the binding connects the call only moves the index.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null) {
            item = adapter.playlist != null ? adapter.playlist.getItem(trackIndex) : null;
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoResume(false);

                // Starting the service in addition to binding keeps it running independently of
                // this activity's binding; the intent carries the index as TRACK_INDEX.
                Intent startIntent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
                startIntent.putExtra("com.mivorio.dev137436.app443479.extra.TRACK_INDEX", trackIndex);
                startService(startIntent);

                // Clearing the cached title view makes refreshPlaybackUi set the title again from
                // the new now-playing text, because it writes the title only while trackTitleView
                // is null.
                trackTitleView = null;

                // If not bound yet, bind with the same intent and let onServiceConnected refresh
                // the controls; otherwise refresh now.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Returns radio_event, built from the two literals.
     */
    private static String buildEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * True for a non-null url that differs from the last url whose stream metadata fetch came back
     * empty, so a failing source is not fetched again for each info request. Example: after url A
     * returned nothing, lastBadHtml is A, so A gives false and B gives true.
     */
    private boolean differsFromLastHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * State of the track-info dialog. The trackInfo strings are filled by showTrackInfo and drawn
     * by onPrepareDialog; pendingTrack is the item whose info is being fetched and trackInfoTask
     * the running fetch. All of them are saved in onSaveInstanceState and read back in onCreate so
     * the dialog survives recreation.
     */
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * The inflated body of the info dialog, kept so onPrepareDialog and onSaveInstanceState can
     * reach its children.
     */
    private View trackInfoView;
    /**
     * Cancelled and cleared in onStop.
     */
    private MetadataRefreshTask metadataTask;

    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast;
    AudioItem pendingTrack;
    BackgroundTask trackInfoTask;
    /**
     * Url of the last stream whose metadata fetch returned nothing, cleared again by a successful
     * fetch; saved under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;

    /**
     * Receives the fetch result from the metadata callbacks or the empty fallback. It clears the
     * pending fetch at once, then posts to uiHandler the work of closing the progress dialog,
     * filling the trackInfo fields and showing DIALOG_TRACK_INFO, so callers on any thread end up
     * updating views on the handler's thread.
     */
    void showTrackInfo(final AudioItem track, StreamMetadata info) {
        final StreamMetadata metadata = info;
        trackInfoTask = null;
        pendingTrack = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // empty() is compared by reference, so only the value empty() returns counts
                    // as no metadata.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String newLine = System.getProperty("line.separator");

                        // With a song title the dialog title is the track title, a blank line,
                        // then the song. Example: track Morning and song Tune give Morning, two
                        // line separators, then Tune.
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = track.title + newLine + newLine + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = track.title;
                        }

                        // One line each for status, current and unique listeners, peak, maximum
                        // and bitrate; streamStatus 0 reads offline, any other value online.
                        trackInfoShoutcast = ((metadata.streamStatus != 0) ? getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)) + newLine +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are cleared on this path, so onPrepareDialog hides
                    // those sections; the description comes from the item itself.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    // A freshly filled dialog starts scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastHtml(track.url);
                }
            });
        }
    }

    /**
     * Applies the order to both this screen's playlist and the service's, so it holds whether or
     * not they are the same object, then stores the order name under PLAYLIST_MODE in the
     * preferences file named for AudioActivity. A null or empty message skips the toast, as the
     * options-menu path does.
     */
    private void setPlaylistOrder(Playlist.PlaybackOrder order, String message) {
        if (playlist != null) {
            playlist.order = order;
        }

        Playlist p = null;

        if (audioService != null) {
            p = audioService.getPlaylist();
        }

        if (p != null) {
            p.order = order;
        }

        SharedPreferences settings = getSharedPreferences("com.mivorio.dev137436.app443479.AudioActivity", MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                // commit writes synchronously and returns only after the preferences are saved.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setPlaylistOrder for repeat: the service is told through setRepeatMode, this
     * playlist is set directly and REPEAT_MODE is stored. A playlist later delivered by
     * Radio87210_PlaylistManager is set back to OFF in PlaylistManagerReceiver.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }

        if (playlist != null) {
            playlist.repeatMode = repeat;
        }

        SharedPreferences settings = getSharedPreferences("com.mivorio.dev137436.app443479.AudioActivity", MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Creates the toast once with empty text and reuses it; null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Picks the text color for the control bar and tints the play, pause and stop icons and the
     * title and time texts with it. Color.WHITE means use the theme: the foreground of the
     * toolbar_theme style replaces it when that attribute resolves, otherwise the previous
     * textColor stays. accentColor then takes that style's background color, with textColor passed
     * as its fallback.
     */
    private void applyTextColors(int textColor) {
        if (textColor == Color.WHITE) {
            int style = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);

            if (style != 0) {
                this.textColor = ThemeAttrs.getForegroundColor(ThemeAttrs.obtainStyle(this, style));
            }
        } else {
            this.textColor = textColor;
        }

        // accentColor equals the text color unless toolbar_theme resolves below.
        this.accentColor = this.textColor;

        int style = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);

        if (style != 0) {
            this.accentColor = ThemeAttrs.getBackgroundColor(ThemeAttrs.obtainStyle(this, style), this.textColor);
        }

        // Each view is looked up here instead of using the cached fields, so tinting works before
        // they are filled and after onStop cleared them.
        ImageView playImageView = findViewById(R.id.play);

        if (playImageView != null) {
            playImageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImageView = findViewById(R.id.pause);

        if (pauseImageView != null) {
            pauseImageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = findViewById(R.id.track_title);

        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.textColor);
        }

        TextView timeCurrentView = findViewById(R.id.time_current);

        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(this.textColor);
        }

        ImageView stopImageView = findViewById(R.id.stop);

        if (stopImageView != null) {
            stopImageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Hands one playlist item to SetRingtoneService to become a ringtone, notification or alarm
     * sound. It refuses with a long toast when external storage is not mounted for writing, there
     * is no playlist or no item at trackIndex, the item is a stream, or a ringtone is requested on
     * a device without phone service. type must be one of the three RingtoneManager constants
     * getSoundTypeName accepts.
     */
    private void setAsSound(int trackIndex, int type) {

        // MEDIA_MOUNTED is the read-write state, so read-only storage also ends in the no-storage
        // toast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;

            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    // Streams are turned down first; getSoundTypeName puts the requested sound
                    // kind into the message.
                    if (item.type.isStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The service gets the item, the playlist folder and the type; its outcome
                        // comes back as RINGTONE_SET or ERROR broadcasts, which
                        // SetRingtoneReceiver receives without further action.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev137436.app443479.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev137436.app443479.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev137436.app443479.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its localized display name; any other value throws
     * IllegalArgumentException. Example: TYPE_ALARM yields the alarm_sound string.
     */
    private String getSoundTypeName(int type) {
        String name = null;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }


    /**
     * Second gate of the sound-setting flow, after canWriteSettings. The request is stored first
     * so the asynchronous permission answer can finish it. Without WRITE_EXTERNAL_STORAGE it shows
     * a rationale dialog or asks directly, and the answer reaches onRequestPermissionsResult under
     * the same code; with the permission it calls setAsSound at once and clears the pending
     * request.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored pendingRequestCode, which still holds
                                        // requestCode unless another request replaced it while the
                                        // dialog was open.
                                        ActivityCompat.requestPermissions(Radio87210.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining drops the pending request, so a later
                                        // write-settings result does not replay it.
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Request codes 1 to 3 choose the sound type; any other code sets nothing but still
            // clears the pending state below.
            switch (requestCode) {
                case PERMISSIONS_REQUEST_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSIONS_REQUEST_NOTIFICATION:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSIONS_REQUEST_ALARM:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * acceptableAge is in milliseconds and limits how old a saved playlist file may be to be used.
     * onCreate passes 0 or one day.
     */
    private void startPlaylistLoad(long acceptableAge) {
        // Asks Radio87210_PlaylistManager to read the saved playlist file under the given age
        // limit; a PLAYLIST_NOT_LOADED reply makes PlaylistManagerReceiver rebuild the playlist
        // from resources instead.
        Intent intent = new Intent("com.mivorio.dev137436.app443479.Radio87210.PlaylistManager.action.LOAD",
                null, this, Radio87210_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev137436.app443479.PlaylistManager.extra.FILENAME", "Radio87210_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app443479.PlaylistManager.extra.MAX_AGE_MILLISECS", acceptableAge);
        startService(intent);
    }

    /**
     * Rebuilds the playlist from the four parallel resource arrays. A playlist carrying name,
     * expand mode, current order, repeat OFF and owner class is placed in the manager's static
     * slot, then the EXPAND request names the arrays and asks for the result to be saved to the
     * same json file. The refresh spinner started here is stopped by the PLAYLIST_EXPANDED or
     * ERROR_EXPANDING branch of PlaylistManagerReceiver.
     */
    private void refreshPlaylistFromResources() {
        Intent intent = new Intent("com.mivorio.dev137436.app443479.Radio87210.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio87210_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio87210/radio_playlist_443479_137436_87210";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.order = getPlaylistOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();

        // The intent carries only array ids and options; the playlist settings travel through this
        // static slot, so it is filled before startService.
        Radio87210_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev137436.app443479.PlaylistManager.extra.FILES_RES_ID", R.array.Radio87210_track_files);
        intent.putExtra("com.mivorio.dev137436.app443479.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio87210_track_titles);
        intent.putExtra("com.mivorio.dev137436.app443479.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio87210_track_descriptions);
        intent.putExtra("com.mivorio.dev137436.app443479.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio87210_track_types);
        intent.putExtra("com.mivorio.dev137436.app443479.PlaylistManager.extra.FILENAME", "Radio87210_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app443479.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the PlaylistAdapter on first use, with this activity as context and as both
     * listeners, or hands the current playlist to the existing adapter. It then scrolls to
     * listIndex from savePlaybackPosition, 0 when absent, and runs any deferred auto-start.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);

            if (settings != null) {
                int index = settings.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            if (needsAdapterRefresh) {
                if (playlist != null && audioService != null) {
                    // Example: a service paused on this same playlist stays paused; a stopped
                    // service, or one paused on a different playlist, switches to track 0 here.
                    boolean sameAudio = playlist.matches(audioService.getPlaylist());

                    if (audioService.isStopped() || (audioService.isPaused() && !sameAudio)) {
                        playTrackAt(0);
                    }

                    // The flag is cleared only when the check could run, so a refresh before the
                    // binding connects leaves it for onServiceConnected.
                    needsAdapterRefresh = false;
                }
            }
        }
    }

    /**
     * Pulls title, time and play/pause state from the service, but only when it is playing this
     * screen's playlist; otherwise the controls stay as they are. The title is rewritten only
     * while trackTitleView is null, which playTrackAt and onStop arrange, so a title set by a
     * broadcast is not overwritten on every refresh. While playing it starts the once-a-second
     * progressUpdater.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                int position = audioService.getPosition();

                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.formatTime(position));
                } else {
                    setCurrentTimeText("0:00");
                }

                // Without a time view the updater is not started from here.
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseVisibility(audioService.isPlaying());
        }
    }

    /**
     * Shows either play or pause, never both. The passed flag counts only when the service plays
     * this screen's playlist; example: a service playing another playlist gives isPlaying false,
     * so play is shown and pause hidden.
     */
    private void updatePlayPauseVisibility(boolean isPlaying) {
        if (isPlaying && isPlaylistPlaying()) {
            isPlaying = true;
        } else {
            isPlaying = false;
        }

        if (playButton == null)
            playButton = findViewById(R.id.play);

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Puts this screen's playlist in the manager's static slot and asks for it to be written to
     * the json file; the PLAYLIST_SAVED reply is received without action.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app443479.Radio87210.PlaylistManager.action.SAVE",
                null, this, Radio87210_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app443479.PlaylistManager.extra.FILENAME", "Radio87210_playlist.json");
        Radio87210_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Stores the first fully visible row as listIndex, 0 when no row is fully visible, plus the
     * playlist's playback state name and current index, in this activity's own preferences.
     * onPause and the refresh action call it; refreshAdapter reads listIndex back.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);

            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }


    /**
     * True when the service's playlist matches this screen's by Playlist.matches, whether or not
     * it is playing; false while either is null. Most UI updates are gated on it, so broadcasts
     * about another playlist leave this screen alone.
     */
    private boolean isPlaylistPlaying() {
        if (audioService != null && playlist != null) {
            return playlist.matches(audioService.getPlaylist());
        }

        return false;
    }

    /**
     * The WRITE_SETTINGS grant applies only from API 23; earlier versions report true.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * False only for a device reporting PHONE_TYPE_NONE; when no TelephonyManager is returned the
     * device counts as having phone service. It hides the ringtone entry and refuses ringtone
     * requests.
     */
    private boolean hasPhoneService() {
        boolean result = true;
        TelephonyManager t = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (t != null) {
            if (t.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }

        return result;
    }

    /**
     * Shows a ProgressBar as the refresh item's action view. Before the menu is built it only sets
     * progressAnimating, so onCreateOptionsMenu starts the spinner once the item exists.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            progressAnimating = false;
        } else {
            progressAnimating = true;
        }
    }

    /**
     * Clearing the action view restores the item's normal icon; the deferred start is dropped too.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        progressAnimating = false;
    }

    /**
     * Checks the disk for the file the cache service maps the url to; false when the cache service
     * is not bound or the url is null or empty.
     */
    private boolean cachedFileExists(String url) {
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getFilePath(url)).exists();
    }

    // Hands a reloaded playlist to the service, keeping the track the service is on selected.
    private void mergePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service reference or a new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.trace();
                Playlist current = playlist;
                boolean samePlaylist;

                // samePlaylist is true when this screen's playlist is the service's object, or
                // equals it in all ten fields compared by EqualsHelper.equal, current index,
                // shuffle order and items included.
                if (current == servicePlaylist) {
                    samePlaylist = true;
                } else if (current != null) {
                    samePlaylist = EqualsHelper.equal(servicePlaylist.timestamp, current.timestamp)
                            && EqualsHelper.equal(servicePlaylist.ownerClassName, current.ownerClassName)
                            && EqualsHelper.equal(servicePlaylist.expandMode, current.expandMode)
                            && EqualsHelper.equal(servicePlaylist.folder, current.folder)
                            && EqualsHelper.equal(servicePlaylist.order, current.order)
                            && EqualsHelper.equal(servicePlaylist.currentIndex, current.currentIndex)
                            && EqualsHelper.equal(servicePlaylist.repeatMode, current.repeatMode)
                            && EqualsHelper.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)
                            && EqualsHelper.equal(servicePlaylist.items, current.items)
                            && EqualsHelper.equal(servicePlaylist.name, current.name);
                } else {
                    samePlaylist = false;
                }

                // When the two differ, the new list is taken over only if the service's playlist
                // matches it; otherwise the method returns without touching the service.
                if (!samePlaylist) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // The service's index is kept when its list still has the service's current
                    // item there. Otherwise the new list is searched for that item, first with
                    // equals and then by url ignoring case. Example: the service is at index 4
                    // playing X, but its index 4 holds something else; X sits at index 2 of the
                    // new list, so index becomes 2.
                    int index = servicePlaylist.getCurrentIndex();

                    if (index == -1 || !AudioItem.areEqual(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;

                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();

                                for (int n = 0; n < size; n++) {
                                    if (currentItem.equals(newPlaylist.items.get(n))) {
                                        index = n;
                                        break;
                                    }
                                }
                            }

                            if (index == -1) {
                                String url = currentItem.url;

                                if (newPlaylist.items != null && url != null) {
                                    int size = newPlaylist.items.size();

                                    for (int i = 0; i < size; i++) {
                                        if (url.equalsIgnoreCase(newPlaylist.items.get(i).url)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // -1 or an index outside the new list leaves its current index as it is.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes over the service's playback state so rows and buttons show
                // the real state.
                newPlaylist.playbackState = audioService.getState();
            }

            // Also reached when the service had no playlist, in which case the new one is handed
            // over without index matching.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Background pass that brings the cache service's records in line with the files and the
     * player: it resets the downloaded flag for missing files or absent storage, starts queued
     * downloads on an acceptable network, and marks the active item as playing, streaming or
     * paused. It returns whether any record changed, and onPostExecute then redraws the list. The
     * activity field must be set before execute, since nothing in the class sets it.
     */
    final class MetadataRefreshTask extends AsyncTask {
        Radio87210 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                String externalState = Environment.getExternalStorageState();
                // Read-only storage still counts as present for the file-existence checks.
                boolean storagePresent = Environment.MEDIA_MOUNTED.equals(externalState) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalState);
                boolean acceptableNetwork = ConnectivityChecker.isAcceptableNetwork();

                if (activity.audioService != null) {
                    boolean playlistIsActive = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem activeItem;

                    // When this playlist is not the one playing, the active item is
                    // AudioItem.empty() and playlistIsActive is false, so every PLAYING or
                    // STREAMING record below is reset to STOPPED.
                    if (playlistIsActive) {
                        activeItem = activity.audioService.getCurrentItem();
                    } else {
                        activeItem = AudioItem.empty();
                    }

                    int size = activity.playlist.size();

                    // isCancelled is checked on each step, so cancel(true) from onStop ends the
                    // loop early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String fileName = item.url;
                            boolean itemIsActive = false;

                            if (activeItem != null) {
                                if (item.url != null && activeItem.url != null) {
                                    // Both urls go through AudioItem.normalizeUrl and are then
                                    // compared ignoring case.
                                    itemIsActive = (AudioItem.normalizeUrl(item.url).equalsIgnoreCase(
                                            AudioItem.normalizeUrl(activeItem.url)));
                                }
                            }

                            if (activity.audioCacheService.contains(fileName)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fileName);

                                // A downloaded record is reset to false when storage is absent or
                                // the cached file no longer exists.
                                if (cacheItem.downloaded &&
                                        (!storagePresent || !activity.cachedFileExists(fileName))) {
                                    activity.audioCacheService.putBoolean(fileName, false);
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued items start downloading only on an acceptable network and
                                // only when downloadable and not a stream; the last argument false
                                // means no autoplay, as in the plain download entry.
                                if (acceptableNetwork && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isStream()) {
                                        activity.audioCacheService.download(item.url, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!playlistIsActive || !itemIsActive)) {
                                    activity.audioCacheService.putType(fileName, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The active item gets its current state written on every pass, so
                            // changed is true whenever something is playing or paused.
                            if (playlistIsActive && itemIsActive) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.putType(fileName, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.putType(fileName, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.putType(fileName, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service reference only the downloaded flags are checked.
                    int size = activity.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String fileName = item.url;

                            if (activity.audioCacheService.contains(fileName)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fileName);

                                if (cacheItem.downloaded &&
                                        (!storagePresent || !activity.cachedFileExists(fileName))) {
                                    activity.audioCacheService.putBoolean(fileName, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so the cast holds; a cancelled task skips
            // the redraw.
            Boolean b = (Boolean) result;

            if (!isCancelled()) {
                if (b) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns AudioService broadcasts into control-bar updates. Every broadcast is ignored unless
     * the service is playing this screen's playlist, which also means nothing happens before the
     * binding connects.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlaylistPlaying()) {
                if ("com.mivorio.dev137436.app443479.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev137436.app443479.extra.STATE");
                    int playerType = intent.getIntExtra("com.mivorio.dev137436.app443479.extra.PLAYER_TYPE", 0);
                    // valueOf throws for an unknown name and for null, so the STATE extra must
                    // hold a PlaybackState name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                    switch (state) {
                        // Preparing already shows pause, stops the blink, resets bar and time, and
                        // takes the title from the service.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseVisibility(true);

                            if (blinkController != null) {
                                if (timeCurrentView != null) {
                                    BlinkController blink = blinkController;
                                    blink.handler.removeCallbacks(blink.blinkRunnable);
                                    blink.running = false;
                                    timeCurrentView.setVisibility(View.VISIBLE);
                                }
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            break;
                        }
                        // Playing lets refreshPlaybackUi set the time and start the progress
                        // updater, then stops any blink.
                        case Playing: {
                            refreshPlaybackUi();
                            updatePlayPauseVisibility(true);

                            if (blinkController != null) {
                                if (timeCurrentView != null) {
                                    BlinkController blink = blinkController;
                                    blink.handler.removeCallbacks(blink.blinkRunnable);
                                    blink.running = false;
                                    timeCurrentView.setVisibility(View.VISIBLE);
                                }
                            }

                            break;
                        }
                        // Paused starts the blink unless it is already running; the other states
                        // stop it and leave the time view visible.
                        case Paused: {
                            updatePlayPauseVisibility(false);

                            if (blinkController != null) {
                                BlinkController blink = blinkController;

                                if (!blink.running) {
                                    blink.handler.postDelayed(blink.blinkRunnable, blink.interval);
                                    blink.running = true;
                                }
                            }

                            break;
                        }
                        case Stopped: {
                            // The bar is looked up again here because onStop may have cleared it.
                            if (seekBar == null) {
                                seekBar = findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            updatePlayPauseVisibility(false);

                            if (blinkController != null) {
                                if (timeCurrentView != null) {
                                    BlinkController blink = blinkController;
                                    blink.handler.removeCallbacks(blink.blinkRunnable);
                                    blink.running = false;
                                    timeCurrentView.setVisibility(View.VISIBLE);
                                }
                            }

                            // Stopped clears the title unless it already reads no_track.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }

                            break;
                        }
                    }

                    // Each state change redraws all rows.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev137436.app443479.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position comes from SEEK_POSITION, 0 when the extra is missing.
                        int position = intent.getIntExtra("com.mivorio.dev137436.app443479.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
                        int position = intent.getIntExtra("com.mivorio.dev137436.app443479.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    }
                } else if ("com.mivorio.dev137436.app443479.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev137436.app443479.extra.NOW_PLAYING_TEXT");

                    // Empty text shows no_track. Non-empty text arriving while the service is
                    // stopped clears the title instead, unless the title already reads no_track.
                    // Example: stopped service, title Song A, incoming Song A, so the title
                    // becomes empty.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }

                    setTrackTitle(text);
                } else if ("com.mivorio.dev137436.app443479.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev137436.app443479.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; a missing message leaves the title
                    // alone.
                    String text = intent.getStringExtra("com.mivorio.dev137436.app443479.extra.ERROR_MESSAGE");

                    if (text != null) {
                        setTrackTitle(text);
                    }
                }
            }
        }
    }

    /**
     * Registered for SetRingtoneService results; both outcomes are received without further
     * action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev137436.app443479.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev137436.app443479.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    /**
     * Handles Radio87210_PlaylistManager replies. A loaded or expanded playlist is read from the
     * manager's static slot and becomes this screen's playlist with repeat OFF and the current
     * order, is merged into the service and shown; a loaded one is also saved again. NOT_LOADED
     * falls back to rebuilding from resources, and an expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev137436.app443479.Radio87210.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateAudio = false;

                // updateAudio is decided against the old playlist before it is replaced: true when
                // the service has none or plays a matching one, false without a service reference.
                if (audioService != null) {
                    Playlist p = audioService.getPlaylist();
                    updateAudio = ((p == null) || p.matches(playlist));
                }

                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                // The order is read before the replacement, so the old playlist's order, or else
                // the service's, carries over to the new list.
                Playlist.PlaybackOrder order = getPlaylistOrder();

                Playlist newPlaylist = Radio87210_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.order = order;

                    // mergePlaylist may already hand the list to the service; the updateAudio step
                    // below sets it again when the service was on this screen's playlist or on
                    // none.
                    mergePlaylist(playlist);
                    refreshAdapter();
                    savePlaylist();

                    if (updateAudio) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    // As in onServiceConnected, a service paused on this playlist starts the
                    // blink.
                    if (audioService != null) {
                        if (isPlaylistPlaying()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkController != null) {
                                    BlinkController blink = blinkController;

                                    if (!blink.running) {
                                        blink.handler.postDelayed(blink.blinkRunnable, blink.interval);
                                        blink.running = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev137436.app443479.Radio87210.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file: rebuild from the resource arrays, which also starts the
                // refresh spinner.
                refreshPlaylistFromResources();
            } else if ("com.mivorio.dev137436.app443479.Radio87210.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateAudio = false;

                if (audioService != null) {
                    Playlist p = audioService.getPlaylist();
                    updateAudio = ((p == null) || p.matches(playlist));
                }

                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder order = getPlaylistOrder();

                Playlist newPlaylist = Radio87210_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.order = order;

                    mergePlaylist(playlist);
                    refreshAdapter();

                    if (updateAudio) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops even when the manager's slot was empty.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev137436.app443479.Radio87210.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev137436.app443479.Radio87210.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev137436.app443479.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    // valueOf throws for an unknown STATUS name; only ERROR_EXPANDING has a
                    // reaction.
                    PlaylistState state = PlaylistState.valueOf(statusName);

                    switch (state) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default: {
                            // Nothing to do
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Row tap from PlaylistAdapter; negative indices, such as RecyclerView.NO_POSITION (-1), are
     * ignored.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex >= 0) {
            playTrackAt(trackIndex);
            buildEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for one row. The track index is stored as each item's id and the
     * action as its group, which onContextItemSelected reads back. The track-info entry uses group
     * 6 and appears only when the row has an item; sound and share entries depend on the allow
     * flags, and ringtone also needs phone service. An invalid index adds nothing.
     */
    @Override
    public final void onItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem selectedItem = playlist.getItem(trackIndex);

            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(MENU_GROUP_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(MENU_GROUP_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(MENU_GROUP_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(MENU_GROUP_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id, with the item id taken as the track index; an id of -1 goes
     * straight to the superclass. Sound entries pass the allow flag, then the write-settings
     * grant, then the storage permission before setAsSound runs. Other groups share, fetch track
     * info, download, control playback, reset a saved position or delete a cached file; unknown
     * groups fall to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean hasItem = true;
        int trackIndex = item.getItemId();

        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case MENU_GROUP_RINGTONE: {
                if (ringtoneAllowed) {
                    // With the write-settings grant present, go straight to the storage
                    // permission; otherwise ask for the grant first, and onActivityResult resumes
                    // the stored request.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSIONS_REQUEST_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_RINGTONE, trackIndex);
                    }
                }

                break;
            }
            case MENU_GROUP_NOTIFICATION: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSIONS_REQUEST_NOTIFICATION, trackIndex);
                    } else {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_NOTIFICATION, trackIndex);
                    }
                }

                break;
            }
            case MENU_GROUP_ALARM: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSIONS_REQUEST_ALARM, trackIndex);
                    } else {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_ALARM, trackIndex);
                    }
                }

                break;
            }
            case MENU_GROUP_SHARE: {
                if (shareAllowed) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);

                        if (selectedItem != null) {
                            String text = formatNowPlaying(selectedItem);

                            // Share text describes the chosen row; if it comes out empty, the
                            // listening_to text with the app label is used.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        AppInfo.getLabel(this, labelResId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }

                break;
            }
            // Stores the row's item as pendingTrack and shows the progress dialog; onPrepareDialog
            // for that dialog starts the actual fetch.
            case 6: { // Track info
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);

                    if (selectedItem != null) {
                        selectedItem.type.isStream();
                        pendingTrack = selectedItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }

                break;
            }
            case MENU_GROUP_AUTOPLAY: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);

                    if (selectedItem != null) {
                        // Only downloadable non-stream items are downloaded. With the cache
                        // service bound the request goes straight to it; otherwise a DOWNLOAD
                        // intent starts the service with the url and the autoplay flag, true here
                        // and false in the plain download entry below.
                        if (selectedItem.isDownloadable() && !selectedItem.type.isStream()) {
                            boolean autoplay = true;

                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.url, false, autoplay);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev137436.app443479.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev137436.app443479.extra.FROM_URI", selectedItem.url);
                                intent.putExtra("com.mivorio.dev137436.app443479.extra.AUTOPLAY", autoplay);
                                startService(intent);
                            }

                            buildEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }

                break;
            }
            case MENU_GROUP_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);

                    if (selectedItem != null) {
                        if (selectedItem.isDownloadable() && !selectedItem.type.isStream()) {
                            boolean autoplay = false;

                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.url, false, autoplay);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev137436.app443479.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev137436.app443479.extra.FROM_URI", selectedItem.url);
                                intent.putExtra("com.mivorio.dev137436.app443479.extra.AUTOPLAY", autoplay);
                                startService(intent);
                            }
                        }
                    }
                }

                break;
            }
            case MENU_GROUP_CANCEL_DOWNLOAD: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);

                    if (selectedItem != null) {
                        AudioCacheService cacheService = audioCacheService;
                        String url = selectedItem.url;

                        // The cancel goes to FileDownloader only for a url whose cache state is
                        // DOWNLOADING, and is started from the cache service's own context.
                        if (cacheService.cacheMap != null && url != null && url.length() > 0) {
                            CacheItem.CacheState state = cacheService.getType(url);

                            if (state != CacheItem.CacheState.QUEUED && state == CacheItem.CacheState.DOWNLOADING) {
                                Intent intent = new Intent("com.mivorio.dev137436.app443479.FileDownloader.action.CANCEL",
                                        null, cacheService.getApplicationContext(), FileDownloader.class);
                                intent.putExtra("com.mivorio.dev137436.app443479.extra.FROM_URI", url);
                                cacheService.startService(intent);
                            }
                        }
                    }
                }

                break;
            }
            case MENU_GROUP_PLAYLIST: {
                playTrackAt(trackIndex);
                buildEventName();
                getActivityTitleForAnalytics();

                break;
            }
            // Group 15 plays the row the same way as MENU_GROUP_PLAYLIST.
            case 15: {
                playTrackAt(trackIndex);
                buildEventName();
                getActivityTitleForAnalytics();

                break;
            }
            case MENU_GROUP_PAUSE: {
                if (audioService != null && playlist != null) {
                    // Pause and stop act only on the row that is the current track of the playlist
                    // the service is playing; other rows do nothing.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getActionPause(), null, this, audioService.getClass()));
                    }
                }

                break;
            }
            case MENU_GROUP_STOP: {
                if (audioService != null && playlist != null) {
                    {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
                        }
                    }
                }

                break;
            }
            case MENU_GROUP_PLAYLIST_RESET: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;

                    // For the current playing row the service position is reset too; for any other
                    // row only the cache record keyed by getItemKey is set to 0. The list is
                    // redrawn when something changed.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        audioService.resetPosition();
                        changed = true;

                        if (audioCacheService != null) {
                            audioCacheService.putInt(
                                    playlist.getItemKey(trackIndex), 0);
                        }
                    } else if (audioCacheService != null) {
                        audioCacheService.putInt(playlist.getItemKey(trackIndex), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }
            case MENU_GROUP_DELETE: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);

                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            // Removes the row's cached file, directly when the cache service is
                            // bound or through a DELETE intent otherwise.
                            audioCacheService.deleteFromCache(selectedItem.url);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev137436.app443479.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev137436.app443479.extra.FROM_URI", selectedItem.url);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default: {
                hasItem = super.onContextItemSelected(item);
                break;
            }
        }

        return hasItem;
    }

    /**
     * First gate of the sound-setting flow on API 23 and later. It stores the pending request,
     * explains the need, and on OK opens the system write-settings screen for this package. The
     * result returns through onActivityResult under REQUEST_CODE_WRITE_SETTINGS, which replays the
     * stored request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev137436.app443479"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        // OK and Cancel share one listener, which tells them apart by the which argument; a cancel
        // such as the back key goes to onCancelListener.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Return from the write-settings screen. The grant is checked again with canWriteSettings
        // and resultCode is not consulted; with the grant the stored request continues into
        // setRingtoneWithPermission, which may still ask for the storage permission, and without
        // it the request is dropped.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Perform the original request if there is one
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio87210_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }


    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play hands this screen's playlist to the service and starts its
     * current index; pause and stop only send the service's actions. Prev and next rewind or skip
     * through the service when it plays this playlist, otherwise they only move this playlist's
     * current index and redraw. The shuffle and repeat indicators cycle their modes.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getActionPlay(), null, this,
                            audioService.getClass());
                    // Track 0 when there is no playlist.
                    int trackIndex = 0;

                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }

                    intent.putExtra("com.mivorio.dev137436.app443479.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev137436.app443479.extra.PLAYER_TYPE", 3);

                    startService(intent);

                    buildEventName();
                    getActivityTitleForAnalytics();
                }

                return;
            }

            if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getActionPause(), null, this,
                            audioService.getClass()));
                }

                return;
            }

            if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getActionStop(), null, this,
                            audioService.getClass()));
                }

                return;
            }

            if (id == R.id.prev) {
                // When the service is on another playlist, prev and next move the current index
                // locally without starting playback.
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getActionRewind(), null, this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }

                return;
            }

            if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getActionSkip(), null, this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceTrigger.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }

                return;
            }

            if (id == R.id.indicator_shuffle) {
                Playlist.PlaybackOrder order = getPlaylistOrder();
                String format = null;

                // Shuffle toggles between SEQUENTIAL and SHUFFLE; any order other than SEQUENTIAL
                // turns into SEQUENTIAL.
                if (order == Playlist.PlaybackOrder.SEQUENTIAL) {
                    order = Playlist.PlaybackOrder.SHUFFLE;
                    format = getString(R.string.audio_shuffle_is_on);
                } else {
                    order = Playlist.PlaybackOrder.SEQUENTIAL;
                    format = getString(R.string.audio_shuffle_is_off);
                }

                setPlaylistOrder(order, format);
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF. With no playlist it starts from
                // OFF, so the press selects ONE_TRACK and only the service receives it.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (mode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Inflates the radio controls into the stub, wires the buttons, sets up the list and restores
     * dialog and status state. It then gets the playlist one of three ways: if the manager is
     * already loading or expanding it waits for that broadcast, if the playlist is expandable it
     * asks the manager to load the saved file, and otherwise it builds the playlist from the
     * resource arrays and shows it. Finally it sets the volume stream, loads the banner, reads the
     * rotation and applies theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio87210_activity_title);

        ViewStub stub = findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID lets the inflated layout keep its own root id.
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();

            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }

        boolean pendingTrackInfo = false;

        // The play, pause and stop buttons live in the inflated radio_controls layout, so the stub
        // is inflated before these lookups.
        if (playButton == null)
            playButton = findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = findViewById(R.id.stop);

        if (stopButton != null)
            stopButton.setOnClickListener(this);

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; a restored instance still starts from -1 and resolves it
        // again.
        if (labelResId == -1) {
            labelResId = AppInfo.getLabelResId(this);
        }

        // Restores what onSaveInstanceState wrote. A non-null GettingTrackInfo means a fetch was
        // under way, which sets the playlist age limit below to 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrack != null) {
                pendingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // The restored status text is written to the title view at once.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // onCreate never starts playback on its own; the flag starts false on every creation.
        needsAdapterRefresh = false;

        // If the manager is busy, its broadcast will bring the playlist; only the flags are set,
        // from scratch on a first start, and the spinner shows while expanding.
        if (!Radio87210_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);

            if (playlistExpandable) {
                needRefreshAction = true;
                long acceptableAge = 0;

                // While a track-info dialog is shown or pending, the age limit is 0. Otherwise a
                // saved playlist up to one day old is accepted.
                if (!showingTrackInfo && !pendingTrackInfo) {
                    acceptableAge = DateUtils.DAY_IN_MILLIS;
                }

                startPlaylistLoad(acceptableAge);
            } else {
                // Non-expandable case: the playlist is built here from four parallel string
                // arrays, one AudioItem per index. All four must be present and equally long,
                // otherwise the builder gets no item list at all (null).
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.name = "Radio87210/radio_playlist_443479_137436_87210";
                builder.status = Playlist.PlaylistBuilder.BuildStatus.RUNNING;

                Resources r = getResources();
                String[] files = r.getStringArray(R.array.Radio87210_track_files);
                String[] titles = r.getStringArray(R.array.Radio87210_track_titles);
                String[] descriptions = r.getStringArray(R.array.Radio87210_track_descriptions);
                String[] typeNames = r.getStringArray(R.array.Radio87210_track_types);

                builder.items = null;
                builder.status = Playlist.PlaylistBuilder.BuildStatus.RUNNING;

                // The labeled block lets a CANCELLED status leave at once, skipping the timestamp
                // and the DONE status.
                buildItems:
                {
                    if (files != null && titles != null && descriptions != null && typeNames != null) {
                        if (files.length == titles.length && files.length == descriptions.length &&
                                files.length == typeNames.length) {
                            builder.items = new ArrayList<>(files.length);

                            for (int i = 0, len = files.length; i < len; i++) {
                                if (builder.status == Playlist.PlaylistBuilder.BuildStatus.CANCELLED) {
                                    break buildItems;
                                }

                                String filename = files[i];
                                // Each type name must be an AudioItem.AudioKind constant name, or
                                // valueOf throws. Entry i combines files[i], titles[i],
                                // descriptions[i] and typeNames[i].
                                AudioItem.AudioKind audioType = AudioItem.AudioKind.valueOf(typeNames[i]);

                                AudioItem.AudioItemBuilder itemBuilder = new AudioItem.AudioItemBuilder();
                                itemBuilder.url = filename;
                                itemBuilder.title = titles[i];
                                itemBuilder.description = descriptions[i];
                                itemBuilder.type = audioType;
                                AudioItem item = itemBuilder.build();

                                builder.items.add(item);
                            }
                        }
                    }

                    // Also reached when the arrays are missing or mismatched, so such a playlist
                    // is marked DONE with null items.
                    builder.timestamp = System.currentTimeMillis();
                    builder.status = Playlist.PlaylistBuilder.BuildStatus.DONE;
                }

                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.order = getPlaylistOrder();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                // Shown right away, since no manager broadcast follows on this path.
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }

            if (Radio87210_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdBanner.load(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display dpy = wm.getDefaultDisplay();

        if (dpy != null) {
            screenRotation = dpy.getRotation();
        }

        // Color.WHITE makes applyTextColors use the theme's toolbar foreground;
        // onToolbarSwatchReady repaints once the swatch is known.
        applyTextColors(Color.WHITE);
    }

    /**
     * Creates each managed dialog once per id; its content is filled in onPrepareDialog before
     * every show. The info dialog clears showingTrackInfo when closed by OK or cancel. The
     * progress dialog, when cancelled with a fetch stored, cancels the fetch and removes itself so
     * the next request creates a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Inflated without a parent and kept in trackInfoView for onPrepareDialog and
                // onSaveInstanceState.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // With no stored fetch the cancel only dismisses the dialog, without
                        // removeDialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Inflates the options, keeps or removes share and refresh by their flags, and starts a
     * deferred refresh spinner now that the item exists. The result comes from the MivorioActivity
     * overload taking inflater, menu and a flag.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // refreshMenuItem is set before startRefreshAnimation so the spinner attaches instead
            // of being deferred again.
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels a running info fetch and drops the service reference; the binding itself was
     * released in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrack = null;
        audioService = null;
    }

    /**
     * Share builds its text from the service's now-playing text and shareable url when the service
     * has a track, else from the playlist's current item, and falls back to the app label.
     * Example: now playing Song A with a shareable url U gives the listening_to text for Song A, a
     * space, then U. The shuffle entries leave hasItem false, so the superclass also receives
     * them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean hasItem = false;

        switch (item.getItemId()) {
            case R.id.share: {
                String text = "";

                if (audioService != null && audioService.hasCurrentTrack()) {
                    String songTitle = audioService.getNowPlayingText();

                    // The no_track text does not count as a song title.
                    if (songTitle != null && songTitle.length() > 0 && !songTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, songTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null) {
                        if (currentItem.hasShareableUrl()) {
                            if (text.length() > 0) {
                                text += " ";
                            }

                            text += currentItem.url;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    text = formatNowPlaying(currentItem);
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            AppInfo.getLabel(this, labelResId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);

                hasItem = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getActionStop(), null, this,
                            audioService.getClass()));
                }

                hasItem = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved first, because the rebuilt playlist is shown
                // through refreshAdapter, which scrolls back to listIndex.
                savePlaybackPosition();
                refreshPlaylistFromResources();
                buildEventName();
                getActivityTitleForAnalytics();

                hasItem = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistOrder(Playlist.PlaybackOrder.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistOrder(Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat entries count as handled only with a playlist; without one they fall
                // through to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    hasItem = true;
                }

                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    hasItem = true;
                }

                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    hasItem = true;
                }

                break;
            }
            case R.id.goto_current_track: {
                // This entry answers with the no_current_track toast in every case.
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();

                hasItem = true;
                break;
            }
        }

        if (!hasItem) {
            hasItem = super.onOptionsItemSelected(item);
        }

        return hasItem;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll position and current track are saved on every pause.
        savePlaybackPosition();
        retainingInstance = false;
    }

    /**
     * Runs before each show of a managed dialog. For the info dialog it fills the title and shows
     * artist, album, year, stream status and description, each with its heading and divider, only
     * when its text is non-empty. For the progress dialog it starts the fetch for pendingTrack,
     * choosing the source by item kind; with no pending track it posts removal of the dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = trackInfoView.findViewById(R.id.title_text);

                if (titleTextView != null) {
                    // An empty or missing title shows track_has_no_title.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistView != null) {
                        artistView.setVisibility(View.VISIBLE);
                    }

                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }

                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumView != null) {
                        albumView.setVisibility(View.VISIBLE);
                    }

                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }

                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearView != null) {
                        yearView.setVisibility(View.VISIBLE);
                    }

                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }

                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }

                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Posted so the scroll runs after the new description text has been
                            // laid out, restoring the offset saved with the instance.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }

                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            if (pendingTrack != null) {
                final AudioItem item = pendingTrack;

                // Streams: a url that last produced no metadata is not fetched again and the
                // dialog opens with empty metadata at once. Otherwise a Player task fetches it;
                // the callback records the url in lastBadHtml on an empty result and clears it on
                // success.
                if (item.type.isStream()) {
                    if (differsFromLastHtml(item.url)) {
                        pendingTrack = item;
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public void trackInfoLoaded(StreamMetadata metadata) {
                                if (metadata == null || metadata == StreamMetadata.empty()) {
                                    lastBadHtml = item.url;
                                } else {
                                    lastBadHtml = null;
                                }

                                showTrackInfo(item, metadata);
                            }
                        };

                        Player task = new Player(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.url});
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    pendingTrack = item;
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void trackInfoLoaded(StreamMetadata metadata) {
                            showTrackInfo(item, metadata);
                        }
                    };

                    // Assets are opened from the playlist folder inside the app assets when the
                    // folder is set, then read by MetadataLoader. Example: folder radio and url
                    // a.mp3 open radio/a.mp3. If opening fails, the dialog opens with empty
                    // metadata.
                    if (item.isAsset()) {
                        MetadataLoader task = new MetadataLoader(new Radio87210_AssetInfoCallback(this, item));
                        trackInfoTask = task;

                        try {
                            String fileName = item.url;
                            String filePath = playlist.folder;

                            if (filePath != null && !"".equals(filePath)) {
                                fileName = filePath + "/" + fileName;
                            }

                            AssetFileDescriptor fd = getAssets().openFd(fileName);
                            task.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrack = null;

                            if (this.uiHandler != null) {
                                this.uiHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(item, StreamMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Other local items are read by LocalTrackInfoTask from their url.
                        LocalTrackInfoTask task = new LocalTrackInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.url});
                    }
                }
            } else {
                // Nothing to fetch: removing the progress dialog is posted, so it happens after
                // this preparation returns.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Builds share text for an item: the title, then whichever of artist, album and year are
     * present in parentheses separated by commas, then the url when shareable, all placed into the
     * listening_to string. Without a title the url alone is used. Example: title T, artist A, year
     * 1999, no album and no shareable url give T (A, 1999).
     */
    private String formatNowPlaying(AudioItem item) {
        String nowPlaying = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying = item.title + " (";
                } else {
                    nowPlaying = item.title;
                }

                if (hasArtist) {
                    nowPlaying += artist;

                    if (hasAlbum) {
                        nowPlaying += ", " + album;
                    }

                    if (hasYear) {
                        nowPlaying += ", " + year;
                    }
                } else if (hasAlbum) {
                    nowPlaying += album;

                    if (hasYear) {
                        nowPlaying += ", " + year;
                    }
                } else if (hasYear) {
                    nowPlaying += year;
                }

                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying += ")";
                }

                if (item.hasShareableUrl()) {
                    if (nowPlaying.length() > 0) nowPlaying += " ";
                    nowPlaying += item.url;
                }
            } else {
                if (item.url != null && item.url.length() > 0) {
                    nowPlaying = item.url;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Order from this screen's playlist, else from the service, else SEQUENTIAL.
     */
    private Playlist.PlaybackOrder getPlaylistOrder() {
        Playlist.PlaybackOrder order = null;

        if (order == null) {
            if (playlist != null) {
                order = playlist.order;
            } else if (audioService != null) {
                order = audioService.getPlaylistOrder();
            } else {
                order = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }

        return order;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage-permission request: on a grant, setAsSound runs with the stored index and
     * the type given by the request code. An empty result array, as from a cancelled request,
     * counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }
            case PERMISSIONS_REQUEST_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }
            case PERMISSIONS_REQUEST_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // The pending request is cleared in every case, including codes handed to the superclass.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Back from a stopped state with an expandable playlist: resumes the banner and refreshes by
     * the manager's last status. After an expansion it expands again, after a save it reloads a
     * file up to one day old; any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdBanner.resume();
            PlaylistState state = Radio87210_PlaylistManager.loadStatus(this);

            if (state == PlaylistState.EXPANDED) {
                refreshPlaylistFromResources();
            } else if (state == PlaylistState.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate reads back. pendingTrack is written only while a fetch is
     * outstanding, which onCreate uses to detect one. The dialog's scroll offset is written only
     * while the info dialog shows and its scroll view exists; otherwise onCreate reads the default
     * 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);

            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service unless already bound or binding, binds the cache service, registers
     * the three receivers if not yet registered and refreshes the controls. Everything taken here
     * is released in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;

                // The START action with PLAYER_TYPE 3 is the intent bound to; BIND_AUTO_CREATE
                // creates the service if it is not running.
                Intent startIntent = new Intent("com.mivorio.dev137436.app443479.audio.action.START", null, this,
                        AudioService.class);
                startIntent.putExtra("com.mivorio.dev137436.app443479.extra.PLAYER_TYPE", 3);
                bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // The cache service is bound on every start and unbound on every stop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter(
                    "com.mivorio.dev137436.app443479.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev137436.app443479.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev137436.app443479.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev137436.app443479.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev137436.app443479.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter(
                    "com.mivorio.dev137436.app443479.SetRingtoneService.RINGTONE_SET");
            receiverFilter.addAction("com.mivorio.dev137436.app443479.SetRingtoneService.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, receiverFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter(
                    "com.mivorio.dev137436.app443479.Radio87210.PlaylistManager.broadcast.PLAYLIST_LOADED");
            receiverFilter.addAction("com.mivorio.dev137436.app443479.Radio87210.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            receiverFilter.addAction("com.mivorio.dev137436.app443479.Radio87210.PlaylistManager.broadcast.PLAYLIST_SAVED");
            receiverFilter.addAction("com.mivorio.dev137436.app443479.Radio87210.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            receiverFilter.addAction("com.mivorio.dev137436.app443479.Radio87210.PlaylistManager.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, receiverFilter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels metadataTask, unbinds both services, unregisters the receivers, forgets
     * cached views and stops the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio87210_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        // A binding is released also when its connection has not arrived yet or was lost.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unconditional, matching the unconditional bind in onStart.
        unbindService(cacheConnection);
        cacheBound = false;

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared so the next start looks them up again and refreshPlaybackUi rewrites the title.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A body color other than white paints the control bar; applyTextColors then uses the swatch
     * text color, where WHITE again falls back to the theme foreground.
     */
    @Override
    protected void onToolbarSwatchReady(final int bodyColor, int textColor) {
        if (bodyColor != Color.WHITE) {
            toolbarColor = bodyColor;
            LinearLayout layout = findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyTextColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Permission request codes 1 to 3 are also what setRingtoneWithPermission and
     * onRequestPermissionsResult map to sound types; menu groups 1 to 3 have the same values but
     * are separate constants. Groups 6 and 15 are used as literals.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    private static final int PERMISSIONS_REQUEST_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSIONS_REQUEST_ALARM = 3;
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_AUTOPLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAYLIST = 14;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_PLAYLIST_RESET = 18;
    private static final int MENU_GROUP_DELETE = 19;
    /**
     * Ids for the managed dialogs shown with showDialog and built in onCreateDialog and
     * onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Filled by cacheConnection; cacheBound drops to false on disconnection and in onStop.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
}
