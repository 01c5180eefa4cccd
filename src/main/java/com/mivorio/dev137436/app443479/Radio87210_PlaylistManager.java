/*
 * IntentService that loads, expands and saves a Playlist on its worker thread, driven by LOAD,
 * EXPAND, SAVE and CANCEL intent actions. onHandleIntent dispatches each action: loading goes
 * through loadPlaylist, expansion builds a new playlist from four string-array resources, and
 * saving writes the playlist through savePlaylist. Results go out as broadcasts with category
 * DEFAULT, and one static current playlist is shared between actions: LOAD and EXPAND replace it,
 * while EXPAND and SAVE read it. Every state change passes through setStatus, which also persists
 * it so the static status helpers can read it from any ContextWrapper. CANCEL is caught in
 * onStartCommand on the main thread, where it flags the in-flight loader or builder.
 */
package com.mivorio.dev137436.app443479;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio87210_PlaylistManager extends IntentService {

    /**
     * SharedPreferences file that holds the persisted PlaylistState, so other components can read
     * it without binding to the service.
     */
    private static final String PLAYLISTMANAGER_PREFS =
        "com.mivorio.dev137436.app443479.Radio87210.PlaylistManager";
    /**
     * Key whose value is a PlaylistState name, written by setStatus and parsed by loadStatus.
     */
    private static final String PREFS_STATUS = "STATUS";

    private static final String PLAYLISTMANAGER_LOAD_ACTION =
        "com.mivorio.dev137436.app443479.Radio87210.PlaylistManager.action.LOAD";
    private static final String PLAYLISTMANAGER_EXPAND_ACTION =
        "com.mivorio.dev137436.app443479.Radio87210.PlaylistManager.action.EXPAND";
    private static final String PLAYLISTMANAGER_SAVE_ACTION =
        "com.mivorio.dev137436.app443479.Radio87210.PlaylistManager.action.SAVE";
    private static final String PLAYLISTMANAGER_CANCEL_ACTION =
        "com.mivorio.dev137436.app443479.Radio87210.PlaylistManager.action.CANCEL";

    private static final String PLAYLISTMANAGER_LOADED_ACTION =
        "com.mivorio.dev137436.app443479.Radio87210.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLISTMANAGER_NOT_LOADED_ACTION =
        "com.mivorio.dev137436.app443479.Radio87210.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLISTMANAGER_EXPANDED_ACTION =
        "com.mivorio.dev137436.app443479.Radio87210.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_ACTION =
        "com.mivorio.dev137436.app443479.Radio87210.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLISTMANAGER_ERROR_ACTION =
        "com.mivorio.dev137436.app443479.Radio87210.PlaylistManager.broadcast.ERROR";

    private static final String PLAYLISTMANAGER_EXTRA_FILENAME =
        "com.mivorio.dev137436.app443479.PlaylistManager.extra.FILENAME";
    private static final String PLAYLISTMANAGER_EXTRA_STATUS =
        "com.mivorio.dev137436.app443479.PlaylistManager.extra.STATUS";
    private static final String PLAYLISTMANAGER_EXTRA_PLAYLIST_ID =
        "com.mivorio.dev137436.app443479.PlaylistManager.extra.PLAYLIST_ID";
    private static final String PLAYLISTMANAGER_EXTRA_MAX_AGE_MILLISECS =
        "com.mivorio.dev137436.app443479.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PLAYLISTMANAGER_EXTRA_FILES_RES_ID =
        "com.mivorio.dev137436.app443479.PlaylistManager.extra.FILES_RES_ID";
    private static final String PLAYLISTMANAGER_EXTRA_TITLES_RES_ID =
        "com.mivorio.dev137436.app443479.PlaylistManager.extra.TITLES_RES_ID";
    private static final String PLAYLISTMANAGER_EXTRA_DESCRIPTIONS_RES_ID =
        "com.mivorio.dev137436.app443479.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PLAYLISTMANAGER_EXTRA_TRACK_TYPES_RES_ID =
        "com.mivorio.dev137436.app443479.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PLAYLISTMANAGER_EXTRA_SAVE_AFTER_EXPANDING =
        "com.mivorio.dev137436.app443479.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * One day. Used when a LOAD intent carries no max-age extra.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /**
     * Static, so the playlist outlives each service instance; IntentService stops itself once its
     * queue is empty.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistState status = PlaylistState.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistLoader loader;

    public Radio87210_PlaylistManager() {
        super("Radio87210_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns a Playlist only when the file loads without cancel or loader error and is fresh
     * enough, setting FRESH. A stale file sets STALE, a missing file sets NOT_FOUND and other IO
     * failures set ERROR_LOADING, each returning null. On cancel or loader error it returns null
     * and leaves the status as the caller set it.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Was playlist loaded recently enough?
                long now = System.currentTimeMillis();
                loader.load(this, fileName);

                if (!loader.isCancelled() && (loader.status != Playlist.PlaylistLoader.LoadStatus.ERROR)) {
                    // Example: now = 10,000 and timestamp = 4,000 give age 6,000, which is well
                    // inside the default of 86,400,000 ms, so the playlist is FRESH.
                    long age = now - loader.timestamp;
                    // A max age of zero or less disables the check. A negative age, where the
                    // timestamp is later than now, counts as stale.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = new Playlist(loader, this);
                        setStatus(PlaylistState.FRESH);
                    } else {
                        setStatus(PlaylistState.STALE);
                    }
                }
            } catch (FileNotFoundException fne) {
                setStatus(PlaylistState.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistState.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status and returns UNKNOWN when none has been stored. A stored name that
     * matches no constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistState loadStatus(ContextWrapper contextWrapper) {
        PlaylistState status = PlaylistState.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLISTMANAGER_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREFS_STATUS)) {
                status =
                    PlaylistState.valueOf(prefs.getString(PREFS_STATUS, PlaylistState.UNKNOWN.name()));
            }
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * A null playlist or a null or empty file name skips straight to ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(Playlist p, String fileName) {
        if (p != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistState.SAVING);
            loader = new Playlist.PlaylistLoader(p);
            try {
                if (loader != null) {
                    // The loader is marked RUNNING while it writes. onDestroy still won't cancel
                    // it, because the service status is SAVING at this point.
                    loader.status = Playlist.PlaylistLoader.LoadStatus.RUNNING;
                    DataOutputStream dos = null;
                    try {
                        dos = new DataOutputStream(
                                        new BufferedOutputStream(
                                            openFileOutput(fileName, Context.MODE_PRIVATE)));
                        loader.write(dos);
                        loader.status = Playlist.PlaylistLoader.LoadStatus.DONE;
                    } catch (IOException ioe) {
                        loader.status = Playlist.PlaylistLoader.LoadStatus.ERROR;
                        throw ioe;
                    } finally {
                        if (dos != null) {
                            try {
                                dos.flush();
                            } finally {
                                dos.close();
                            }
                        }
                    }
                    // Reached only when the write and the close both succeeded. The return below
                    // skips the ERROR_SAVING tail.
                    setStatus(PlaylistState.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(PLAYLIST_SAVED_ACTION);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(PLAYLISTMANAGER_EXTRA_FILENAME, fileName);
                    sendBroadcast(intent);
                }
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistState.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * commit writes synchronously, so a receiver that calls isLoadingOrExpanding after a broadcast
     * already sees the new value.
     */
    private void setStatus(PlaylistState status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PLAYLISTMANAGER_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell the cause of the failure. The file
     * name and the playlist id are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(PLAYLISTMANAGER_ERROR_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PLAYLISTMANAGER_EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(PLAYLISTMANAGER_EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(PLAYLISTMANAGER_EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * These helpers use only the persisted status, so they work from any component and reflect the
     * last setStatus call, even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (loadStatus(contextWrapper) == PlaylistState.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistState status = loadStatus(contextWrapper);
        return ((status == PlaylistState.LOADING) || (status == PlaylistState.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistState status = loadStatus(contextWrapper);
        return ((status == PlaylistState.SAVING) || (status == PlaylistState.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader used for saving is not cancelled, so a write in progress is not marked
        // cancelled. A pending or running builder is always cancelled.
        if ((status != PlaylistState.SAVING) && (loader != null)) {
            if ((loader.status == Playlist.PlaylistLoader.LoadStatus.PENDING)
                    || (loader.status == Playlist.PlaylistLoader.LoadStatus.RUNNING)) {
                loader.status = Playlist.PlaylistLoader.LoadStatus.CANCELLED;
            }
        }
        if (expander != null) {
            if ((expander.status == Playlist.PlaylistBuilder.BuildStatus.PENDING)
                   || (expander.status == Playlist.PlaylistBuilder.BuildStatus.RUNNING)) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (PLAYLISTMANAGER_LOAD_ACTION.equals(action)) {
                // LOADING is set before the extras are validated, so status checks report a load
                // in progress straight away.
                setStatus(PlaylistState.LOADING);
                final String fileName =
                    intent.getStringExtra(Radio87210_PlaylistManager.PLAYLISTMANAGER_EXTRA_FILENAME);
                final long maxAge =
                    intent.getLongExtra(Radio87210_PlaylistManager.PLAYLISTMANAGER_EXTRA_MAX_AGE_MILLISECS,
                        PLAYLIST_MAX_AGE_MILLISECS);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistState.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist loaded = loadPlaylist(fileName, maxAge);
                    // Cancellation is checked only after the load returns. The flags are set from
                    // onStartCommand on the main thread.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistState.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        if (loaded != null) {
                            Intent complete = new Intent();
                            complete.setAction(PLAYLISTMANAGER_LOADED_ACTION);
                            complete.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is set before the broadcast, so receivers that
                            // call getCurrentPlaylist see the new one.
                            setCurrentPlaylist(loaded);
                            complete.putExtra(PLAYLISTMANAGER_EXTRA_FILENAME, fileName);
                            sendBroadcast(complete);
                        } else {
                            Intent complete = new Intent();
                            complete.setAction(PLAYLISTMANAGER_NOT_LOADED_ACTION);
                            complete.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why nothing was loaded, for example STALE
                            // or NOT_FOUND.
                            complete.putExtra(PLAYLISTMANAGER_EXTRA_STATUS, status.name());
                            complete.putExtra(PLAYLISTMANAGER_EXTRA_FILENAME, fileName);
                            sendBroadcast(complete);
                        }
                    }
                }
            } else if (PLAYLISTMANAGER_EXPAND_ACTION.equals(action)) {
                Playlist expanded = null;
                setStatus(PlaylistState.EXPANDING);
                Playlist toExpand = getCurrentPlaylist();
                if (toExpand != null) {
                    String id = toExpand.id;
                    // Every resource id defaults to 0 when its extra is absent.
                    int filesResId =
                        intent.getIntExtra(PLAYLISTMANAGER_EXTRA_FILES_RES_ID, 0);
                    int titlesResId =
                        intent.getIntExtra(PLAYLISTMANAGER_EXTRA_TITLES_RES_ID,    0);
                    int descrsResId =
                        intent.getIntExtra(PLAYLISTMANAGER_EXTRA_DESCRIPTIONS_RES_ID,    0);
                    int trackTypesResId =
                        intent.getIntExtra(PLAYLISTMANAGER_EXTRA_TRACK_TYPES_RES_ID,    0);
                    String fileName =
                        intent.getStringExtra(Radio87210_PlaylistManager.PLAYLISTMANAGER_EXTRA_FILENAME);
                    // A null file name passes this test, but savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(fileName) &&
                        intent.getBooleanExtra(Radio87210_PlaylistManager.PLAYLISTMANAGER_EXTRA_SAVE_AFTER_EXPANDING,
                            false);

                    // Set by an earlier CANCEL. Nothing in this class clears it, so every later
                    // LOAD or EXPAND handled by this instance takes its cancelled branch.
                    if (cancelled) {
                        setStatus(PlaylistState.CANCELLED_EXPANDING);
                        broadcastError(null, toExpand.id);
                    } else if (toExpand != null) {
                        Resources res = Radio87210_PlaylistManager.this.getResources();
                        if (res != null) {
                            // The builder copies id, name, description, artwork, category and
                            // settings from the current playlist. Tracks come from the four
                            // parallel resource arrays.
                            expander =
                                new Playlist.PlaylistBuilder(toExpand.id, toExpand.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descrs = res.getStringArray(descrsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.description = toExpand.description;
                                expander.artwork = toExpand.artwork;
                                expander.category = toExpand.category;
                                expander.settings = toExpand.settings;
                                expanded = expander.addTracks(files, titles, descrs, trackTypes).build();
                            }
                        }
                    }
                    // This status is set only by the early-cancel branch above, which already
                    // broadcast the error.
                    if (status == PlaylistState.CANCELLED_EXPANDING) {
                        // Already reported before building; nothing was built.
                    } else if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistState.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else {
                        if (expanded != null) {
                            setStatus(PlaylistState.EXPANDED);
                            if (expanded != null) {
                                Intent complete = new Intent();
                                complete.setAction(PLAYLISTMANAGER_EXPANDED_ACTION);
                                complete.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(expanded);
                                complete.putExtra(PLAYLISTMANAGER_EXTRA_PLAYLIST_ID, expanded.id);
                                sendBroadcast(complete);
                            }
                            // Saving happens after the EXPANDED broadcast, so the status moves
                            // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {  // then save
                                savePlaylist(expanded, fileName);
                            }
                        } else {
                            setStatus(PlaylistState.ERROR_EXPANDING);
                            broadcastError(null, id);
                        }
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a file name nor an id.
                    setStatus(PlaylistState.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (PLAYLISTMANAGER_SAVE_ACTION.equals(action)) {
                setStatus(PlaylistState.SAVING);
                String fileName = intent.getStringExtra(
                    PLAYLISTMANAGER_EXTRA_FILENAME);

                // Saves the static current playlist. A null playlist ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, fileName);
            } else if (PLAYLISTMANAGER_CANCEL_ACTION.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so CANCEL takes effect while the
        // worker is busy. The cancel intent is still queued and is later ignored by
        // onHandleIntent.
        if ((intent != null) && (
                Radio87210_PlaylistManager.PLAYLISTMANAGER_CANCEL_ACTION.equals(intent.getAction()))) {
            cancelled = true;
            if (loader != null) {
                loader.status = Playlist.PlaylistLoader.LoadStatus.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // After flagging the work it asks the service to stop. onDestroy then cancels any
            // builder still pending or running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
