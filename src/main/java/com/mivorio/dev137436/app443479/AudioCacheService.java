/*
 * Keeps a map of audio cache entries keyed by source URI, downloads audio into it, and saves and
 * loads that map as a file, all as a started and bindable Android service. Each CacheStore method
 * forwards to cacheMap and returns a default when the map is null. Downloads, saves and loads are
 * handed to other services through startService. Their results come back through three broadcast
 * receivers registered in onCreate, which update entry states and re-broadcast them under this
 * service's own actions. A listener on the map turns each entry change into a STATUS_CHANGE
 * broadcast and a call to the client listener, and onDestroy unregisters the receivers, saves the
 * map under the last loaded name, then drops the map.
 */
package com.mivorio.dev137436.app443479;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Bound clients and the receivers share one cacheMap through this class, so a change made by a
 * download result is visible to any caller of the CacheStore methods.
 */
public class AudioCacheService extends Service implements CacheStore {

    /**
     * The ACTION_* values are the commands onStartCommand dispatches on; the BROADCAST_* values
     * are the intents this service sends back, each with the default category.
     */
    public static final String ACTION_START = "com.mivorio.dev137436.app443479.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "com.mivorio.dev137436.app443479.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.mivorio.dev137436.app443479.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.mivorio.dev137436.app443479.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.mivorio.dev137436.app443479.AudioCache.action.DOWNLOAD";
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev137436.app443479.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev137436.app443479.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev137436.app443479.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev137436.app443479.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_STATUS_CHANGE = "com.mivorio.dev137436.app443479.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_SAVED = "com.mivorio.dev137436.app443479.AudioCache.broadcast.SAVED";
    public static final String ACTION_DELETE = "com.mivorio.dev137436.app443479.AudioCache.action.DELETE";
    public static final String BROADCAST_DELETED = "com.mivorio.dev137436.app443479.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.mivorio.dev137436.app443479.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_LOADED = "com.mivorio.dev137436.app443479.AudioCache.broadcast.LOADED";
    /**
     * Default file name for save and load, used when the intent has no EXTRA_FILENAME or an empty
     * one.
     */
    public static final String FILENAME = "com.mivorio.dev137436.app443479_cache.dat";
    public static final String EXTRA_FILENAME = "com.mivorio.dev137436.app443479.extra.FILENAME";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev137436.app443479.extra.ERROR_MESSAGE";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev137436.app443479.extra.TO_PATH";
    public static final String EXTRA_FROM_URI = "com.mivorio.dev137436.app443479.extra.FROM_URI";
    public static final String EXTRA_FILE = "com.mivorio.dev137436.app443479.extra.FILE";
    public static final String EXTRA_AUTOPLAY = "com.mivorio.dev137436.app443479.extra.AUTOPLAY";
    public static final String EXTRA_AUDIO_CACHE = "com.mivorio.dev137436.app443479.extra.AUDIO_CACHE";
    public static final String EXTRA_STATUS = "com.mivorio.dev137436.app443479.extra.STATUS";

    /**
     * Holds a single client listener: addListener replaces it, so only the latest caller is
     * notified, and null turns notification off.
     */
    private CacheStore.Listener listener;
    /**
     * Name of the last file whose load completed; onDestroy saves to it, and while it stays empty
     * that save is skipped because saveCache ignores empty names.
     */
    String loadedFileName = "";
    private FileDownloaderReceiver downloaderReceiver;
    private boolean saving;
    /**
     * Name of the save in progress, or empty when none; saveCache ignores a second request for
     * this same name until the saver receiver clears it.
     */
    private String savingFileName;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of a load to start once the current save ends with any outcome; it is cleared as soon
     * as that load is started.
     */
    String pendingFileName = "";
    private boolean loading;
    /**
     * Name of the load in progress, or empty; loadCache ignores a second request for this name,
     * and the loader receiver acts only on results carrying it.
     */
    private String loadingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Starts as a fresh map, is replaced by the map delivered on LOADED, and is set to null in
     * onDestroy, which is why every public method checks it for null.
     */
    CacheStore cacheMap = new AudioCacheMap();
    private final Handler handler = new Handler();


