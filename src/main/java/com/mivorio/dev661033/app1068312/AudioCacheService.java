/*
 * Runs as an Android service that keeps an in-memory map from source URIs to cached audio files
 * and their download states, starts downloads through FileDownloader, and saves and loads whole
 * maps through the AudioCacheSaver and AudioCacheLoader services. Four local-broadcast receivers
 * take the results of those helper services and the updater, change the current map, keep a
 * download counter that holds the service in the foreground, and re-broadcast AudioCache.* intents
 * for the UI. Maps are shared by filename through a static table, which is filled before a saver
 * starts and read when a load result arrives. savingFilename and loadingFilename allow one save
 * and one load at a time per name. A queued load in pendingLoadFilename runs once the current save
 * ends. lastChangeTime and lastSaveTime decide whether a save is needed.
 */
package com.mivorio.dev661033.app1068312;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/*
 * Keeps the audio cache map and stores downloaded files in it.
 */
public class AudioCacheService extends Service implements CacheController
{
    /**
     * Every action and extra string below is built from this prefix, and the receivers compare
     * actions by exact string equality, so changing it renames every intent this service sends or
     * accepts.
     */
    private final static String packageName = "com.mivorio.dev661033.app1068312";

    /**
     * Name of the private SharedPreferences file that holds the not-found marks written by
     * markNotFound.
     */
    final static String SHARED_PREFS_NAME = "AudioCacheService";
    /**
     * Joined to a cache filename to make a preference key; for example the file "old.cache" is
     * marked under the key "notfound_old.cache".
     */
    final static String NOTFOUND_PREFIX = "notfound_";
    /**
     * Used both when the channel is created in onCreate (API 26 and later) and by
     * getNotificationBuilder, so the two must stay the same.
     */
    final static String CHANNEL_ID = "audio_cache";

    /**
     * Each download is tagged with this name, and the downloader receiver compares the tag with it
     * to decide whether a result belongs to the map in memory. It stays empty until switchCache
     * first sets it.
     */
    private String currentFilename = "";        // file/key used for the current AudioCacheMap
    private String savingFilename;              // file/key of map being saved, or ""
    private String loadingFilename;             // file/key being loaded, or ""
    private String pendingLoadFilename = "";    // used to queue a load pending the current save

