/*
 * Runs an Android service that keeps a map of audio URIs to cache items (AudioCacheMap) for the
 * active cache file and hands the slow work to other services: FileDownloader fetches files,
 * AudioCacheLoader and AudioCacheSaver read and write cache files, and AudioCacheUpdater records
 * downloads that finish for a cache file that is no longer active. Their results come back as
 * local broadcasts. Four inner receivers turn these into map updates, into changes to the
 * pendingDownloads set and the activeDownloads count, and into the service's own broadcasts for
 * clients. While activeDownloads is above zero the service stays in the foreground with a progress
 * notification. When the count falls back to zero, it saves the active cache if anything changed
 * and leaves the foreground. Maps are kept by cache-file name in the static cacheMaps, so
 * switching, saving and loading can hand a map over by name.
 */
package com.privoto.acc;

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

/**
 * Clients either send intent actions, which onStartCommand handles, or bind and call the public
 * methods directly on the instance that onBind wraps.
 */
public class AudioCacheService extends Service implements CacheStatusListener {

    /**
     * One id serves both startForeground and the PROGRESS updates, so each progress update
     * replaces the foreground notification instead of adding a second one.
     */
    static public final int NOTIFICATION_ID = R.id.audio_download_notification;
    /**
     * On Android O and later, onCreate creates the channel under this id before any notification
     * is built with it.
     */
    final static String NOTIFICATION_CHANNEL_ID = "audio_cache";

    // broadcasts

    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * Handles FileDownloader's broadcasts. An event is applied to the active map when it is
         * tagged with the active cache file or its URI is already in that map. The pending set and
         * the active count are updated when the event is current or its URI is pending.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // startDownload puts currentFile here when the request is made, so after a switchFile
            // the tag still names the file the download was started for.
            String fileName = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
            // isCurrent is true only when the broadcast names the same cache file as currentFile.
            // A missing name gives false, so the active cache then takes the event only if it
            // already holds the URI.
            boolean isCurrent = (fileName != null && fileName.equals(currentFile));

            // DOWNLOADING marks the item, puts the URI in the pending set and passes the event on
            // as this service's own DOWNLOADING broadcast with the same URI and path.
            if (DOWNLOADING.equals(action)) {
                String fromURI = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (fromURI != null && fromURI.length() > 0 && (isCurrent || (cache.hasItem(fromURI)))) {
                    String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                    cache.setStatus(fromURI, CacheItem.CacheState.DOWNLOADING);
                    // The set ignores duplicates, so adding a URI that startDownload already added
                    // costs nothing. Adding it here also covers downloads that are only known
                    // because the map holds the URI.
                    addPending(fromURI);
                    sendDownloading(fromURI, toPath);
                }
            }