    public AudioCacheService() {
    }


//*** Public Methods ***

    @Override
    public final String getPath() {
        // Gives an empty string once the map has been dropped in onDestroy.
        return null != cacheMap ? this.cacheMap.getPath() : "";
    }

    @Override
    public final void addListener(Listener listener)
    {
        // Replaces any earlier listener; the listener that onCreate puts on the map forwards each
        // entry change here.
        this.listener = listener;
    }

    @Override
    public final CacheItem getItem(String fromUri) {
        // Without a map this returns CacheItem.empty() instead of null, so callers need no null
        // check.
        return null != cacheMap ? this.cacheMap.getItem(fromUri) : CacheItem.empty();
    }

    @Override
    public final void putInt(String fromUri, int value) {
        if (null != cacheMap) {
            this.cacheMap.putInt(fromUri, value);
        }
    }

    @Override
    public final void putIntWithType(String fromUri, int value, CacheItem.CacheState state) {
        if (null != cacheMap) {
            this.cacheMap.putIntWithType(fromUri, value, state);
        }
    }

    @Override
    public final void putType(String fromUri, CacheItem.CacheState state) {
        if (null != cacheMap) {
            this.cacheMap.putType(fromUri, state);
        }
    }

    @Override
    public final void putString(String fromUri, String toPath) {
        if (null != cacheMap) {
            this.cacheMap.putString(fromUri, toPath);
        }
    }

    @Override
    public final void putBoolean(String fromUri, boolean value) {
        if (null != cacheMap) {
            this.cacheMap.putBoolean(fromUri, value);
        }
    }

    /**
     * Returns true when the file is already cached or a download has been handed off, and false
     * for a missing map, a null or empty URI, or no connectivity. Example: with overwrite false,
     * an existing entry and its file present on disk, the state becomes READY and ALREADY_IN_CACHE
     * is sent, with no network use. If the stored file is gone, the method falls through and
     * downloads again.
     */
    public final boolean download(final String fromUri, final boolean overwrite, final boolean autoplay)
    {
        boolean result = false;

        if ((null != cacheMap) && (null != fromUri) && (0 < fromUri.length())) {

            // With overwrite true this check is skipped, so a file already in the cache is fetched
            // again.
            if (!overwrite && this.cacheMap.contains(fromUri))
            {
                final String path = cacheMap.getString(fromUri);
                final File file = new File(path);

                if (file.exists())
                {
                    this.cacheMap.putType(fromUri, CacheItem.CacheState.READY);
                    final Intent intent = new Intent();
                    intent.setAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
                    intent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
                    intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
                    this.sendBroadcast(intent);

                    result = true;
                    return result;
                }
            }

            // When offline and not already cached, the method returns false with no state change
            // and no broadcast.
            if (ConnectivityChecker.isConnected())
            {
                // QUEUED is set before the hand-off, so any state update arriving from the
                // downloader later overrides it.
                this.cacheMap.putType(fromUri, CacheItem.CacheState.QUEUED);

                final String cachePath = this.cacheMap.getPath();
                final File dirs = new File(cachePath);
                // Creates the cache directory when needed; the result of mkdirs is not checked,
                // and it is false when the directory already exists.
                dirs.mkdirs();

                // The target path comes from the map's getUrl for this URI and is stored as the
                // entry's string. The extra below reads it back, so the downloader and later
                // lookups use the same path.
                String toPath = this.cacheMap.getUrl(fromUri);
                this.cacheMap.putString(fromUri, toPath);

                final Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
                intent.putExtra(AudioCacheService.EXTRA_TO_PATH, this.cacheMap.getString(fromUri));
                intent.putExtra("com.mivorio.dev137436.app443479.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                intent.putExtra("com.mivorio.dev137436.app443479.extra.OVERWRITE", overwrite);

                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev137436.app443479.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                this.startService(intent);
                result = true;
            }
        }

        return result;
    }

    /**
     * The key is the source URI, since ACTION_DELETE passes EXTRA_FROM_URI, and connectivity is
     * one of the preconditions. The method returns true once those checks pass, before any file is
     * removed; the outcome of the deletion is reported later by broadcast.
     */
    public final boolean deleteFromCache(final String fileName)
    {
        boolean result = false;

        if ((null != cacheMap) && (null != fileName) && (0 < fileName.length()) && ConnectivityChecker.isConnected()
                && this.cacheMap.contains(fileName))
        {
            result = true;
            final String toPath = this.cacheMap.getString(fileName);
            // An entry with no stored path still returns true and is left unchanged.
            if ((null != toPath) && (0 < toPath.length())) {

                final File file = new File(toPath);

                if (file.exists()) {
                    // DeleteFileTask reports success or failure. On success the entry's flag is
                    // reset to false, its state is set to READY and DELETED is sent; on failure
                    // ERROR is sent with a message naming the path.
                    DeleteFileTask task = new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
                        @Override
                        public final void onResult(boolean result) {

                            if (result) {
                                cacheMap.putBoolean(fileName, false);

                                cacheMap.putType(fileName, CacheItem.CacheState.READY);
                                broadcastDeleted(fileName, toPath);
                            } else {
                                broadcastDeleteError(fileName, getString(R.string.unable_to_delete_file, toPath));
                            }
                        }
                    });
                    task.execute(toPath);
                } else {
                    cacheMap.putBoolean(fileName, false);
                    cacheMap.putType(fileName, CacheItem.CacheState.READY);
                }
            }
        }

