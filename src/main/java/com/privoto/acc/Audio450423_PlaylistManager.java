/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast carrying the file name, the playlist id or the
 * status. The finished playlist is kept in a static field that every instance shares, so an EXPAND
 * or SAVE works on whatever the last successful LOAD, EXPAND or setCurrentPlaylist left there.
 * Each step records a PlaylistStatus both in a volatile field and in private SharedPreferences,
 * which lets the static getStatus and is* helpers answer without a running service. A CANCEL
 * intent is handled in onStartCommand on the main thread, where it flags the running loader or
 * expander; the worker checks those flags after each load or expand.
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

/**
 * An {@link IntentService} subclass for loading and saving playlist files on a background thread.
 * Send explicit intents to this service using
 * {@link android.content.Context#startService(android.content.Intent)}.
 */
public class Audio450423_PlaylistManager extends IntentService {

    /**
     * Shared by every service instance in the process. It is replaced only after a successful load
     * or expand, or through setCurrentPlaylist, and it is the input of EXPAND and SAVE.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because the worker thread creates these objects while onStartCommand and onDestroy
     * read them on the main thread to cancel an operation in progress.
     */
    private volatile Playlist.Loader loader = null;
    private volatile Playlist.Expander expander = null;
    /**
     * Set only by a CANCEL and never cleared, so it stays true for the rest of this instance's
     * life; a later instance starts with false.
     */
    private volatile boolean cancelled = false;
    /**
     * In-memory copy of the last status written by setStatus. broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast read it, so the status must be set before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;

    public Audio450423_PlaylistManager() {
        super("Audio450423_PlaylistManager");
    }

    /**
     * Builds a LOAD request for filename. Because MAX_AGE is set explicitly, the 24-hour default
     * in onHandleIntent never applies to these intents.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Create intent to load playlist with file name.
        // Use explicit intent to use only with this service.
        // A max age of zero skips the age check.
        Intent loadIntent = new Intent("com.privoto.acc.Audio450423.PlaylistManager.action.LOAD", null,
                context, Audio450423_PlaylistManager.class);

        loadIntent.putExtra("com.privoto.acc.PlaylistManager.extra.FILENAME", filename);
        loadIntent.putExtra("com.privoto.acc.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
        return loadIntent;
    }

    /**
     * Returns null when the file is cancelled, failed, stale, missing or unreadable. A cancel
     * leaves the status at whatever the caller set; a failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        Playlist playlist = null;

        // Stored in the field before loading so that a CANCEL arriving on the main thread can mark
        // this loader cancelled mid-load.
        loader = new Playlist.Loader();
        if (loader == null)
            return null;

        try {
            // The time is sampled before the load, so a file whose timestamp is later than this
            // instant gives a negative age and counts as stale.
            long currentTimeMillisecs = System.currentTimeMillis();
            loader.load(this, filename);

            if (loader.isCancelled() || loader.isFailed()) {
                if (loader.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }

            // If file hasn't been modified in the last maxAgeMillisecs, don't use it.
            if (maxAgeMillisecs > 0) {
                // With the default max age of 86,400,000 ms, a file last modified 25 hours ago has
                // an age of 90,000,000 ms and is rejected as STALE; one modified 1 hour ago
                // (3,600,000 ms) passes.
                long ageMillisecs = currentTimeMillisecs - loader.fileTimestamp;
                if (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
            }

            playlist = loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            // AudioService is told of the new playlist here, before onHandleIntent makes it
            // currentPlaylist and broadcasts PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(playlist);

        } catch (FileNotFoundException e) {
            // FileNotFoundException is an IOException, so this catch must stay ahead of the
            // general one for NOT_FOUND to be reported instead of ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Reads the value that setStatus persisted, so callers outside the service see the latest
        // status even when no instance is running; the result is UNKNOWN when nothing has been
        // stored yet.
        SharedPreferences prefs = context.getSharedPreferences("com.privoto.acc.Audio450423.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs == null)
            return status;
        if (prefs.contains("STATUS")) {
            // setStatus stores status.name(), so the stored string maps back to the same constant
            // through valueOf.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Common prefix of the action and broadcast action strings used by this class.
     */
    public static String getActionPrefix() {
        return "com.privoto.acc.Audio450423.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {

        // A null playlist, or a null or empty file name, ends as ERROR_SAVING with an error
        // broadcast and no write.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        // Also kept in the loader field, which onDestroy leaves untouched while the status is
        // SAVING.
        loader = new Playlist.Loader(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcast = new Intent();
            broadcast.setAction("com.privoto.acc.Audio450423.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.privoto.acc.PlaylistManager.extra.FILENAME", filename);
            broadcaster.sendBroadcast(broadcast);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status){
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.privoto.acc.Audio450423.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs == null)
            return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null)
            return;
        editor.putString("STATUS", status.name());
        // commit writes synchronously on the worker thread, so a getStatus call made after
        // setStatus returns sees the new value.
        editor.commit();
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.privoto.acc.Audio450423.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status field, so the caller's preceding setStatus decides which failure is
        // reported.
        broadcast.putExtra("com.privoto.acc.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("com.privoto.acc.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.privoto.acc.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, since an EXPAND may finish by
     * saving the expanded playlist.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, because the lifecycle runs onCreate first. Every
        // broadcast sent through it stays within this app's process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // While a save is running, its loader is not marked cancelled. A load or expansion still
        // running is flagged, so the checks after load or expand treat it as cancelled.
        if (status != PlaylistStatus.SAVING &&
                loader != null && (loader.isStarted() || loader.isInProgress())) {
            loader.state = Playlist.Loader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isStarted() || expander.isInProgress())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if ("com.privoto.acc.Audio450423.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.privoto.acc.PlaylistManager.extra.FILENAME");
            // Without the extra, the max age defaults to 24 hours (86,400,000 ms);
            // createLoadIntent passes 0 instead.
            final long maxAge = intent.getLongExtra("com.privoto.acc.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    24*60*60*1000);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation is checked before the result, so once a CANCEL has arrived, even a
                // playlist that loaded fully is neither made current nor broadcast.
                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.privoto.acc.Audio450423.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced only on success, so a failed or stale
                        // load keeps the previous one available to EXPAND and SAVE.
                        currentPlaylist = playlist;
                        broadcast.putExtra("com.privoto.acc.PlaylistManager.extra.FILENAME", filename);
                        broadcast.putExtra("com.privoto.acc.PlaylistManager.extra.PLAYLIST_ID",
                                playlist.id);
                        broadcaster.sendBroadcast(broadcast);
                    }
                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.privoto.acc.Audio450423.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status explains the failure: STALE, NOT_FOUND or ERROR_LOADING.
                    broadcast.putExtra("com.privoto.acc.PlaylistManager.extra.STATUS", status.name());
                    broadcast.putExtra("com.privoto.acc.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(broadcast);
                }
            }
        }
        else if ("com.privoto.acc.Audio450423.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Works on a snapshot of the static playlist, so a later change to currentPlaylist
            // does not alter the source of this expansion.
            Playlist sourcePlaylist = currentPlaylist;
            if (sourcePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            Playlist expandedPlaylist = null;
            String playlistId = sourcePlaylist.id;
            // The four resource ids default to 0, which names no resource, so an EXPAND intent
            // must supply every one of them for getStringArray to succeed.
            int listingResId = intent.getIntExtra("com.privoto.acc.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.privoto.acc.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra(
                    "com.privoto.acc.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int typesResId = intent.getIntExtra("com.privoto.acc.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.privoto.acc.PlaylistManager.extra.FILENAME");
            // Saving also needs SAVE_AFTER_EXPANDING. When that flag is set, a null filename still
            // makes this true, and savePlaylist then rejects it with ERROR_SAVING.
            boolean save = !"".equals(filename) &&
                    intent.getBooleanExtra("com.privoto.acc.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            // A CANCEL that arrived before expansion began stops here, and the error broadcast
            // carries the source playlist's id.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylist.id);
                return;
            } else if (sourcePlaylist == null) {
                expandedPlaylist = null;
            } else {
                Resources res = getResources();
                if (res == null) {
                    expandedPlaylist = null;
                } else {
                    // Kept in the field so that onStartCommand or onDestroy can cancel it while
                    // expand runs.
                    expander = new Playlist.Expander(
                            sourcePlaylist.id, sourcePlaylist.name);
                    if (expander != null) {
                        String[] listings = res.getStringArray(listingResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] types = res.getStringArray(typesResId);

                        // Carry the source playlist's fields over to the expanded one
                        expander.currentTrack =
                                sourcePlaylist.currentTrack;
                        expander.shuffleMode =
                                sourcePlaylist.shuffleMode;
                        expander.currentPosition =
                                sourcePlaylist.currentPosition;
                        expander.repeatMode =
                                sourcePlaylist.repeatMode;
                        expander.ownerName = sourcePlaylist.ownerName;
                        expandedPlaylist =
                                expander.expand(listings, titles, descriptions, types).getPlaylist();
                    }
                }
            }
            // A cancel during expand discards the expanded result.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the expanded playlist, before currentPlaylist is replaced
                // by it.
                AudioService.onPlaylistExpanded(expandedPlaylist);

                if (expandedPlaylist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.privoto.acc.Audio450423.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    broadcast.putExtra("com.privoto.acc.PlaylistManager.extra.PLAYLIST_ID",
                            expandedPlaylist.id);
                    broadcaster.sendBroadcast(broadcast);
                }
                // Runs after the EXPANDED broadcast, so the status then moves on to SAVING and
                // ends at SAVED or ERROR_SAVING.
                if (save) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        else if ("com.privoto.acc.Audio450423.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // With no current playlist, this ends at ERROR_SAVING with an error broadcast.
            savePlaylist(currentPlaylist,
                    intent.getStringExtra("com.privoto.acc.PlaylistManager.extra.FILENAME"));
        } else if ("com.privoto.acc.Audio450423.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL reaches a loader or
        // expander while onHandleIntent is still busy with an earlier request.
        if (intent != null) {
            if ("com.privoto.acc.Audio450423.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.Loader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Intents sent after the service stops reach a new instance, whose cancelled flag
                // starts false.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on to the worker queue, where onHandleIntent ignores
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