            // DOWNLOADED marks the file stored, may trigger autoplay, takes the URI off the
            // pending set, announces it and gives back one active count. A download tagged with
            // another file is handed to AudioCacheUpdater in the block below.
            if (DOWNLOADED.equals(action)) {
                String fromURI = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (fromURI != null && fromURI.length() > 0 && (isCurrent || (cache.hasItem(fromURI)))) {
                    String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                    // Stored is set before the status changes, so anything reacting to the
                    // DOWNLOADED status already sees the item as stored.
                    cache.setStored(fromURI, true);
                    cache.setStatus(fromURI, CacheItem.CacheState.DOWNLOADED);
                    // A download for another named cache file is played and announced once, when
                    // AudioCacheUpdater reports it saved (UPDATER_SAVED).
                    final boolean announce = isCurrent || fileName == null || fileName.length() == 0 || toPath == null || toPath.length() == 0;

                    // Autoplay follows announce, so the PendingIntent fires only once: either
                    // here, or later when UPDATER_SAVED arrives for a download owned by another
                    // file.
                    final boolean autoplay = announce && intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY,false);
                    if (autoplay) {
                        PendingIntent play = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
                        if (play != null) {
                            try {
                                // A cancelled PendingIntent is ignored; the download still counts
                                // as finished.
                                play.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // This has to be read before the URI is removed below, since isPending would
                    // then always be false.
                    boolean wasPending = (isCurrent || isPending(fromURI));
                    // The set goes back to null when it empties, which isPending and addPending
                    // both handle.
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromURI);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if (announce) {
                        sendDownloaded(fromURI, toPath);
                    }

                    if (wasPending) { // this download was for the active audio cache
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // The save starts before the notification is removed, so the map is
                            // published and the saver is started while the service is still in the
                            // foreground.
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // This runs whether or not the block above handled the URI. A URI that is also in
                // the active cache is therefore recorded in both caches, and played and announced
                // once, from UPDATER_SAVED.
                if (!isCurrent) { // the download belongs to another cache file; record it there via the AudioCacheUpdater service
                    String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                    // All of file name, URI and path must be non-empty. An untagged download, or
                    // one without a path, has nowhere to be recorded and is dropped here.
                    if (fileName != null && fileName.length() > 0 && fromURI != null && fromURI.length() > 0 && toPath != null && toPath.length() > 0) {
                        Intent updaterIntent = new Intent(UPDATER_ACTION_SET_DOWNLOADED, null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            // Copying every extra passes the autoplay flag and its PendingIntent
                            // to the updater along with the rest.
                            updaterIntent.putExtras(intent.getExtras());
                        }
                        // The updater reads the key and path under EXTRA_KEY and EXTRA_PATH, so
                        // the downloader's FROM_URI and TO_PATH values are copied under those
                        // names.
                        updaterIntent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, fileName);
                        updaterIntent.putExtra(AudioCacheService.EXTRA_KEY, fromURI);
                        updaterIntent.putExtra(AudioCacheService.EXTRA_PATH, toPath);
                        // startForegroundService is used so the updater may run while the app is
                        // in the background; on Android O and later the started service must then
                        // call startForeground itself.
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
                return;
            }

            // PROGRESS only refreshes the notification; it changes neither the map nor the
            // counters.
            if (PROGRESS.equals(action)) {
                String fromURI = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (fromURI != null && fromURI.length() > 0 && (isCurrent || (cache.hasItem(fromURI)))) {
                    long progressBytes = intent.getLongExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, 0L);
                    long totalBytes = intent.getLongExtra(AudioCacheService.EXTRA_TOTAL_BYTES, 0L);
                    String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                    // The text shows only the last path part. For example, "/data/audio/abc.mp3"
                    // becomes "abc.mp3"; a backslash is tried only when there is no slash, and a
                    // path with neither is shown whole.
                    String fileText = "";
                    if (toPath != null) {
                        fileText = toPath;
                        int index = fileText.lastIndexOf('/');
                        if (index < 0) {
                            index = fileText.lastIndexOf('\\');
                        }
                        if (index >= 0) {
                            fileText = fileText.substring(index + 1);
                        }
                    }
                    // Both byte counts are narrowed to int for the progress bar, and a missing
                    // extra reads as 0. The shared builder keeps the text and progress from the
                    // last update.
                    final Notification notification = getNotificationBuilder()
                            .setContentText(fileText)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();

                    // Notifying with NOTIFICATION_ID updates the notification that startForeground
                    // posted.
                    notificationManager.notify(NOTIFICATION_ID, notification);
                }
                return;
            }


            // CANCELLED sets the status only for a current or known URI, then does the same
            // pending and count bookkeeping as DOWNLOADED.
            if (CANCELLED.equals(action)) {
                String fromURI = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (fromURI != null && fromURI.length() > 0 && (isCurrent || (cache.hasItem(fromURI)))) {
                    cache.setStatus(fromURI, CacheItem.CacheState.CANCELLED);
                }
                // Same bookkeeping as DOWNLOADED, but no DOWNLOADED broadcast goes out. Clients
                // only see the status change. A pending URI is counted off even after a switch to
                // a cache file that lacks it.
                if (fromURI != null && fromURI.length() > 0) {
                    if (isCurrent || isPending(fromURI)) { // this download was for the active audio cache
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }

            // ERROR marks the item and tells clients, then does the same pending and count
            // bookkeeping as CANCELLED.
            if (ERROR.equals(action)) {
                String fromURI = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (fromURI != null && fromURI.length() > 0 && (isCurrent || (cache.hasItem(fromURI)))) {
                    cache.setStatus(fromURI, CacheItem.CacheState.ERROR);
                    // When a message is present it goes into EXTRA_FILE of the ERROR broadcast and
                    // no key is sent. sendErrorMessage fills the two extras the other way round.
                    String error = intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
                    if (error != null && error.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(AudioCacheService_Broadcast_ERROR);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(EXTRA_FILE, error);
                        broadcaster.sendBroadcast(errorIntent);
                    } else {
                        // With no message, clients get an ERROR broadcast with an empty
                        // EXTRA_FILE.
                        sendError();
                    }
                }
                // This bookkeeping runs even when the URI is neither current nor in the map, so a
                // pending download still gives its count back.
                if (fromURI != null && fromURI.length() > 0) {
                    if (isCurrent || isPending(fromURI)) { // this download was for the active audio cache
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

        }
    }

    /**
     * Handles AudioCacheSaver results, and only for the file named in savingFile; results for an
     * earlier save that startSaving replaced are ignored. Each outcome clears savingFile and then
     * loads pendingFile when one is set.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (SAVER_SAVED.equals(action)) {
                String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                // An exact name match is required, so a null or mismatching name is dropped, and
                // savingFile "" never matches a real file.
                if (fileName != null && fileName.equals(savingFile)) {
                    // lastSaveTime moves only on success, so after a cancel or error hasChanges
                    // stays true and the next saveIfChanged tries again. It takes the time the
                    // save started, so changes made while it ran still count as unsaved.
                    lastSaveTime = savingTime;
                    // Clients get SAVED with the file name. lastSaveTime has already moved, so
                    // hasChanges reflects the finished save when they react.
                    sendSaved(fileName);
                    // Clearing savingFile lets startSaving accept the same file again.
                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
                return;
            }

            // A cancelled save leaves lastSaveTime alone. Clients get the same CANCELLED broadcast
            // that a cancelled load sends, told apart only by the file name.
            if (SAVER_CANCELLED.equals(action)) {
                String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFile)) {
                    sendCancelled(fileName);
                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
                return;
            }

            // A failed save reports a plain ERROR with an empty EXTRA_FILE and frees savingFile,
            // so a later saveIfChanged can try again.
            if (SAVER_ERROR.equals(action)) {
                String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFile)) {
                    sendError();
                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }

        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that FileDownloaderReceiver passed on
     * because they were tagged with another cache file. The key and path arrive under EXTRA_KEY
     * and EXTRA_PATH.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UPDATER_SAVED.equals(action)) {
                String fromURI = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
                if (fromURI != null && fromURI.length() > 0) {
                    final String toPath = intent.getStringExtra(AudioCacheService.EXTRA_PATH);
                    // This flag comes from the extras that FileDownloaderReceiver copied, so this
                    // is the deferred autoplay from a DOWNLOADED broadcast that did not announce.
                    final boolean autoplay =intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY,false);
                    if (autoplay) {
                        PendingIntent play = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
                        if (play != null) {
                            try {
                                play.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Clients get DOWNLOADED either way; only a URI still pending for the active
                    // cache gives back an active count.
                    if (isPending(fromURI)) { // this download was for the active audio cache
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Announcing before the count drops means the broadcast goes out before a
                        // possible save and the end of the foreground state.
                        sendDownloaded(fromURI, toPath);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        // Downloads that are not pending were counted off elsewhere, so only the
                        // client broadcast is sent.
                        sendDownloaded(fromURI, toPath);
                    }
                }
                return;
            }

            // Cancel and error results from the updater only settle the pending set and count;
            // clients get no broadcast for them.
            if (UPDATER_CANCELLED.equals(action)) {
                String fromURI = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
                if (fromURI != null && fromURI.length() > 0) {
                    if (isPending(fromURI)) { // this download was for the active audio cache
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }

            if (UPDATER_ERROR.equals(action)) {
                String fromURI = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
                if (fromURI != null && fromURI.length() > 0) {
                    if (isPending(fromURI)) { // this download was for the active audio cache
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results for two kinds of request. loadFile makes plain loads, which
     * are tracked in loadingFile. loadAndMerge makes merge loads, which carry
     * EXTRA_MERGE_AND_DELETE and fold another cache file into the active one.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (LOADER_LOADED.equals(action)) {
                String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (fileName != null && fileName.length() > 0) {
                    // Merge loads never set loadingFile, so they are matched by the flag rather
                    // than by name and can run alongside a plain load.
                    boolean mergeAndDelete = intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false);
                    if (mergeAndDelete) {
                        // Merging the active file into itself is skipped, since the step after the
                        // merge would delete the file being merged into.
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFile)) {
                            // The loaded map is looked up by its own file name in cacheMaps. If
                            // none is there the result is dropped, and the file is neither deleted
                            // nor marked.
                            AudioCacheMap loadedMap = getCacheMap(fileName);
                            if (loadedMap != null) {
                                if (loadedMap != null) {
                                    // The listeners are attached before the map becomes active, so
                                    // its status and delete events reach this service.
                                    loadedMap.deleteListener = cacheListener;
                                    loadedMap.statusCallback = statusListener;
                                    // Entries of the active map are merged into the loaded map,
                                    // which then becomes the active map.
                                    if (loadedMap != AudioCacheService.this.cache && AudioCacheService.this.cache != null) {
                                        loadedMap.merge(AudioCacheService.this.cache);
                                    }
                                    AudioCacheService.this.cache = loadedMap;
                                    // Storing it under currentFile means the next save writes the
                                    // merged contents to the active file's name.
                                    putCacheMap(currentFile, AudioCacheService.this.cache);
                                }
                                // getFileStreamPath resolves the name in the app's private files
                                // directory. The old file is deleted in the background, and the
                                // outcome is ignored.
                                File file = getFileStreamPath(fileName);
                                String oldPath = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask((boolean success) -> {
                                    }).execute(oldPath);
                                }
                                // The flag makes later loadAndMerge calls skip this name, whether
                                // or not the delete succeeds.
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(fileName);
                                }
                                // Bumping lastChangeTime makes hasChanges true, so the next
                                // saveIfChanged writes the merged map even if no item status
                                // changed.
                                lastChangeTime = System.currentTimeMillis();
                                sendLoaded(fileName);
                            }
                        }
                    } else {

                        // A plain load applies only while its file is still active. A result for a
                        // file the service has switched away from is dropped, and loadingFile is
                        // kept.
                        if (fileName.equals(currentFile)) {
                            // Entries added to the active map while the load ran, such as statuses
                            // set by downloads, are merged into the map found under fileName,
                            // which then becomes active.
                            setCurrentFile(fileName, true);
                            if (fileName.equals(pendingFile)) {
                                pendingFile = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            sendLoaded(fileName);
                            // loadingFile is cleared only after setCurrentFile. If no map is found
                            // there and setCurrentFile calls loadFile, that call sees the same
                            // name and does not start the load again.
                            loadingFile = "";
                        }
                    }
                }
                return;
            }

            // Only the load named in loadingFile can be reported as cancelled; merge loads and
            // stale results produce nothing.
            if (LOADER_CANCELLED.equals(action)) {
                String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (fileName != null && fileName.equals(loadingFile)) {
                    sendCancelled(fileName);
                    loadingFile = "";
                }
                return;
            }

            // A missing file in a merge load is flagged, so loadAndMerge will not ask for it
            // again. For a plain load of the tracked file, clients get a plain ERROR.
            if (LOADER_FILE_NOT_FOUND.equals(action)) {
                String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                final boolean mergeAndDelete = intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false);
                if (mergeAndDelete) {
                     markNotFound(AudioCacheService.this, fileName);
                }
                else if (fileName != null && fileName.equals(loadingFile)) {
                    sendError();
                    loadingFile = "";
                }
                return;
            }

            // Errors in merge loads are dropped silently; a failed plain load of the tracked file
            // is reported like a missing one.
            if (LOADER_ERROR.equals(action)) {
                String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                final boolean mergeAndDelete = intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false);
                if (!mergeAndDelete && fileName != null && fileName.equals(loadingFile)) {
                    sendError();
                    loadingFile = "";
                }
            }

        }
    }


    /**
     * The preferences file is named after the class and holds the "notfound_" flags written by
     * markNotFound and read by loadAndMerge.
     */
    static public final String PREFS_NAME = AudioCacheService.class.getSimpleName();

    /**
     * onStartCommand does nothing for START; sending it only makes sure the service is created.
     */
    public static final String AudioCacheService_Action_START = "com.privoto.acc.AudioCache.action.START";

    /**
     * Every broadcast this service sends to clients uses an action under this prefix.
     */
    public static final String AudioCacheService_Broadcast_PREFIX = "com.privoto.acc.AudioCache.broadcast.";

    /**
     * Saves EXTRA_FILENAME, or currentFile when that extra is empty. With EXTRA_ONLY_IF_CHANGED
     * true, it saves only when hasChanges.
     */
    public static final String AudioCacheService_Action_SAVE_CACHE = "com.privoto.acc.AudioCache.action.SAVE_CACHE";

    public static final String AudioCacheService_Action_SET_ITEM = "com.privoto.acc.AudioCache.action.SET_ITEM";

    /**
     * Reads EXTRA_FROM_URI, EXTRA_OVERWRITE, EXTRA_AUTOPLAY and EXTRA_AUTOPLAY_INTENT and passes
     * them to startDownload.
     */
    public static final String AudioCacheService_Action_DOWNLOAD = "com.privoto.acc.AudioCache.action.DOWNLOAD";

    public static final String AudioCacheService_Action_DELETE = "com.privoto.acc.AudioCache.action.DELETE";

    /**
     * Starts a plain load of EXTRA_FILENAME, falling back to currentFile like SAVE_CACHE.
     */
    public static final String AudioCacheService_Action_LOAD_CACHE = "com.privoto.acc.AudioCache.action.LOAD_CACHE";

    /**
     * Carries the state's enum name in EXTRA_STATUS and the item key in EXTRA_FILE.
     */
    private static final String AudioCacheService_Broadcast_STATUS_CHANGE = AudioCacheService_Broadcast_PREFIX + "STATUS_CHANGE";

    /**
     * EXTRA_FILE holds a key, a downloader message or "" depending on the sender, and
     * sendErrorMessage adds EXTRA_ERROR_MESSAGE.
     */
    private static final String AudioCacheService_Broadcast_ERROR = AudioCacheService_Broadcast_PREFIX + "ERROR";

    private static final String AudioCacheService_Broadcast_DOWNLOADED = AudioCacheService_Broadcast_PREFIX + "DOWNLOADED";

    private static final String AudioCacheService_Broadcast_DOWNLOADING = AudioCacheService_Broadcast_PREFIX + "DOWNLOADING";

    /**
     * Sent instead of starting a download when the item is already stored and its file exists.
     */
    private static final String AudioCacheService_Broadcast_ALREADY_IN_CACHE = AudioCacheService_Broadcast_PREFIX + "ALREADY_IN_CACHE";

    private static final String AudioCacheService_Broadcast_DELETED = AudioCacheService_Broadcast_PREFIX + "DELETED";

    private static final String AudioCacheService_Broadcast_LOADED = AudioCacheService_Broadcast_PREFIX + "LOADED";

    /**
     * Sent for a cancelled save and for a cancelled plain load alike, with the file name in
     * EXTRA_FILENAME.
     */
    private static final String AudioCacheService_Broadcast_CANCELLED = AudioCacheService_Broadcast_PREFIX + "CANCELLED";

    private static final String AudioCacheService_Broadcast_SAVED = AudioCacheService_Broadcast_PREFIX + "SAVED";


    //
    //  Intent extras
    //
    static public final String EXTRA_OVERWRITE = "com.privoto.acc.extra.OVERWRITE";

    /**
     * Tags downloads and cancel requests with the cache file they belong to;
     * FileDownloaderReceiver compares it with currentFile.
     */
    static public final String EXTRA_AUDIO_CACHE_FILENAME = "com.privoto.acc.extra.AUDIO_CACHE_FILENAME";

    /**
     * The key and path names that AudioCacheUpdater requests and results use, in place of FROM_URI
     * and TO_PATH.
     */
    static public final String EXTRA_KEY = "com.privoto.acc.extra.KEY";

    static public final String EXTRA_PATH = "com.privoto.acc.extra.PATH";

    static public final String EXTRA_AUTOPLAY_INTENT = "com.privoto.acc.extra.AUTOPLAY_INTENT";

    /**
     * Marks a load made by loadAndMerge; the loader receiver reads it to tell merge results from
     * plain ones.
     */
    static public final String EXTRA_MERGE_AND_DELETE = "com.privoto.acc.extra.MERGE_AND_DELETE";

    static public final String EXTRA_PROGRESS_BYTES = "com.privoto.acc.extra.PROGRESS_BYTES";

    /**
     * Set to the current time on download and cancel requests to FileDownloader.
     */
    static public final String EXTRA_TIMESTAMP = "com.privoto.acc.extra.TIMESTAMP";

    static public final String EXTRA_AUTOPLAY = "com.privoto.acc.extra.AUTOPLAY";

    private static final String EXTRA_FROM_URI = "com.privoto.acc.extra.FROM_URI";

    private static final String EXTRA_TO_PATH = "com.privoto.acc.extra.TO_PATH";

    private static final String EXTRA_FILE = "com.privoto.acc.extra.FILE";

    private static final String EXTRA_STATUS = "com.privoto.acc.extra.STATUS";

    private static final String EXTRA_ERROR_MESSAGE = "com.privoto.acc.extra.ERROR_MESSAGE";

    /**
     * When true, SAVE_CACHE saves only if hasChanges.
     */
    private static final String EXTRA_ONLY_IF_CHANGED = "com.privoto.acc.extra.ONLY_IF_CHANGED";

    private static final String EXTRA_TOTAL_BYTES = "com.privoto.acc.extra.TOTAL_BYTES";

    private static final String EXTRA_ACCEPT_HEADER = "com.privoto.acc.extra.ACCEPT_HEADER";

    /**
     * A list of MIME types passed to FileDownloader; startDownload puts only "text/html" in it.
     */
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.privoto.acc.extra.UNACCEPTABLE_MIME_TYPES";


    // FileDownloader broadcasts and actions

    static public final String ERROR = "com.privoto.acc.FileDownloader.broadcast.ERROR";

    static public final String DOWNLOADED = "com.privoto.acc.FileDownloader.broadcast.DOWNLOADED";

    static public final String DOWNLOADING = "com.privoto.acc.FileDownloader.broadcast.DOWNLOADING";

    /**
     * PROGRESS carries EXTRA_PROGRESS_BYTES and EXTRA_TOTAL_BYTES as longs along with the URI and
     * path.
     */
    static public final String PROGRESS = "com.privoto.acc.FileDownloader.broadcast.PROGRESS";

    static public final String CANCELLED = "com.privoto.acc.FileDownloader.broadcast.CANCELLED";

    /**
     * cancelDownload sends this to FileDownloader with the URI, a timestamp and the current file
     * tag.
     */
    private static final String FILE_DOWNLOADER_ACTION_CANCEL = "com.privoto.acc.FileDownloader.action.CANCEL";


    // AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater broadcasts and actions

    private static final String SAVER_SAVED = "com.privoto.acc.AudioCacheSaver.broadcast.SAVED";

    private static final String SAVER_CANCELLED = "com.privoto.acc.AudioCacheSaver.broadcast.CANCELLED";

    private static final String SAVER_ERROR = "com.privoto.acc.AudioCacheSaver.broadcast.ERROR";

    /**
     * Read together with EXTRA_FILENAME and EXTRA_MERGE_AND_DELETE to tell plain loads from merge
     * loads.
     */
    private static final String LOADER_LOADED = "com.privoto.acc.AudioCacheLoader.broadcast.LOADED";

    private static final String LOADER_FILE_NOT_FOUND = "com.privoto.acc.AudioCacheLoader.broadcast.FILE_NOT_FOUND";

    private static final String LOADER_CANCELLED = "com.privoto.acc.AudioCacheLoader.broadcast.CANCELLED";

    private static final String LOADER_ERROR = "com.privoto.acc.AudioCacheLoader.broadcast.ERROR";

    private static final String UPDATER_SAVED = "com.privoto.acc.AudioCacheUpdater.broadcast.SAVED";

    private static final String UPDATER_CANCELLED = "com.privoto.acc.AudioCacheUpdater.broadcast.CANCELLED";

    private static final String UPDATER_ERROR = "com.privoto.acc.AudioCacheUpdater.broadcast.ERROR";

    /**
     * FileDownloaderReceiver starts AudioCacheUpdater with this action for downloads tagged with
     * another cache file.
     */
    private static final String UPDATER_ACTION_SET_DOWNLOADED = "com.privoto.acc.AudioCacheUpdater.action.SET_DOWNLOADED";


    /**
     * Names the cache file in load and save requests and in their results, unlike
     * EXTRA_AUDIO_CACHE_FILENAME, which tags downloads.
     */
    static public final String EXTRA_FILENAME = "com.privoto.acc.extra.FILENAME";


    /**
     * Every broadcast in and out goes through LocalBroadcastManager, so both stay inside the app's
     * process.
     */
    LocalBroadcastManager broadcaster;

    /**
     * URIs whose download belongs to the active cache and has not yet finished; null when empty,
     * never an empty set.
     */
    private Set<String> pendingDownloads;

    /**
     * currentFile names the active cache file, and "" means none has been chosen yet.
     */
    private String currentFile = "", pendingFile = "";

    private NotificationCompat.Builder notificationBuilder;

    private NotificationManager notificationManager;

    /**
     * Epoch milliseconds. The first two start at 0, so hasChanges is false until a status change.
     * savingTime is when the save of savingFile started.
     */
    private long lastSaveTime, lastChangeTime, savingTime;

    /**
     * One count per download started for the active cache; startDownload raises it and every
     * finishing path lowers it, never below 0.
     */
    private int activeDownloads;

    /**
     * The file of the load or save in flight, or "" for none; receivers act only on results that
     * match these.
     */
    private String loadingFile, savingFile;



    /**
     * Turns a map's delete outcome into a DELETED broadcast, or into an ERROR broadcast carrying a
     * message with the path.
     */
    private AudioCacheMap.DeleteListener cacheListener = new AudioCacheMap.DeleteListener() {

        @Override
        public final void onDeleteFile(String key, String path, boolean deleted) {
            if (deleted) {
                sendDeleted(key, path);
            } else {
                sendErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };


    /**
     * Created with the object; onCreate keeps it unless it is null or AudioCacheMap.EMPTY, and
     * attaches statusListener to it.
     */
    AudioCacheMap cache = new AudioCacheMap(cacheListener);

    private StatusCallback listener;


    /**
     * Attached to the active map as its status callback. Every status change moves lastChangeTime,
     * which hasChanges compares with lastSaveTime, and then reaches clients and listener.
     */
    private StatusCallback statusListener = new StatusCallback() {

        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            sendStatusChange(key, status);
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Static, so maps outlive a destroyed service within the process and are shared with every
     * caller of putCacheMap and getCacheMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheSaverReceiver saverReceiver;

    private AudioCacheLoaderReceiver loaderReceiver;

    private AudioCacheUpdaterReceiver updaterReceiver;


    /**
     * An empty or null name is ignored, and a null map removes the entry. ConcurrentHashMap
     * rejects null values, so removing is the only way to clear a name.
     */
    public static void putCacheMap(String fileName, AudioCacheMap map) {

        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(fileName, map);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }


    /**
     * Returns null for an empty or null name, before any map was put, or when nothing is stored
     * under the name.
     */
    public static AudioCacheMap getCacheMap(String fileName) {

        if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(fileName);
        }
        return null;
    }


    /**
     * Saves the active map under currentFile, and only when a status change or merge is newer than
     * the last successful save.
     */
    private void saveIfChanged() {
        if (hasChanges()) {
            startSaving(currentFile, cache);
        }
    }

    /**
     * A static method, so it works from any context and writes through apply without waiting for
     * the disk.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The intent carries only the file name, so the map is first put in cacheMaps under that name.
     * Nothing happens when the name is empty or the map is null.
     */
    private void startSaving(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0 && cache != null) {
            // A second request for the file already being saved is dropped. A request for another
            // file replaces savingFile, so the receiver then ignores the earlier save's result.
            if (!fileName.equals(savingFile)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                putCacheMap(fileName, cache);
                intent.putExtra(EXTRA_FILENAME, fileName);
                savingFile = fileName;
                // Taken when the save starts; on success it becomes lastSaveTime.
                savingTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }

    }


    /**
     * Makes fileName the active file. An existing map in cacheMaps is reused at once; otherwise an
     * empty map becomes active and is published while the file loads. With loadMerge true, entries
     * of the previous active map are merged into the reused map.
     */
    private void setCurrentFile(String fileName, boolean loadMerge) {

        AudioCacheMap map = getCacheMap(fileName);
        if (map == null) { // if we can't find the new cache map, load a new one from cache file
            cache = new AudioCacheMap(cacheListener);
            cache.statusCallback = statusListener;
            putCacheMap(fileName, cache);
            loadFile(fileName);
        } else {
            map.deleteListener = cacheListener;
            map.statusCallback = statusListener;
            if (loadMerge && cache != null && map != cache) {
                map.merge(cache);
            }
            cache = map;
        }

        // currentFile changes last, after cache already points at the new map.
        currentFile = fileName;
    }


    /**
     * For example, a save started at 900 that succeeds sets lastSaveTime to 900; a change at 1000
     * makes this true, while with no change since it stays false.
     */
    private boolean hasChanges() {
        return lastChangeTime > lastSaveTime;

    }

    /**
     * Each bind gets a new ServiceBinder around this instance, so bound clients call its public
     * methods directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }


    /**
     * Built once with the fixed title, icon and ongoing flags; callers set the content text and
     * progress on the shared builder before each build.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Sets up broadcasting, the static helpers, the notification channel and the active map's
     * callback, then registers the four receivers. Registering them here means every result is
     * received only while the service exists.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
        // Both static helpers are set up here, before startDownload or deleteCached can call
        // NetworkPolicy.isAvailable.
        NetworkPolicy.init(this);
        AudioCacheMap.init(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only on Android O and later. This one is low importance,
        // with no badge, lights or vibration, and is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel notificationChannel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }


        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(cacheListener);
        }
        cache.statusCallback = statusListener;

        // Each receiver is registered only once. Its field is reset to null in onDestroy after
        // unregistering, so a new creation registers it again.
        if (downloaderReceiver == null) {
            final IntentFilter dif = new IntentFilter(DOWNLOADED);
            dif.addAction(DOWNLOADING);
            dif.addAction(PROGRESS);
            dif.addAction(CANCELLED);
            dif.addAction(ERROR);
            dif.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcaster.registerReceiver(downloaderReceiver, dif);
            }
        }

        if (saverReceiver == null) {
            final IntentFilter sif = new IntentFilter(SAVER_SAVED);
            sif.addAction(SAVER_CANCELLED);
            sif.addAction(SAVER_ERROR);
            sif.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, sif);
                // savingFile starts at "", so the first save result can match only after
                // startSaving names a file.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            final IntentFilter lif = new IntentFilter(LOADER_LOADED);
            lif.addAction(LOADER_FILE_NOT_FOUND);
            lif.addAction(LOADER_CANCELLED);
            lif.addAction(LOADER_ERROR);
            lif.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, lif);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            final IntentFilter uif = new IntentFilter(UPDATER_SAVED);
            uif.addAction(UPDATER_CANCELLED);
            uif.addAction(UPDATER_ERROR);
            uif.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcaster.registerReceiver(updaterReceiver, uif);
            }
        }


    }


    /**
     * Unregisters the receivers, then saves if needed and detaches the map. Clearing savingFile
     * before the save means a save still running for currentFile cannot make startSaving skip this
     * one.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }


        if (hasChanges()) {
            saveIfChanged();
        }
        // The map may stay in the static cacheMaps, so its callbacks are cleared to stop it from
        // calling back into the destroyed service.
        if (cache != null) {
            cache.statusCallback = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }


    /**
     * Dispatches intent actions. START and unknown actions fall through. Every branch returns
     * START_NOT_STICKY, so a process killed by the system does not restart the service with an
     * empty intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();
        if (!action.equals(AudioCacheService_Action_START)) {

            if (action.equals(AudioCacheService_Action_SAVE_CACHE)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // For example, no EXTRA_FILENAME while currentFile is "a" saves "a". If both are
                // empty, startSaving ignores the request.
                if ((fileName == null || fileName.length() == 0) && (currentFile != null && currentFile.length() > 0)) {
                    fileName = currentFile;
                }
                boolean onlyIfChanged = intent.getBooleanExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, false);
                // A plain SAVE_CACHE saves even with nothing changed; startSaving still drops it
                // while a save of the same file runs.
                if (!onlyIfChanged || hasChanges()) {
                    save(fileName);
                }
                return START_NOT_STICKY;
            }

            if (action.equals(AudioCacheService_Action_LOAD_CACHE)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if ((fileName == null || fileName.length() == 0) && (currentFile != null && currentFile.length() > 0)) {
                    fileName = currentFile;
                }
                loadFile(fileName);
                return START_NOT_STICKY;
            }

            if (action.equals(AudioCacheService_Action_SET_ITEM)) {

                return START_NOT_STICKY;
            }

            // The result of startDownload is lost here; clients learn the outcome only from the
            // broadcasts.
            if (action.equals(AudioCacheService_Action_DOWNLOAD)) {
                final String urlStr = intent.getStringExtra(EXTRA_FROM_URI);
                final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
                final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                final PendingIntent play = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                startDownload(urlStr, overwrite, autoplay, play);
                return START_NOT_STICKY;
            }

            // Deletion works only on the active map, and its outcome arrives as DELETED or ERROR
            // broadcasts.
            if (action.equals(AudioCacheService_Action_DELETE)) {
                String urlStr = intent.getStringExtra(EXTRA_FROM_URI);
                deleteCached(urlStr);
                return START_NOT_STICKY;
            }
        }

        return START_NOT_STICKY;
    }


    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }


    /**
     * Returning true makes the system call onRebind, not onBind, when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    private void save(String fileName) {
        startSaving(fileName, cache);
    }

    /**
     * Creates the set on first use, since an emptied set is replaced by null.
     */
    private void addPending(String fromURI) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromURI);
    }

    /**
     * A generic ERROR with an empty EXTRA_FILE, sent when no key or message is known.
     */
    final void sendError() {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService_Broadcast_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcaster.sendBroadcast(intent);
    }

    final void loadFile(String fileName) { // start an AudioCacheLoader to read the given cache file
        // A load of the file already being loaded is skipped. loadingFile is set before the loader
        // starts, so its result can be matched.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
            loadingFile = fileName;
            startService(intent);
            // Starting the load uses up a matching pendingFile, so the saver receiver will not
            // load it a second time.
            if (fileName.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }



    /**
     * These setters work on the active map and do nothing after onDestroy has set cache to null.
     */
    final public void setProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    final public void setStatus(String key, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    /**
     * Announces a finished download with its URI and path; FileDownloaderReceiver and
     * AudioCacheUpdaterReceiver both send it.
     */
    final void sendDownloaded(String fromURI, String toPath) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService_Broadcast_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromURI);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcaster.sendBroadcast(intent);
    }

    final public void setComplete(String key, boolean isComplete) {
        if (cache != null) {
            cache.setStored(key, isComplete);
        }
    }


    /**
     * Returns true when the URI is already pending, is already stored with its file present, or a
     * download has started. It returns false for an empty URI, with no network, or once cache is
     * null.
     */
    public final boolean startDownload(String urlStr, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

        // A repeat request for a pending URI leaves the count and the foreground alone.
        if (isPending(urlStr)) {
            return true;
        }

        final Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // The count and the foreground notification come before any check except the pending one;
        // a request that starts no download gives them back.
        ++activeDownloads;
        startForeground(NOTIFICATION_ID, notification);
        if (cache != null) {
            if (urlStr != null && urlStr.length() > 0) {
                // With overwrite false, a stored item whose file still exists is reported instead
                // of fetched. If the file is gone, the code falls through and downloads it again.
                if (!overwrite && cache.isStored(urlStr)) {
                    // the file is already cached; report it instead of downloading it again
                    String toPath = cache.getPath(urlStr);
                    if (new File(toPath).exists()) {
                        cache.setStatus(urlStr, CacheItem.CacheState.READY);
                        Intent intent = new Intent();
                        intent.setAction(AudioCacheService_Broadcast_ALREADY_IN_CACHE);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra(EXTRA_FROM_URI, urlStr);
                        intent.putExtra(EXTRA_TO_PATH, toPath);
                        broadcaster.sendBroadcast(intent);
                        // Nothing downloads, so the count taken above is given back at once.
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                        return true;
                    }
                }
                // Without a network nothing is queued; the count is given back below and false
                // returned.
                if (NetworkPolicy.isAvailable()) {
                    // QUEUED is set first, so cancelDownload accepts the URI from here on.
                    cache.setStatus(urlStr, CacheItem.CacheState.QUEUED);
                    (new File(cache.getDirectory())).mkdirs();
                    // A new path is made and stored for every download, and the intent then reads
                    // it back from the map.
                    String toPath = cache.createPath(urlStr);
                    cache.setPath(urlStr, toPath);
                    Intent downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra(EXTRA_FROM_URI, urlStr);
                    downloadIntent.putExtra(EXTRA_TO_PATH, cache.getPath(urlStr));
                    downloadIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                    downloadIntent.putExtra(EXTRA_AUTOPLAY,autoplay);
                    // The tag lets FileDownloaderReceiver tell whether the result still belongs to
                    // the active cache after a switchFile.
                    downloadIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME,currentFile);
                    downloadIntent.putExtra(EXTRA_TIMESTAMP,System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT,autoplayIntent);
                    }
                    // The downloader always gets false here; the caller's overwrite flag only
                    // decides whether the stored-file shortcut above is skipped.
                    downloadIntent.putExtra(EXTRA_OVERWRITE, false);

                    ArrayList<String> unacceptablePattern = new ArrayList<>();
                    unacceptablePattern.add("text/html");
                    downloadIntent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptablePattern);
                    startService(downloadIntent);
                    // The URI becomes pending only after the downloader starts; its broadcasts
                    // arrive later through LocalBroadcastManager on the main thread.
                    addPending(urlStr);
                    return true;

                }
            }
        }
        // Reached on every path that starts nothing, so the count taken above is given back.
        --activeDownloads;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
        return false;
    }


    /**
     * Reports a deleted cache file; cacheListener and deleteCached both send it.
     */
    final void sendDeleted(String fromURI, String toPath) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService_Broadcast_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromURI);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Asks AudioCacheLoader to read another cache file in merge mode; the loader receiver then
     * folds it into the active map and deletes it. Names flagged by markNotFound and the active
     * file itself are skipped.
     */
    public final void loadAndMerge(String fileName) {

        if (fileName.length() > 0) {
            // if this is a file name that was marked not found just skip it
            boolean notFound = false;
            if (fileName.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + fileName, false);
                }
            }
            if (!notFound) {
                if (!fileName.equals(currentFile)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
                    intent.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, true);
                    startService(intent);
                }
            }
        }

    }

    /**
     * Returns true when the key is stored in the active map, and false for an empty key, with no
     * network, or when the item is not stored. An existing file is deleted in the background, and
     * the outcome is reported by broadcast.
     */
    public final boolean deleteCached(String key) {

        if (cache != null) {
            if (key != null && key.length() > 0) {
                if (NetworkPolicy.isAvailable()) {
                    if (cache.isStored(key)) {
                        String path = cache.getPath(key);
                        if (path != null && path.length() > 0) {
                            if (new File(path).exists()) {
                                // The map is captured, so the outcome updates the map that held
                                // the key even if the service switches files before the delete
                                // finishes.
                                final AudioCacheMap deletingCache = cache;
                                new FileDeleteTask((boolean success) -> {
                                    if (success) {
                                        deletingCache.setStored(key, false);
                                        deletingCache.setStatus(key, CacheItem.CacheState.READY);
                                        sendDeleted(key, path);
                                    } else {
                                        sendErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                    }
                                }).execute(path);
                                return true;
                            }
                            // With the file already gone, the item is just reset to not stored and
                            // READY; no DELETED broadcast goes out.
                            cache.setStored(key, false);
                            cache.setStatus(key, CacheItem.CacheState.READY);
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The key goes in EXTRA_FILE and the text in EXTRA_ERROR_MESSAGE.
     */
    final void sendErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService_Broadcast_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, key);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Makes fileName the active cache file. With no current file, the map in use is merged into
     * any map already stored under fileName. Otherwise the current map is stored and saved under
     * its name first, and the new file starts from its own map or a fresh load, without merging.
     */
    public final void switchFile(String fileName) {

        if (fileName.length() > 0) {
            if (cache != null) {
                if (fileName.equals(currentFile)) {
                    return;
                }
                if (currentFile != null && currentFile.length() > 0) {
                    putCacheMap(currentFile, cache);
                    save(currentFile);
                } else {
                    setCurrentFile(fileName, true);
                    return;
                }
            }
            setCurrentFile(fileName, false);

        }
    }


    /**
     * Safe to call with a null key or while the set is null; both give false.
     */
    final boolean isPending(String key) {
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }


    /**
     * Same as startDownload without overwrite or autoplay.
     */
    public final boolean download(String urlStr) {
        return startDownload(urlStr,false,false,null);
    }


    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The downloader answers with a CANCELLED
     * broadcast, which then gives back the count.
     */
    public final void cancelDownload(String key) {
        if (cache != null && key != null && key.length() > 0) {
            CacheItem.CacheState state = cache.getStatus(key);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent(FILE_DOWNLOADER_ACTION_CANCEL, null, getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, key);
                intent.putExtra(EXTRA_TIMESTAMP,System.currentTimeMillis());
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME,currentFile);
                startService(intent);
            }
        }
    }

    /**
     * After onDestroy it returns CacheItem.empty() instead of null.
     */
    public final CacheItem getItem(String key) {
        if (cache != null) {
            return cache.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean hasItem(String key) {
        if (cache != null) {
            return cache.hasItem(key);
        }
        return false;
    }

    public final boolean isStored(String key) {
        if (cache != null) {
            return cache.isStored(key);
        }
        return false;
    }

    public final String getPath(String key) {
        if (cache != null) {
            return cache.getPath(key);
        }
        return "";
    }

    /**
     * Announces a finished plain or merge load with the file name.
     */
    final void sendLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService_Broadcast_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(intent);
    }

    final void sendCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService_Broadcast_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(intent);
    }

    private void sendDownloading(String fromURI, String toPath) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService_Broadcast_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromURI);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcaster.sendBroadcast(intent);
    }

    private void sendSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService_Broadcast_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(intent);
    }


    /**
     * The status travels as its enum name, so receivers must turn it back with CacheState.valueOf.
     */
    private void sendStatusChange(String key, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService_Broadcast_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(AudioCacheService.EXTRA_FILE, key);
        broadcaster.sendBroadcast(intent);
    }


}