        return result;
    }

    @Override
    public final boolean contains(String fromUri) {
        return (null != cacheMap) ? this.cacheMap.contains(fromUri) : false;
    }

    @Override
    public final boolean delete(String fromUri) {
        return (null != cacheMap) ? this.cacheMap.delete(fromUri) : false;
    }

    @Override
    public final CacheItem.CacheState getType(String fromUri) {
        // Without a map every URI reports NONE.
        return (null != cacheMap) ? this.cacheMap.getType(fromUri) : CacheItem.CacheState.NONE;
    }

    @Override
    public final String getString(String fromUri) {
        return (null != cacheMap) ? this.cacheMap.getString(fromUri) : "";
    }

    @Override
    public final String getFilePath(String fromUri) {
        return (null != cacheMap) ? this.cacheMap.getFilePath(fromUri) : "";
    }

    @Override
    public final String getUrl(String uri) {
        return (null != cacheMap) ? this.cacheMap.getUrl(uri) : "";
    }

//*** Service Methods ***

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this instance, so bound clients call the
        // public methods directly on the live service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        final String action = intent.getAction();

        // START and SET_ITEM do nothing here; starting the service with them still runs onCreate
        // the first time.
        if (action.equals(ACTION_START)) {
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            // Both save and load fall back to FILENAME when the name is missing or empty.
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if ((null == fileName) || (0 == fileName.length()))
            {
                fileName = AudioCacheService.FILENAME;
            }
            this.saveCache(fileName);
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if ((null == fileName) || (0 == fileName.length()))
            {
                fileName = AudioCacheService.FILENAME;
            }
            this.loadCache(fileName);
        } else if (action.equals(ACTION_SET_ITEM)) {
        } else if (action.equals(ACTION_DOWNLOAD)) {
            final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            // Missing boolean extras default to false, so a plain DOWNLOAD request neither
            // overwrites nor autoplays.
            final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev137436.app443479.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
            this.download(fromUri, overwrite, autoplay);
        } else if (action.equals(ACTION_DELETE)) {
            // The URI read here is the map key that deleteFromCache expects.
            final String fileName = intent.getStringExtra(EXTRA_FROM_URI);
            this.deleteFromCache(fileName);
        }

        // With START_NOT_STICKY, the system does not recreate the service after its process is
        // killed unless new start commands are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        // Keeps a map that already has content and replaces only a null map or the shared EMPTY
        // instance.
        if ((null == cacheMap) || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap();
        }
        // Turns every entry state change into a STATUS_CHANGE broadcast and passes it to the
        // client listener. The loader receiver attaches the same kind of listener to each newly
        // loaded map, because that map replaces this one.
        cacheMap.addListener( new CacheStore.Listener() {
            @Override
            public final void onEntryChanged(String uri, CacheItem.CacheState state)
            {
                broadcastStatusChange(uri, state);
                if (null != listener) {
                    listener.onEntryChanged(uri, state);
                }
            }
        });

        //Filter for various observations
        if (null == downloaderReceiver) {
            // Collects the four result actions of FileDownloader; the default category matches the
            // category the senders in this service add.
            IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev137436.app443479.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.mivorio.dev137436.app443479.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.mivorio.dev137436.app443479.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.mivorio.dev137436.app443479.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (null != downloaderReceiver) {
                registerAppReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        //Filter for cache save
        if (null == saverReceiver) {
            IntentFilter saverFilter = new IntentFilter("com.mivorio.dev137436.app443479.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.mivorio.dev137436.app443479.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.mivorio.dev137436.app443479.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (null != saverReceiver) {
                registerAppReceiver(saverReceiver, saverFilter);
                // The save and load state is reset when its receiver is registered, so a new
                // instance starts idle.
                saving = false;
                savingFileName = "";
            }
        }

        //Filter for cache load
        if (null == loaderReceiver) {
            IntentFilter loaderFilter = new IntentFilter("com.mivorio.dev137436.app443479.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.mivorio.dev137436.app443479.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.mivorio.dev137436.app443479.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (null != loaderReceiver) {
                registerAppReceiver(loaderReceiver, loaderFilter);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * From API 33 a context-registered receiver must declare whether it is exported;
     * RECEIVER_NOT_EXPORTED accepts only broadcasts from this app. Older versions use the
     * two-argument overload.
     */
    private void registerAppReceiver(android.content.BroadcastReceiver receiver, IntentFilter filter)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them have unbound.
        return true;
    }

    @Override
    public void onDestroy()
    {
        // Receivers are unregistered first, so results arriving later no longer change the map.
        if (null != downloaderReceiver)
        {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (null != saverReceiver)
        {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            // Clearing savingFileName here means the save below is not skipped even when a save of
            // that same name was still running.
            savingFileName = "";
        }

        if (null != loaderReceiver)
        {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }

        // Runs while cacheMap is still set, because saveCache packs the map into the intent; after
        // the next lines it is gone.
        this.saveCache(loadedFileName);

        if (null != cacheMap) {
            // Detaches the relay listener so later changes to the old map reach neither broadcasts
            // nor the client listener.
            cacheMap.addListener(null);
        }
        this.cacheMap = null;
    }

    /**
     * Sends ERROR with a message and the entry key in EXTRA_FILE; it reports a failed deletion.
     */
    final void broadcastDeleteError(String file, String message)
    {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(AudioCacheService.EXTRA_FILE, file);
        this.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty EXTRA_FILE and no message; used for save and load errors, and for
     * download errors that carry no message.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILE, "");
        this.sendBroadcast(intent);
    }

    /**
     * Sends CANCELLED keyed by EXTRA_FILENAME; save and load cancellations both use it.
     */
    final void broadcastCancelled(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        this.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        this.sendBroadcast(intent);
    }

    /**
     * The state goes out as its enum name string, so receivers rebuild it by name.
     */
    final void broadcastStatusChange(String fileId, CacheItem.CacheState status)
    {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_STATUS, status.name());
        intent.putExtra(AudioCacheService.EXTRA_FILE, fileId);
        sendBroadcast(intent);
    }

    /**
     * Skips a null or empty name, a missing map, or a save already running under the same name.
     * Example: two saves of "a.dat" before SAVED arrives start only one saver; a save of "b.dat"
     * in between starts a second and makes savingFileName "b.dat", after which the receiver
     * ignores the "a.dat" result.
     */
    final void saveCache(final String fileName)
    {
        if ((null != fileName) && (0 < fileName.length())) {

            if ((null != cacheMap) && !fileName.equals(savingFileName)) {
                final Intent intent = new Intent(this, AudioCacheSaver.class);
                // The map travels as a Parcelable extra, so cacheMap must be an AudioCacheMap at
                // this point or the cast throws ClassCastException.
                intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, (AudioCacheMap) this.cacheMap);
                intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);

                saving = true;
                savingFileName = fileName;
                this.startService(intent);
            }
        }
    }

    /**
     * Follows the same skip rules as saveCache, using loadingFileName; the map itself is replaced
     * only when LOADED arrives.
     */
    final void loadCache(final String fileName)
    {
        if ((null != fileName) && (0 < fileName.length())) {

            if ((null != cacheMap) && !fileName.equals(loadingFileName)) {
                final Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);

                loading = true;
                loadingFileName = fileName;
                this.startService(intent);

                // Starting the pending name here consumes it, so the saver receiver does not start
                // it a second time.
                if (fileName.equals(pendingFileName))
                {
                    pendingFileName = "";
                }
            }
        }
    }

    /**
     * BroadcastReceiver for listening to the cache saver
     */
    public class AudioCacheSaverReceiver extends android.content.BroadcastReceiver
    {
        /**
         * Acts on each of the three outcomes only when its file name matches savingFileName. It
         * then reports the outcome, clears the saving state, and starts any pending load, so a
         * load queued during a save runs after it whatever the result.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.mivorio.dev137436.app443479.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (null != fileName) {
                    if (fileName.equals(savingFileName)) {
                        AudioCacheService.this.broadcastSaved(fileName);
                        saving = false;
                        savingFileName = "";
                        if ((null != pendingFileName) && (0 < pendingFileName.length())) {
                            AudioCacheService.this.loadCache(pendingFileName);
                            // Also clears the pending name when loadCache skipped it because a
                            // load of that name was already running.
                            pendingFileName = "";
                        }
                    }
                }
            }
            else if ("com.mivorio.dev137436.app443479.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (null != fileName) {
                    if (fileName.equals(savingFileName)) {
                        AudioCacheService.this.broadcastCancelled(fileName);
                        saving = false;
                        savingFileName = "";
                        if ((null != pendingFileName) && (0 < pendingFileName.length())) {
                            AudioCacheService.this.loadCache(pendingFileName);
                            pendingFileName = "";
                        }
                    }
                }
            }
            else if ("com.mivorio.dev137436.app443479.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (null != fileName) {
                    if (fileName.equals(savingFileName)) {
                        AudioCacheService.this.broadcastError();
                        saving = false;
                        savingFileName = "";
                        if ((null != pendingFileName) && (0 < pendingFileName.length())) {
                            AudioCacheService.this.loadCache(pendingFileName);
                            pendingFileName = "";
                        }
                    }
                }
            }
        }
    }

    final void broadcastSaved(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        this.sendBroadcast(intent);
    }

    /**
     * BroadcastReceiver for listening to the cache loader
     */
    public class AudioCacheLoaderReceiver extends android.content.BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            // On LOADED the delivered map replaces cacheMap entirely, and the previous map with
            // its listener is no longer referenced here.
            if ("com.mivorio.dev137436.app443479.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (null != fileName) {
                    if (fileName.equals(loadingFileName)) {
                        // Recording the name makes onDestroy save the map back to the file it came
                        // from.
                        loadedFileName = fileName;
                        cacheMap = (AudioCacheMap)intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
                        if (fileName.equals(pendingFileName))
                        {
                            pendingFileName = "";
                        }
                        // The new map gets its own relay listener before LOADED is announced, so
                        // changes after that point are broadcast.
                        cacheMap.addListener(new CacheStore.Listener() {
                            @Override
                            public final void onEntryChanged(String uri, CacheItem.CacheState state)
                            {
                                broadcastStatusChange(uri, state);
                                if (null != listener) {
                                    listener.onEntryChanged(uri, state);
                                }
                            }
                        });

                        AudioCacheService.this.broadcastLoaded(fileName);
                        loading = false;
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.mivorio.dev137436.app443479.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (null != fileName) {
                    if (fileName.equals(loadingFileName)) {
                        // A cancelled or failed load leaves the current map in place and only
                        // clears the loading state.
                        AudioCacheService.this.broadcastCancelled(fileName);
                        loading = false;
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.mivorio.dev137436.app443479.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (null != fileName) {
                    if (fileName.equals(loadingFileName)) {
                        AudioCacheService.this.broadcastError();
                        loading = false;
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * BroadcastReceiver for listening to file downloader
     */
    public class FileDownloaderReceiver extends android.content.BroadcastReceiver
    {
        /**
         * Turns each FileDownloader result into a new entry state and, for some outcomes, a
         * broadcast of this service's own.
         */
        @Override
        public void onReceive(Context context, final Intent intent)
        {
            final String action = intent.getAction();

            if ("com.mivorio.dev137436.app443479.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                final String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if ((null != fromUri) && (0 < fromUri.length())) {
                    // Each downloader event is applied only when this map has an entry for
                    // fromUri, which keeps its stored path. Otherwise it is dropped with no state
                    // change and no broadcast.
                    if (cacheMap.contains(fromUri)) {
                        final String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                        cacheMap.putType(fromUri, CacheItem.CacheState.DOWNLOADING);

                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }

            // This is a separate if rather than an else-if, but the action strings differ, so at
            // most one branch runs.
            if ("com.mivorio.dev137436.app443479.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                final String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if ((null != fromUri) && (0 < fromUri.length())) {
                    if (cacheMap.contains(fromUri)) {
                        final String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);

                        // The flag marks the file as present; deleteFromCache resets it to false.
                        cacheMap.putBoolean(fromUri, true);
                        cacheMap.putType(fromUri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);

                        broadcastDownloaded(fromUri, toPath, autoplay);
                    }
                }
            }
            else if ("com.mivorio.dev137436.app443479.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                final String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if ((null != fromUri) && (0 < fromUri.length())) {
                    if (cacheMap.contains(fromUri)) {
                        // Only the state changes here; unlike cancelled saves and loads, no
                        // CANCELLED broadcast is sent by this service.
                        cacheMap.putType(fromUri, CacheItem.CacheState.CANCELLED);
                    }
                }
            }
            else if ("com.mivorio.dev137436.app443479.FileDownloader.broadcast.ERROR".equals(action))
            {
                final String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if ((null != fromUri) && (0 < fromUri.length())) {
                    if (cacheMap.contains(fromUri)) {
                        cacheMap.putType(fromUri, CacheItem.CacheState.ERROR);


                        // With a message, ERROR carries it but no EXTRA_FILE; without one,
                        // broadcastError sends ERROR with an empty EXTRA_FILE.
                        String errorMessage = intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
                        if ((null != errorMessage) && (0 < errorMessage.length())) {
                            final Intent error = new Intent();
                            error.setAction(AudioCacheService.BROADCAST_ERROR);
                            error.addCategory(Intent.CATEGORY_DEFAULT);
                            error.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
                            AudioCacheService.this.sendBroadcast(error);
                        } else {
                            AudioCacheService.this.broadcastError();
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends LOADED with the file name once the new map is in place.
     */
    final void broadcastLoaded(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        this.sendBroadcast(intent);
    }

    /**
     * Forwards the downloader's target path unchanged with the source URI.
     */
    final void broadcastDownloading(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        this.sendBroadcast(intent);
    }

    /**
     * Passes on the autoplay flag that came through the downloader, so a receiver can start
     * playback of the new file.
     */
    final void broadcastDownloaded(String fromUri, String toPath, boolean autoPlay)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoPlay);
        this.sendBroadcast(intent);
    }
}
