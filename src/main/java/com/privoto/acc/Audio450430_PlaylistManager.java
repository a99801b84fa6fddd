/*
 * Runs playlist load, save and expand jobs one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome through local broadcasts. Each job records
 * its progress as a PlaylistStatus in both the volatile field and private shared preferences, so
 * the static helpers can report it from any context without binding to the service. The loaded or
 * expanded playlist is kept in a static field shared with callers; save and expand read that
 * field, so a load or setCurrentPlaylist must come first. Cancel intents are handled in
 * onStartCommand on the main thread, which flags the running Loader or Expander while the worker
 * is still busy with it.
 */
package com.privoto.acc;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio450430_PlaylistManager extends IntentService {
    /**
     * Preferences file that holds only the STATUS key; its name also forms the prefix of every
     * action and broadcast string below.
     */
    private static final String PREFS_NAME = "com.privoto.acc.Audio450430.PlaylistManager";
    private static final String PREFIX = PREFS_NAME + ".";
    private static final String EXTRA_PREFIX = "com.privoto.acc.PlaylistManager.extra.";
    /**
     * Sent for every failure or cancel, with the status name and, when known, the file name or
     * playlist id.
     */
    private static final String ACTION_ERROR = PREFIX + "broadcast.ERROR";
    private static final String PREF_STATUS = "STATUS";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String ACTION_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    /**
     * Parsed with Long.valueOf only when a load intent has no max-age extra.
     */
    private static final String DEFAULT_MAX_AGE_MILLISECS = "86400000";  // 24 hours

    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the value persisted by setStatus; broadcastPlaylistNotLoaded and broadcastError read
     * it for their status extra, so setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so it outlives each service instance, which can be destroyed between jobs; save and
     * expand read it, and the loaded and expanded broadcasts replace it.
     */
    private static Playlist currentPlaylist;
    /**
     * Holds the Loader for the latest load or save; volatile because onStartCommand and onDestroy
     * touch it on the main thread while onHandleIntent uses it on the worker thread.
     */
    private volatile Playlist.Loader playlistTask;
    private volatile Playlist.Expander playlistExpander;
    /**
     * Set by a cancel intent; checked after a load and before an expansion starts.
     */
    private volatile boolean cancelled;

    public Audio450430_PlaylistManager() {
        super("Audio450430_PlaylistManager");
    }

    static public String getPrefix() {
        return PREFIX;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which needs maxAgeMillisecs >
     * 0, so even a file a week old loads as FRESH; the 24-hour default applies only to load
     * intents built without this extra.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent msgIntent = new Intent(ACTION_LOAD, null, context, Audio450430_PlaylistManager.class);
        msgIntent.putExtra(EXTRA_FILENAME, fileName);
        msgIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);

        return msgIntent;
    }

    /**
     * Reads the persisted value, so it works while the service is not running; an absent key gives
     * UNKNOWN, and valueOf throws IllegalArgumentException if the stored text names no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (null != preferences) {
            if (preferences.contains(PREF_STATUS)) {
                ret = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return ret;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio450430_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Tests expansion alone; the two helpers below group LOADING or SAVING with EXPANDING.
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean ret = false;
        PlaylistStatus status = getStatus(context);

        if (status == PlaylistStatus.EXPANDING) {
            ret = true;
        }

        return ret;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean ret = false;
        PlaylistStatus status = getStatus(context);

        if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) {
            ret = true;
        }

        return ret;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean ret = false;
        PlaylistStatus status = getStatus(context);

        if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) {
            ret = true;
        }

        return ret;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so every broadcast method can rely on this
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Only the loader is spared during a save; an expander still running is cancelled whatever
        // the status.
        if (status != PlaylistStatus.SAVING) {  // Disallow cancel for saves
            if ((null != playlistTask) && (playlistTask.isStarted() || playlistTask.isInProgress())) {
                playlistTask.state = Playlist.Loader.LoadState.CANCELLED;
            }
        }

        if ((null != playlistExpander) && (playlistExpander.isStarted() || playlistExpander.isInProgress())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one queued intent at a time in arrival order.
        if (null != intent) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, Long.valueOf(DEFAULT_MAX_AGE_MILLISECS).longValue());
                Playlist result = null;

                // A null or empty name fails at once with ERROR_LOADING; when the name is null the
                // error broadcast carries no file name extra.
                if ((null != fileName) && (!"".equals(fileName))) {
                    result = loadPlaylist(fileName, maxAgeMillisecs);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                // Cancellation from any source overrides the load result, even a playlist already
                // handed to AudioService inside loadPlaylist, and is reported as
                // CANCELLED_LOADING.
                if (cancelled || (null != playlistTask && playlistTask.isCancelled()) ||
                    (null != playlistExpander && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                // A null result here means loadPlaylist set STALE, NOT_FOUND or ERROR_LOADING, and
                // the not-loaded broadcast carries that status name.
                if (null != result) {
                    broadcastPlaylistLoaded(result, fileName);
                } else {
                    broadcastPlaylistNotLoaded(fileName);
                }

                return;
            }

            if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // savePlaylist sets the outcome status and sends the saved or error broadcast
                // itself.
                savePlaylist(currentPlaylist, fileName);
                return;
            }

            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Taken once, so a later setCurrentPlaylist does not change the playlist being
                // expanded.
                final Playlist original = currentPlaylist;
                Playlist result = null;
                boolean saveAfterExpanding = false;
                String playlistId = null;

                if (null != original) {
                    playlistId = original.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);

                    // Needs the flag and a name that is not empty; a null name passes this test,
                    // but savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        saveAfterExpanding = true;
                    }

                    // A cancel received before this point skips the expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        return;
                    } else {
                        result = expandPlaylist(original, filesResId, titlesResId, descriptionsResId, trackTypesResId);
                    }

                    // A cancel that reached the expander during expansion discards the result and
                    // reports CANCELLED_EXPANDING.
                    if ((null != playlistExpander && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (null != result) {
                        // Order matters: status EXPANDED, AudioService notified, broadcast (which
                        // also replaces currentPlaylist), then the optional save, whose SAVING and
                        // SAVED statuses overwrite EXPANDED.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(result);

                        if (null != result) {
                            broadcastPlaylistExpanded(result, fileName);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(result, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

                return;
            }

            if (ACTION_CANCEL.equals(action)) {
                // No-op, rely on the flag
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (null != playlistTask) {
                    playlistTask.state = Playlist.Loader.LoadState.CANCELLED;
                }

                if (null != playlistExpander) {
                    playlistExpander.cancel();
                }

                // Stopping leads to onDestroy, which again cancels any task still marked started
                // or in progress.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only when the file loads and is fresh; every path sets a status except a
     * cancel without failure, which the caller reports.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist ret = null;
        playlistTask = new Playlist.Loader();

        if (null != playlistTask) {
            try {
                // The time is taken before load(), and age is measured against the timestamp that
                // load() reads. For example, with the 24-hour default, a timestamp 25 hours old
                // gives an age of 90000000 > 86400000, so the result is STALE.
                final long current = System.currentTimeMillis();
                playlistTask.load(this, fileName);

                // On cancel, null is returned with no status change here, and the caller decides
                // what to report. A failure is reported as ERROR_LOADING.
                if (playlistTask.isCancelled() || playlistTask.isFailed()) {
                    if (playlistTask.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return ret;
                }

                // A negative age means the timestamp lies in the future and counts as stale when
                // the check is on; for example a timestamp 1000 ms after current gives -1000 and
                // STALE.
                final long age = current - playlistTask.fileTimestamp;

                if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // The playlist goes to AudioService here, before onHandleIntent checks for
                    // cancellation.
                    ret = playlistTask.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(ret);
                }
            } catch (FileNotFoundException e) {
                // Caught before the general IOException, of which it is a subclass, so a missing
                // file gives NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return ret;
    }

    /**
     * Builds a new playlist from four string array resources, keeping the original id and name;
     * returns null when no Resources are available.
     */
    private Playlist expandPlaylist(final Playlist original, final int filesResId,
                                    final int titlesResId, final int descriptionsResId,
                                    final int trackTypesResId) {
        Playlist ret = null;
        final Resources resources = getResources();

        if (null != resources) {
            playlistExpander = new Playlist.Expander(original.id, original.name);

            if (null != playlistExpander) {
                final String[] files = resources.getStringArray(filesResId);
                final String[] titles = resources.getStringArray(titlesResId);
                final String[] descriptions = resources.getStringArray(descriptionsResId);
                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                final Playlist.Expander expander = playlistExpander;
                // Copying the playback state lets the expanded playlist resume at the same track
                // and position with the same shuffle, repeat and owner.
                expander.currentTrack = original.currentTrack;
                expander.shuffleMode = original.shuffleMode;
                expander.currentPosition = original.currentPosition;
                expander.repeatMode = original.repeatMode;
                expander.ownerName = original.ownerName;
                ret = expander
                        .expand(files, titles, descriptions, trackTypes)
                        .getPlaylist();
            }
        }

        return ret;
    }

    /**
     * Writes through a Loader that wraps the playlist and replaces playlistTask, so onDestroy sees
     * this loader but leaves it running because the status is SAVING.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if ((null != playlist) && (null != fileName) && (!"".equals(fileName))) {
            // Set again here because the expand path calls this directly while the status is still
            // EXPANDED.
            setStatus(PlaylistStatus.SAVING);
            playlistTask = new Playlist.Loader(playlist);

            if (null != playlistTask) {
                try {
                    playlistTask.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    Intent msgIntent = new Intent();
                    msgIntent.setAction(ACTION_PLAYLIST_SAVED);
                    msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The success broadcast carries only the file name, not the playlist id.
                    msgIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(msgIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String fileName) {
        if (null != playlist) {
            Intent msgIntent = new Intent();
            msgIntent.setAction(ACTION_PLAYLIST_LOADED);
            msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaced before sending, so a receiver calling getCurrentPlaylist gets the playlist
            // named in this broadcast.
            currentPlaylist = playlist;
            msgIntent.putExtra(EXTRA_FILENAME, fileName);
            msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(msgIntent);
        }
    }

    private void broadcastPlaylistNotLoaded(String fileName) {
        Intent msgIntent = new Intent();
        msgIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
        msgIntent.putExtra(EXTRA_STATUS, status.name());
        msgIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(msgIntent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist, String fileName) {
        if (null != playlist) {
            Intent msgIntent = new Intent();
            msgIntent.setAction(ACTION_PLAYLIST_EXPANDED);
            msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Unlike the loaded broadcast, this one carries no file name extra.
            currentPlaylist = playlist;
            msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(msgIntent);
        }
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent msgIntent = new Intent();
        msgIntent.setAction(ACTION_ERROR);
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Taken from the field, so it reflects the last setStatus call before this broadcast.
        msgIntent.putExtra(EXTRA_STATUS, status.name());

        if (null != fileName) {
            msgIntent.putExtra(EXTRA_FILENAME, fileName);
        }

        if (null != playlistId) {
            msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(msgIntent);
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The field is updated first for the broadcast methods; commit writes synchronously on the
        // worker thread, so a getStatus call made after a broadcast sees this value.
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (null != preferences) {
            SharedPreferences.Editor editor = preferences.edit();

            if (null != editor) {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }
}