    /**
     * Assigned in onCreate. Every broadcast sent or received here goes through it, so all of them
     * stay inside the app process.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives any one service instance. registerCacheMap creates it lazily, so it
     * may be null before the first registration. ConcurrentHashMap allows reads and writes from
     * several threads without extra locking.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /*
     * Called when the file backing a cache entry has been deleted, or could not be deleted.
     */
    private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener()
    {
        @Override
        public void onDelete(String key, String path, boolean success)
        {
            // A successful delete becomes a DELETED broadcast carrying both the key and the path.
            // A failure becomes an ERROR broadcast whose localized message names the path.
            if (success)
                broadcastDeleted(key, path);
            else {
                String msg = AudioCacheService.this.getString(R.string.unable_to_delete_file, path);
                broadcastErrorMessage(key, msg);
            }
        }
    };
    /**
     * Built when the service object is constructed, with the default capacity of 1024.
     * deleteCallback is declared above, so it is already assigned at this point; moving this line
     * above it would pass null. The status listener is attached only in onCreate. switchCache and
     * merges later replace this map, and onDestroy sets it to null, which is why the public
     * accessors test it for null.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteCallback);
    /**
     * Passes each status change of the current map on as a STATUS_CHANGE broadcast, and then to
     * the optional direct listener.
     */
    private CacheController.StatusListener statusListener = new CacheController.StatusListener()
    {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState status)
        {
            // Any status change, including passing states such as QUEUED, makes lastChangeTime
            // later than lastSaveTime, so the next saveIfChanged writes the map.
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction(INTENT_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status travels as the enum constant name, for example "DOWNLOADED", and the key
            // travels under EXTRA_FILE.
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, key);
            broadcastManager.sendBroadcast(intent);

            // If some external agent is monitoring download status changes directly...
            if (listener != null)
                listener.onStatusChanged(key, status);
        }
    };
    /**
     * Both are System.currentTimeMillis() values and both start at 0, so a new instance reports no
     * unsaved changes. lastSaveTime is set only when the saver reports SAVED for the save this
     * service started.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Optional direct observer. The status listener above calls it after sending the broadcast,
     * and only when it is non-null.
     */
    private StatusListener listener;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Goes up by one in showForegroundNotification for each download this service starts. It goes
     * down by one each time a download is finished, cancelled or failed. It is clamped at 0, and
     * reaching 0 triggers saveIfChanged and stopForeground.
     */
    private int downloadCount;
    /**
     * URIs whose downloads this service started and that are not yet finished. The set is replaced
     * by null whenever it becomes empty, so every use checks for null first.
     */
    private Set<String> downloadingKeys;

    /*
     * Receives broadcasts from the downloader to keep the map, the download count and the
     * download notification up to date.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        public FileDownloaderReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // The downloader echoes back the value of currentFilename that downloadFile sent, so
            // this names the map that was current when the download began.
            String cacheFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // For example, a download started while "a" was current and the user then switched to
            // "b": isCurrent is false, and the map in memory is changed only if it also holds that
            // URI.
            boolean isCurrent = (cacheFilename != null && cacheFilename.equals(currentFilename));
            String fromPath, toPath;

            if ((packageName + ".FileDownloader.broadcast.DOWNLOADING").equals(action))
            {
                fromPath = intent.getStringExtra(EXTRA_FROM_URI);
                // && binds tighter than ||, so this reads null || empty || (!isCurrent &&
                // !cached). A broadcast tagged for another cache file is still handled when the
                // current map has the URI.
                if ((fromPath == null) || (fromPath.length() <= 0) || !isCurrent && !cacheMap.isCached(fromPath))
                    return;
                toPath = intent.getStringExtra(EXTRA_TO_PATH);
                cacheMap.setStatus(fromPath, CacheItem.CacheState.DOWNLOADING);
                // Adding a key that is already present does nothing, so a repeated DOWNLOADING
                // broadcast leaves the set unchanged.
                markDownloading(fromPath);

                // Re-sent under this service's own action name, so UI listeners follow only
                // AudioCache.* broadcasts.
                Intent outgoing = new Intent();
                outgoing.setAction(INTENT_DOWNLOADING);
                outgoing.addCategory(Intent.CATEGORY_DEFAULT);
                outgoing.putExtra(EXTRA_FROM_URI, fromPath);
                outgoing.putExtra(EXTRA_TO_PATH, toPath);
                broadcastManager.sendBroadcast(outgoing);
            }

            else if ((packageName + ".FileDownloader.broadcast.DOWNLOADED").equals(action))
            {
                fromPath = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromPath == null) || (fromPath.length() <= 0))
                    return;
                // Updates the map in memory when it is the tagged file or already holds the URI.
                // The !isCurrent block further down may still run for the same broadcast.
                if (isCurrent || cacheMap.isCached(fromPath))
                {
                    toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    // The entry flag is set true here and set false in deleteCachedFile after the
                    // file is removed.
                    cacheMap.setEntryFlag(fromPath, true);
                    cacheMap.setStatus(fromPath, CacheItem.CacheState.DOWNLOADED);

                    // A PendingIntent that was cancelled before it could be sent is ignored.
                    // Playback then simply does not start.
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent piAutoplay = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (piAutoplay != null) {
                            try {
                                piAutoplay.send();
                            }
                            catch (PendingIntent.CanceledException cex) {
                                // Just in case it's ever canceled before we can call it.
                            }
                        }
                    }

                    // Computed before the key is removed below, because isDownloading reads
                    // downloadingKeys. Swapping the two steps would give false for a download
                    // whose tag no longer matches, and downloadCount would never drop for it.
                    boolean withinThisTask = (isCurrent || isDownloading(fromPath));

                    if (downloadingKeys != null) {
                        downloadingKeys.remove(fromPath);
                        if (downloadingKeys.isEmpty())
                            downloadingKeys = null;
                    }

                    broadcastDownloaded(fromPath, toPath);

                    // For example, with two downloads running the count goes 2 to 1 and the
                    // notification stays. The next completion takes it to 0, saves the map if it
                    // is dirty and removes the foreground notification. The clamp keeps an extra
                    // broadcast from driving the count negative.
                    if (withinThisTask) {
                        if (--downloadCount <= 0) {
                            downloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // A download tagged for another cache file is handed to AudioCacheUpdater so that
                // it can be recorded in that file's map. This can happen even after the block
                // above also updated the map in memory.
                if (!isCurrent) {
                    // The download belongs to another cache file, so let the updater record it there.
                    toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    // All three values are needed by the updater, so the handoff is skipped when
                    // any of them is missing or empty.
                    if ((cacheFilename == null) || (cacheFilename.length() <= 0))
                        return;
                    if ((fromPath == null) || (fromPath.length() <= 0))
                        return;
                    if ((toPath == null) || (toPath.length() <= 0))
                        return;

                    Intent update = new Intent(packageName + ".AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                    // All extras of the downloader broadcast are copied, including the autoplay
                    // flag and PendingIntent. The three putExtra calls that follow then overwrite
                    // their own keys.
                    if (intent != null)
                        update.putExtras(intent.getExtras());
                    update.putExtra(EXTRA_AUDIO_CACHE_FILENAME, cacheFilename);
                    update.putExtra(EXTRA_KEY, fromPath);
                    update.putExtra(EXTRA_PATH, toPath);
                    // startForegroundService is used because the updater is started from the
                    // background. On API 26 and later the platform expects it to call
                    // startForeground soon after it starts.
                    ContextCompat.startForegroundService(AudioCacheService.this, update);
                }
            }

            else if ((packageName + ".FileDownloader.broadcast.PROGRESS").equals(action))
            {
                fromPath = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromPath == null) || (fromPath.length() <= 0) || !isCurrent && !cacheMap.isCached(fromPath))
                    return;

                // Both byte counts default to 0 when absent, and the bar is never indeterminate.
                long progressBytes = intent.getLongExtra(packageName + ".extra.PROGRESS_BYTES", 0);
                long totalBytes = intent.getLongExtra(packageName + ".extra.TOTAL_BYTES", 0);
                boolean indeterminate = false;

                String filename = "";
                toPath = intent.getStringExtra(EXTRA_TO_PATH);
                // Keeps only the last segment. For example "/sdcard/cache/track.mp3" becomes
                // "track.mp3". The code tries a backslash only when there is no forward slash, and
                // with neither it shows the whole path.
                if (toPath != null) {
                    // Show only the last path segment.
                    String slash = "/";
                    int pos = toPath.lastIndexOf(slash.charAt(0));
                    if (pos < 0) {
                        slash = "\\";
                        pos = toPath.lastIndexOf(slash.charAt(0));
                    }
                    if (pos >= 0)
                        filename = toPath.substring(1 + pos);
                    else
                        filename = toPath;
                }

                // The shared builder is changed in place, so the text set here stays until
                // downloadFile resets it. The casts to int keep only the low 32 bits, so byte
                // counts above Integer.MAX_VALUE wrap.
                mBuilder = getNotificationBuilder()
                    .setContentText(filename)
                    .setProgress((int) totalBytes, (int) progressBytes, indeterminate)
                    ;
                Notification notification = mBuilder.build();
                // Uses the same id as startForeground, so this updates the foreground notification
                // in place instead of adding a second one.
                notificationManager.notify(R.id.audio_download_notification, notification);
            }

            else if ((packageName + ".FileDownloader.broadcast.CANCELLED").equals(action))
            {
                fromPath = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromPath == null) || (fromPath.length() <= 0) || !isCurrent && !cacheMap.isCached(fromPath))
                    return;
                // Only the status changes here; unlike DOWNLOADED, no AudioCache broadcast is sent
                // for a cancelled download.
                cacheMap.setStatus(fromPath, CacheItem.CacheState.CANCELLED);

                // The counter and set bookkeeping match the DOWNLOADED branch, so a cancelled
                // download also releases its share of the foreground state.
                if (isCurrent || isDownloading(fromPath)) {
                    if (downloadingKeys != null) {
                        downloadingKeys.remove(fromPath);
                        if (downloadingKeys.isEmpty())
                            downloadingKeys = null;
                    }

                    if (--downloadCount <= 0) {
                        downloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            else if ((packageName + ".FileDownloader.broadcast.ERROR").equals(action))
            {
                fromPath = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromPath == null) || (fromPath.length() <= 0) || !isCurrent && !cacheMap.isCached(fromPath))
                    return;
                cacheMap.setStatus(fromPath, CacheItem.CacheState.ERROR);

                String msg = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                // A message from the downloader is forwarded with the URI under EXTRA_FROM_URI.
                // Without one, the generic error broadcast carries an empty EXTRA_FILE and names
                // no URI.
                if ((msg != null) && (msg.length() > 0)) {
                    // Reuses the variable for the outgoing intent; the incoming one is not read
                    // after this point.
                    intent = new Intent();
                    intent.setAction(INTENT_ERROR);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_ERROR_MESSAGE, msg);
                    intent.putExtra(EXTRA_FROM_URI, fromPath);
                    broadcastManager.sendBroadcast(intent);
                }
                else {
                    broadcastError();
                }

                // Bookkeeping as in DOWNLOADED, so a failed download also counts as finished for
                // the foreground notification.
                if (isCurrent || isDownloading(fromPath)) {
                    if (downloadingKeys != null) {
                        downloadingKeys.remove(fromPath);
                        if (downloadingKeys.isEmpty())
                            downloadingKeys = null;
                    }

                    if (--downloadCount <= 0) {
                        downloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }

    } //END inner class FileDownloaderReceiver


    /*
     * Receives the results of AudioCacheUpdater.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        public AudioCacheUpdaterReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Sent after AudioCacheUpdater has recorded a finished download in another file's map.
            if ((packageName + ".AudioCacheUpdater.broadcast.SAVED").equals(action))
            {
                String fromUri = intent.getStringExtra(EXTRA_KEY);
                if ((fromUri == null) || (fromUri.length() <= 0))
                    return;
                String toPath = intent.getStringExtra(EXTRA_PATH);

                // The autoplay extras came from the downloader broadcast, which the handoff above
                // copied with putExtras.
                if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false))
                {
                    PendingIntent piAutoPlay = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                    if (piAutoPlay != null) {
                        try {
                            piAutoPlay.send();
                        }
                        catch (PendingIntent.CanceledException cex) {
                            // Just in case it's ever canceled before we can call it.
                        }
                    }
                }

                // If the current map also held the URI, the downloader receiver has already
                // removed the key, so this test is false and the count is not decreased twice.
                // Otherwise the key is still present, and this is where the download is counted as
                // done. In both branches DOWNLOADED is broadcast once.
                if (isDownloading(fromUri))
                {
                    // The main thing here is to make sure that we correctly decrement our download
                    // count and possibly turn off the foreground notification.
                    if (downloadingKeys != null) {
                        downloadingKeys.remove(fromUri);
                        if (downloadingKeys.isEmpty())
                            downloadingKeys = null;
                    }
                    broadcastDownloaded(fromUri, toPath);
                    if (--downloadCount <= 0) {
                        downloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }

                else {
                    broadcastDownloaded(fromUri, toPath);
                }
            }

            else if ((packageName + ".AudioCacheUpdater.broadcast.CANCELLED").equals(action))
            {
                // The main thing here is to make sure that we decrement our download count and
                // possibly turn off the foreground notification.
                String fromUri = intent.getStringExtra(EXTRA_KEY);
                // Only downloads that are still listed as started here are counted off. Others are
                // ignored.
                if ((fromUri != null) && (fromUri.length() > 0) && isDownloading(fromUri))
                {
                    if (downloadingKeys != null) {
                        downloadingKeys.remove(fromUri);
                        if (downloadingKeys.isEmpty())
                            downloadingKeys = null;
                    }
                    if (--downloadCount <= 0) {
                        downloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            else if ((packageName + ".AudioCacheUpdater.broadcast.ERROR").equals(action))
            {
                // We just make sure that we decrement our download count and possibly turn off the
                // foreground notification.
                String fromUri = intent.getStringExtra(EXTRA_KEY);
                // Handled the same way as CANCELLED. No error broadcast is sent for an updater
                // failure.
                if ((fromUri != null) && (fromUri.length() > 0) && isDownloading(fromUri))
                {
                    if (downloadingKeys != null) {
                        downloadingKeys.remove(fromUri);
                        if (downloadingKeys.isEmpty())
                            downloadingKeys = null;
                    }
                    if (--downloadCount <= 0) {
                        downloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }

    } //END inner class AudioCacheUpdaterReceiver


    /*
     * Receives the results of AudioCacheSaver and then starts any load that was queued behind
     * the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        public AudioCacheSaverReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ((packageName + ".AudioCacheSaver.broadcast.SAVED").equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Results for any other filename, such as an older save replaced by a newer name,
                // are ignored and do not move lastSaveTime.
                if (filename != null && filename.equals(savingFilename))
                {
                    // After this, hasUnsavedChanges stays false until the next status change or
                    // merge.
                    lastSaveTime = System.currentTimeMillis();

                    intent = new Intent();
                    intent.setAction(INTENT_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);

                    // Cleared so that startSaver will again accept a save under this name.
                    savingFilename = "";

                    // A load that waited for this save now starts, and the queue is emptied.
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }

            else if ((packageName + ".AudioCacheSaver.broadcast.CANCELLED").equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename))
                {
                    // A cancelled or failed save leaves lastSaveTime unchanged, so the map still
                    // counts as dirty.
                    broadcastCancelled(filename);
                    savingFilename = "";

                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }

            else if ((packageName + ".AudioCacheSaver.broadcast.ERROR").equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename))
                {
                    broadcastError();
                    savingFilename = "";

                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }

    } //END inner class AudioCacheSaverReceiver


    /*
     * Receives the results of AudioCacheLoader, both for plain loads and for merges.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        public AudioCacheLoaderReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ((packageName + ".AudioCacheLoader.broadcast.LOADED").equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0)
                {
                    // This branch handles the results of loads started by mergeFile.
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
                    {
                        // Merge the current map into the loaded one, make that current, and delete the file.
                        if (!filename.equals(currentFilename))
                        {
                            // Reads the map registered under the loaded name. If none is
                            // registered, nothing changes and no LOADED broadcast is sent.
                            AudioCacheMap cMap = getCacheMap(filename);
                            if (cMap != null)
                            {
                                cMap.deleteListener = deleteCallback;
                                cMap.statusListener = statusListener;
                                // The old current map is merged into the loaded map, which then
                                // becomes current. It is stored under currentFilename, not under
                                // the merged file's name.
                                if (cMap != cacheMap && cacheMap != null)
                                    cMap.mergeFrom(cacheMap);
                                cacheMap = cMap;
                                AudioCacheService.registerCacheMap(currentFilename, cacheMap);

                                // Delete the file so that it is not loaded again, and remember it as not found.
                                File file = getFileStreamPath(filename);
                                final String localPath = file.getAbsolutePath();
                                if (file.exists()) {
                                    // The delete runs asynchronously and its result is not used.
                                    FileDeleteTask delete = new FileDeleteTask(new FileDeleteTask.Callback()
                                    {
                                        @Override
                                        public void onDeleted(boolean success)
                                        {
                                        }
                                    });
                                    delete.execute(localPath);
                                }
                                // Marked so that later mergeFile calls for this name are refused.
                                markNotFound(AudioCacheService.this, filename);

                                // Drop the merged map from memory.
                                if (filename.length() > 0 && AudioCacheService.cacheMaps != null)
                                    AudioCacheService.cacheMaps.remove(filename);

                                // Marks the merged map as changed, so the next saveIfChanged
                                // writes it under currentFilename.
                                lastChangeTime = System.currentTimeMillis();

                                broadcastLoaded(filename);
                            }
                        }
                    }

                    else if (filename.equals(currentFilename) || filename.equals(loadingFilename))
                    {
                        // Otherwise switch over to this loaded map.
                        switchCache(filename, true);
                        if (filename.equals(pendingLoadFilename))
                            pendingLoadFilename = "";

                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(filename);
                        // Cleared only after switchCache so that the nested startLoader call above
                        // is suppressed.
                        loadingFilename = "";
                    }
                }
            }

            else if ((packageName + ".AudioCacheLoader.broadcast.CANCELLED").equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFilename))
                {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }

            else if ((packageName + ".AudioCacheLoader.broadcast.FILE_NOT_FOUND").equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A merge source that does not exist is marked so that it is not requested again.
                // No error broadcast is sent.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
                {
                    // Just keep this file name on file and move on.
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFilename))
                {
                    broadcastError();
                    loadingFilename = "";
                }
            }

            else if ((packageName + ".AudioCacheLoader.broadcast.ERROR").equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
                {
                    // A failed merge leaves no not-found mark, so a later mergeFile call may try
                    // the same file again.
                    ;   // Nothing to do for a failed merge.
                }
                else if (filename != null && filename.equals(loadingFilename))
                {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }

    } //END inner class AudioCacheLoaderReceiver


    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. This one is low importance, hidden on the
        // lock screen, and uses no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name,
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a map that onDestroy set to null, or the EMPTY instance, with a fresh one.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteCallback);
        // The status listener is attached here, after construction, and from then on status
        // changes reach the broadcast relay.
        cacheMap.statusListener = statusListener;

        // Each receiver is created and registered only while its field is null, so a repeated
        // onCreate on the same instance does not register it twice. onDestroy sets the fields back
        // to null.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(packageName + ".FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction(packageName + ".FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction(packageName + ".FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction(packageName + ".FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction(packageName + ".FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(packageName + ".AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction(packageName + ".AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction(packageName + ".AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // The save and load trackers start empty together with their receivers, so no
                // stale name blocks startSaver or startLoader.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(packageName + ".AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction(packageName + ".AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction(packageName + ".AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction(packageName + ".AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(packageName + ".AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction(packageName + ".AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction(packageName + ".AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The intent's action selects the branch, and unknown actions fall through to the return.
        String action = intent.getAction();
        String filename;


        // ACTIONS WITH FILE ARGUMENTS

        if (action.equals(INTENT_START))
        {
            ;   // Nothing to do; this just starts the service.
        }

        else if (action.equals(INTENT_SAVE_CACHE))
        {
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing name falls back to currentFilename. When both are empty, startSaver
            // ignores the request.
            if (filename == null || filename.length() == 0)
                if (currentFilename != null && currentFilename.length() > 0)
                    filename = currentFilename;
            // With ONLY_IF_CHANGED the save runs only when a change is newer than the last save.
            // Without it, the map is always saved.
            if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasUnsavedChanges())
                saveCache(filename);
        }

        else if (action.equals(INTENT_LOAD_CACHE))
        {
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // Same fallback as for saving; startLoader ignores an empty name.
            if (filename == null || filename.length() == 0)
                if (currentFilename != null && currentFilename.length() > 0)
                    filename = currentFilename;
            startLoader(filename);
        }


        // ACTIONS WITH FILES AND URI ARGUMENTS

        else if (action.equals(INTENT_SET_ITEM))
        {
            // This action is accepted and has no effect.
            ;   // Not handled.
        }


        // ACTIONS WITH URI ARGUMENTS

        else if (action.equals(INTENT_DOWNLOAD))
        {
            String key = intent.getStringExtra(EXTRA_FROM_URI);
            // overwrite and autoplay default to false, and the PendingIntent may be null.
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent piAutoplay = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            downloadFile(key, overwrite, autoplay, piAutoplay);
        }

        else if (action.equals(INTENT_DELETE))
        {
            String key = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCachedFile(key);
        }

        // START_NOT_STICKY means the platform does not restart the service on its own after
        // killing it.
        return START_NOT_STICKY;
    }


    /*
     * Increase the count of downloads and ensure service in a foreground state.
     */
    private void showForegroundNotification(Notification notification)
    {
        // Incremented once for each download that passes the connection policy in downloadFile.
        // Each such download needs exactly one matching decrement in a receiver, or the
        // notification stays.
        downloadCount++;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            startForeground(R.id.audio_download_notification, notification);
        }
        else
        {
            startForeground(R.id.audio_download_notification, notification);
        }
    }


    /*
     * Save the current cache map if it has changed since the last save.
     */
    private void saveIfChanged()
    {
        // Saves under currentFilename, so nothing is written while no file is selected, because
        // startSaver refuses an empty name.
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, cacheMap);
        }
    }


    /*
     * Save the current cache map under the given name.
     */
    private void saveCache(String filename)
    {
        // Saves even when nothing has changed.
        startSaver(filename, cacheMap);
    }

    /*
     * Start saving the given cache map.
     */
    @SuppressWarnings("unchecked")
    private void startSaver(String filename, AudioCacheMap cMap)
    {
        // Nothing happens for an empty name or a null map.
        if (filename != null && filename.length() > 0)
        {
            if (cMap != null)
            {
                // While a save of this name is pending, a second request is dropped, not queued. A
                // request under another name replaces savingFilename, and the older save's result
                // is then ignored by the saver receiver.
                if (!filename.equals(savingFilename))
                {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    // Registered before the saver starts, because the saver service gets the map
                    // by name from the static table.
                    AudioCacheService.registerCacheMap(filename, cMap);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    savingFilename = filename;
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }


    /*
     * Start loading the named cache map.
     */
    void startLoader(String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            // A load already pending under this name is not started twice.
            if (!filename.equals(loadingFilename))
            {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                loadingFilename = filename;
                // A plain startService call, unlike the saver, which is started with
                // startForegroundService.
                startService(intent);
                if (filename.equals(pendingLoadFilename))
                    pendingLoadFilename = "";
            }
        }
    }


    /*
     * Registers a map under a file name, or removes the entry if the map is null.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cMap)
    {
        // An empty or null name is ignored. A null map removes the name instead of storing a
        // value.
        if (filename != null && filename.length() > 0)
        {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();

            if (cacheMaps != null)
            {
                if (cMap != null)
                    cacheMaps.put(filename, cMap);
                else
                    cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Works before any registration because it tests cacheMaps for null.
     */
    public static AudioCacheMap getCacheMap(String filename)
    {
        // Returns null if no map has been registered under this name.
        return ((filename != null && filename.length() > 0 && cacheMaps != null) ? cacheMaps.get(filename) : null);
    }

    public final void mergeFile(String filename)
    {
        // Files marked as not found and the current file are skipped. loadingFilename is not set,
        // so a merge never blocks or cancels a plain load. The loader receiver's merge branch
        // handles the result.
        if (filename.length() > 0 && !isMarkedNotFound(this, filename) && !filename.equals(currentFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
            startService(intent);
        }
    }

    private void saveCurrentCache()
    {
        // Registers the current map under its name before saving it, so the saver can find it.
        AudioCacheService.registerCacheMap(currentFilename, cacheMap);
        saveCache(currentFilename);
    }

    private void switchCache(String newFilename, boolean merge)
    {
        // A registered map is switched to at once. An unregistered name gets a new empty map that
        // is made current and registered, and the loader is asked to fill it.
        AudioCacheMap cMap = getCacheMap(newFilename);
        if (cMap == null)
        {
            cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteCallback);
            cacheMap.statusListener = statusListener;
            AudioCacheService.registerCacheMap(newFilename, cacheMap);
            startLoader(newFilename);
        }
        else
        {
            cMap.deleteListener = deleteCallback;
            cMap.statusListener = statusListener;
            // Only the registered-map branch merges. The new empty map in the other branch does
            // not take over the old map's entries.
            if (merge) {
                if (cacheMap != null && cMap != cacheMap)
                    cMap.mergeFrom(cacheMap);
            }
            cacheMap = cMap;
        }

        // Set last, in both branches, so downloads started from now on are tagged with the new
        // name.
        currentFilename = newFilename;
    }


    public final void selectCache(String filename)
    {
        // Choosing the current name does nothing. With no name chosen yet, the old map is merged
        // into the new one, so entries gathered before any file was selected are kept. Otherwise
        // the old map is saved under its own name first, and the switch does not merge.
        if (filename.length() > 0)
        {
            if (cacheMap != null)
            {
                if (filename.equals(currentFilename))
                    return;
                if (currentFilename == null || currentFilename.length() <= 0)
                    switchCache(filename, true);
                else
                {
                    saveCurrentCache();         // which sets global savingFileName as well
                    switchCache(filename, false);
                }
            }
            else
                switchCache(filename, false);
        }
    }


    private boolean hasUnsavedChanges()
    {
        // For example, lastChangeTime 1000 and lastSaveTime 900 gives true. Both start at 0, which
        // gives false.
        return (lastChangeTime > lastSaveTime);
    }


    private void markDownloading(String key)
    {
        // The set is created on first use because the places that empty it replace it with null.
        if (downloadingKeys == null)
            downloadingKeys = new ArraySet<String>();
        downloadingKeys.add(key);
    }

    boolean isDownloading(String key)
    {
        // A null key or a null set both count as not downloading.
        return downloadingKeys != null && key != null && (downloadingKeys.contains(key));
    }

    public final boolean download(String fromUri, boolean autoplay)
    {
        // A shorthand for a download with no overwrite and no autoplay PendingIntent.
        return downloadFile(fromUri, false, autoplay, null);
    }

    /**
     * One builder shared by the foreground notification and by the progress updates.
     */
    private NotificationCompat.Builder mBuilder;

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once with a fixed title, icon and ongoing flag. Later callers change only the
        // content text and progress.
        if (mBuilder == null)
            mBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
        ;
        return mBuilder;
    }

    public final boolean downloadFile(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        // A URI that is already downloading returns true without a new request, and downloadCount
        // is left unchanged.
        if (isDownloading(fromUri))
            return true;

        if (cacheMap == null || fromUri == null || fromUri.length() <= 0)
            return false;

        // An entry whose file is still on disk is reported as READY and ALREADY_IN_CACHE, and no
        // download starts. An entry whose file is missing falls through to a new download.
        if (!overwrite && cacheMap.hasEntry(fromUri))
        {
            String filename = cacheMap.getFilePath(fromUri);
            File file = new File(filename);
            if (file != null && file.exists())
            {
                cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                broadcastAlreadyInCache(fromUri, filename);
                return true;
            }
        }

        // When the policy refuses, the method returns false and changes neither the status nor the
        // counter.
        if (ConnectionPolicy.isDownloadAllowed())
        {
            // The notification is shown and the counter is increased before the request is sent.
            // The content text is reset to an empty string.
            showForegroundNotification(getNotificationBuilder()
                .setContentText("")
                .build()
            );
            cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);

            // mkdirs returns false when the directory already exists, and that result is not
            // checked.
            File dir = new File(cacheMap.getDirectory());
            dir.mkdirs();

            String tempPath = cacheMap.generateTempPath(fromUri);
            // The temp path is stored on the entry before the request is sent, while the
            // downloader receives the final file path as TO_PATH.
            cacheMap.setTempPath(fromUri, tempPath);

            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra(EXTRA_FROM_URI, fromUri);
            intent.putExtra(EXTRA_TO_PATH, cacheMap.getFilePath(fromUri));
            intent.putExtra(packageName + ".extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra(EXTRA_AUTOPLAY, autoplay);
            // The tag the downloader receiver later compares with currentFilename to compute
            // isCurrent.
            intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
            intent.putExtra(packageName + ".extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null)
                intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);

            // The downloader always receives false here. The overwrite argument only decides
            // whether the in-cache check above runs.
            intent.putExtra(EXTRA_OVERWRITE, false);

            // text/html is listed as unacceptable, which lets the downloader reject an HTML page
            // sent in place of audio.
            ArrayList<String> unacceptableMime = new ArrayList<String>();
            unacceptableMime.add("text/html");
            intent.putStringArrayListExtra(packageName + ".extra.UNACCEPTABLE_MIME_TYPES", unacceptableMime);

            startService(intent);
            // Recorded so that a repeated call for this URI returns early at the top.
            markDownloading(fromUri);
            return true;
        }

        return false;
    }


    public final void cancelDownload(String fromUri)
    {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0)
        {
            CacheItem.CacheState status = cacheMap.getStatus(fromUri);
            // Only QUEUED or DOWNLOADING entries can be cancelled. The status and counter change
            // later, when the downloader broadcasts CANCELLED.
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING)
            {
                Intent intent = new Intent(packageName + ".FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(packageName + ".extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                startService(intent);
            }
        }
    }


    public final boolean deleteCachedFile(String fromUrl)
    {
        if (cacheMap == null || fromUrl == null || fromUrl.length() <= 0)
            return false;

        // Deleting is also gated on ConnectionPolicy.isDownloadAllowed and returns false when it
        // is refused.
        if (ConnectionPolicy.isDownloadAllowed())
        {
            if (cacheMap.hasEntry(fromUrl))
            {
                String filename = cacheMap.getFilePath(fromUrl);
                // Returns true whenever the entry exists, even when its path is empty and nothing
                // is deleted.
                if (filename != null && filename.length() > 0)
                {
                    File file = new File(filename);
                    if (file.exists())
                    {
                        // The result arrives asynchronously. On success the entry is cleared and a
                        // DELETED broadcast is sent; on failure an error broadcast names the path.
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback()
                        {
                            @Override
                            public void onDeleted(boolean success)
                            {
                                if (success) {
                                    cacheMap.setEntryFlag(fromUrl, false);
                                    cacheMap.setStatus(fromUrl, CacheItem.CacheState.READY);
                                    broadcastDeleted(fromUrl, filename);
                                }
                                else {
                                    String msg = AudioCacheService.this.getString(R.string.unable_to_delete_file, filename);
                                    broadcastErrorMessage(fromUrl, msg);
                                }
                            }
                        });
                        task.execute(filename);
                    }
                    else
                    {
                        // With no file on disk, the entry is cleared at once and no broadcast is
                        // sent.
                        cacheMap.setEntryFlag(fromUrl, false);
                        cacheMap.setStatus(fromUrl, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }


    public final String getCacheDirectory()
    {
        // Each accessor from here down to getTempPath forwards to the current map. When the map is
        // null, as after onDestroy, each returns a neutral value such as "", CacheItem.empty(),
        // false or NONE.
        if (cacheMap != null)
            return cacheMap.getDirectory();
        return "";
    }

    public final CacheItem getItem(String fromUri)
    {
        if (cacheMap != null)
            return cacheMap.getItem(fromUri);
        return CacheItem.empty();
    }

    public final boolean isCached(String fromUri)
    {
        if (cacheMap != null)
            return cacheMap.isCached(fromUri);
        return false;
    }

    public final boolean hasEntry(String fromUri)
    {
        if (cacheMap != null)
            return cacheMap.hasEntry(fromUri);
        return false;
    }

    public final void setEntryFlag(String fromUri, boolean value)
    {
        if (cacheMap != null)
            cacheMap.setEntryFlag(fromUri, value);
    }


    @Override
    public final int getProgress(String fromUri)
    {
        if (cacheMap != null)
            return cacheMap.getProgress(fromUri);
        // -1 is returned for progress when there is no map.
        return -1;
    }

    public final void setProgress(String fromUri, int progress)
    {
        if (cacheMap != null)
            cacheMap.setProgress(fromUri, progress);
    }


    @Override
    public final CacheItem.CacheState getStatus(String fromUri)
    {
        if (cacheMap != null)
            return cacheMap.getStatus(fromUri);
        return CacheItem.CacheState.NONE;
    }

    public final void setStatus(String fromUri, CacheItem.CacheState status)
    {
        if (cacheMap != null)
            cacheMap.setStatus(fromUri, status);
    }

    public final void setProgressAndStatus(String fromUri, int progress, CacheItem.CacheState status)
    {
        if (cacheMap != null)
            cacheMap.setProgressAndStatus(fromUri, progress, status);
    }


    public final String getFilePath(String fromUri)
    {
        if (cacheMap != null)
            return cacheMap.getFilePath(fromUri);
        return "";
    }

    public final String getTempPath(String fromUri)
    {
        if (cacheMap != null)
            return cacheMap.getTempPath(fromUri);
        return "";
    }


    @Override
    public void onDestroy()
    {
        // The receivers are unregistered first so that no late broadcast can reach a service that
        // is shutting down.
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Cleared before saveIfChanged below, so startSaver is not blocked by an older pending
            // save of the same name.
            savingFilename = "";
        }
        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs while cacheMap is still set. The SAVED result cannot be received because the saver
        // receiver is already unregistered.
        saveIfChanged();

        if (cacheMap != null) {
            // The map may stay in the static table, so its listeners are detached to stop it
            // calling into this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }


    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the platform call onRebind for later binds instead of onBind.
        return true;        // allows subsequent bind callbacks
    }


    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }


    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }


    /*
     * BINDING SERVICES
     */
    @SuppressWarnings("unchecked")
    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns a new binder that exposes this instance through the CacheController
        // interface.
        return new LocalBinder<CacheController>(this);
    }


    /**
     * Actions accepted by onStartCommand.
     */
    public final static String INTENT_START = packageName+".AudioCache.action.START";
    public final static String INTENT_DOWNLOAD = packageName+".AudioCache.action.DOWNLOAD";

    /**
     * Broadcasts sent by this service, visible only inside this package.
     */
    final static String INTENT_DOWNLOADING = packageName+".AudioCache.broadcast.DOWNLOADING";
    final static String INTENT_DOWNLOADED = packageName+".AudioCache.broadcast.DOWNLOADED";

    public final static String INTENT_CANCELLED = packageName+".AudioCache.broadcast.CANCELLED";
    public final static String INTENT_ERROR = packageName+".AudioCache.broadcast.ERROR";


    /**
     * Every DOWNLOADED broadcast carries the source URI and the local path.
     */
    void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction(INTENT_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }


    private void broadcastAlreadyInCache(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction(INTENT_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }


    void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(INTENT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }


    void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(INTENT_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }


    void broadcastDeleted(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction(INTENT_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * EXTRA_FILE is an empty string here, so listeners cannot tell which item failed.
     */
    void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction(INTENT_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Here EXTRA_FILE carries the key, while the downloader error path above sends the URI under
     * EXTRA_FROM_URI.
     */
    void broadcastErrorMessage(String fromUri, String errorMessage)
    {
        Intent intent = new Intent();
        intent.setAction(INTENT_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(EXTRA_FILE, fromUri);
        broadcastManager.sendBroadcast(intent);
    }


    public final static String INTENT_SET_ITEM = packageName+".AudioCache.action.SET_ITEM";
    public final static String INTENT_SAVE_CACHE = packageName+".AudioCache.action.SAVE_CACHE";
    public final static String INTENT_LOAD_CACHE = packageName+".AudioCache.action.LOAD_CACHE";
    public final static String INTENT_DELETE = packageName+".AudioCache.action.DELETE";

    public final static String INTENT_SAVED = packageName+".AudioCache.broadcast.SAVED";
    public final static String INTENT_LOADED = packageName+".AudioCache.broadcast.LOADED";
    public final static String INTENT_ALREADY_IN_CACHE = packageName+".AudioCache.broadcast.ALREADY_IN_CACHE";
    public final static String INTENT_DELETED = packageName+".AudioCache.broadcast.DELETED";
    public final static String INTENT_STATUS_CHANGE = packageName+".AudioCache.broadcast.STATUS_CHANGE";

    public final static String EXTRA_FROM_URI = packageName+".extra.FROM_URI";
    public final static String EXTRA_TO_PATH = packageName+".extra.TO_PATH";

    public final static String EXTRA_FILE = packageName+".extra.FILE";
    public final static String EXTRA_ERROR_MESSAGE = packageName+".extra.ERROR_MESSAGE";
    public final static String EXTRA_STATUS = packageName+".extra.STATUS";
    public final static String EXTRA_FILENAME = packageName+".extra.FILENAME";

    public static final String EXTRA_OVERWRITE = packageName+".extra.OVERWRITE";
    public final static String EXTRA_AUTOPLAY = packageName+".extra.AUTOPLAY";
    public final static String EXTRA_AUTOPLAY_INTENT = packageName+".extra.AUTOPLAY_INTENT";
    /**
     * Private, and used only between downloadFile, the FileDownloader broadcasts and the updater
     * handoff.
     */
    private final static String EXTRA_AUDIO_CACHE_FILENAME = packageName+".extra.AUDIO_CACHE_FILENAME";
    public final static String EXTRA_ONLY_IF_CHANGED = packageName+".extra.ONLY_IF_CHANGED";
    public final static String EXTRA_MERGE_AND_DELETE = packageName+".extra.MERGE_AND_DELETE";
    public final static String EXTRA_KEY = packageName+".extra.KEY";
    public final static String EXTRA_PATH = packageName+".extra.PATH";


    static int getDefaultCapacity()
    {
        // Every new map in this class is created with this capacity.
        return 1024;
    }


    static void saveCacheIfChanged(Context context, AudioCacheService service)
    {
        // A bound instance saves directly. Otherwise a SAVE_CACHE start with ONLY_IF_CHANGED is
        // sent. On a newly created instance both timestamps are 0, so that request saves nothing.
        if (service != null)
        {
            service.saveIfChanged();
        }
        else
        {
            Intent intent = new Intent(INTENT_SAVE_CACHE, null, context.getApplicationContext(), AudioCacheService.class);
            intent.putExtra(EXTRA_ONLY_IF_CHANGED, true);
            context.startService(intent);
        }
    }


    private static void markNotFound(Context context, String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null)
                {
                    // apply() writes in the background, so a read right after it may or may not
                    // see the value yet.
                    edit.putBoolean(NOTFOUND_PREFIX + filename, true);
                    edit.apply();
                }
            }
        }
    }


    private static boolean isMarkedNotFound(Context context, String filename)
    {
        boolean val = false;
        if (filename != null && filename.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
            // An unmarked name, an empty name or a missing preference all give false.
            if (prefs != null)
                val = prefs.getBoolean(NOTFOUND_PREFIX + filename, false);
        }
        return val;
    }

} //END class AudioCacheService
