/*
 * Plays a playlist's tracks one at a time with MediaPlayer, as a service that is both started and
 * bound. It keeps a state of Preparing, Playing, Paused or Stopped, copies it into the playlist
 * and broadcasts every change. Commands arrive as intents in onStartCommand, while bound screens
 * call the package methods to hand over the playlist, read the position and seek. Each track plays
 * from its stored cache file if there is one, else from an asset under the playlist's folder, else
 * from its URL as a stream. Playlist managers reach the running instance through static callbacks,
 * which post their work to the main thread.
 */
package com.privoto.acc;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with the framework's MediaPlayer. The screens bind it to hand it
 * their playlist and read its state, and start it with the play, pause, stop, previous and next
 * commands; every change goes out as a local broadcast.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    public enum PlayerState
    {
        Preparing, Playing, Paused, Stopped
    }

    private static final String EXTRA_PREFIX = "com.privoto.acc.extra.";
    private static final String BROADCAST_PREFIX = "com.privoto.acc.broadcast.";
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String NOTIFICATION_CHANNEL_ID = "audio_player";

    /**
     * The running instance, for the playlist managers' calls from their worker threads.
     */
    private static volatile AudioService instance;

    /**
     * The track a PLAY falls back to when its index is rejected; setPlaylist resets it to 0 and a
     * deferred PLAY sets it.
     */
    int startTrackIndex;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    /**
     * While true, a PLAY that names the held playlist reloads it instead of playing the old copy.
     */
    private boolean playlistOutdated;
    /**
     * A deferred playlist starts playing on arrival only when this is true.
     */
    private boolean autoStart;
    /**
     * The id of the playlist a PLAY command waits for, or null.
     */
    private String pendingPlaylistId;
    private MediaPlayer player;
    private AudioItem currentItem;
    private boolean streaming;
    /**
     * Pause was asked while the track was being prepared: it waits, paused, once prepared.
     */
    private boolean holdWhenPrepared;
    private PlayerState state = PlayerState.Stopped;

    /**
     * A playlist manager has loaded p: the service adopts it when it holds or awaits that playlist.
     */
    static void onPlaylistLoaded(final Playlist p)
    {
        // The volatile field is read once, so an onDestroy in between cannot null it between the
        // check and the post.
        final AudioService service = instance;
        if (service != null && p != null)
            service.handler.post(() -> service.adoptPlaylist(p));
    }

    /**
     * A playlist manager has expanded p: the service's copy of it is outdated until the screen
     * hands the expanded one over.
     */
    static void onPlaylistExpanded(final Playlist p)
    {
        final AudioService service = instance;
        if (service != null && p != null)
        {
            service.handler.post(() ->
            {
                // The comparison runs on the main thread against whatever playlist the service
                // holds when the post runs.
                if (p.isSamePlaylist(service.playlist))
                    service.playlistOutdated = true;
            });
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // Published last, once broadcastManager is set, because the posted callbacks can lead to
        // broadcasts.
        instance = this;
    }

    @Override
    public void onDestroy()
    {
        // Cleared first so that later callbacks are dropped; callbacks already posted still run on
        // this instance.
        instance = null;
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent matches no action, and the service just returns.
        String action = intent != null ? intent.getAction() : null;
        // The constant comes first, so a null action gives false instead of throwing.
        if (getPlayAction().equals(action))
        {
            play(intent);
        }
        else if (getPauseAction().equals(action))
        {
            pause();
        }
        else if (getStopAction().equals(action))
        {
            stop();
        }
        else if (getPrevAction().equals(action) && playlist != null)
        {
            playlist.previous();
            playTrack(playlist.getCurrentIndex());
        }
        else if (getNextAction().equals(action) && playlist != null)
        {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            playTrack(playlist.getCurrentIndex());
        }
        return START_NOT_STICKY;
    }

    /**
     * Plays the track TRACK_INDEX names, resuming it when it is the paused one. A PLAY from the
     * cache's autoplay names its playlist: one the service does not hold, or holds only in its
     * unexpanded form, is loaded first, and the track plays once onPlaylistLoaded delivers it.
     */
    private void play(Intent intent)
    {
        int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
        // A load is needed when no playlist is held, when the held one has been expanded since, or
        // when another id is named. For example, while holding "a" and asked for "b", the load
        // intent is sent and nothing plays until adoptPlaylist receives "b".
        if (playlistId != null && (playlist == null || playlistOutdated || !playlistId.equals(playlist.id)))
        {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
            if (loadIntent != null)
            {
                try
                {
                    loadIntent.send();
                    // Recorded only after send succeeds, so a cancelled intent leaves no pending
                    // request.
                    pendingPlaylistId = playlistId;
                    startTrackIndex = index;
                    autoStart = true;
                }
                catch (PendingIntent.CanceledException e)
                {
                    e.printStackTrace();
                }
            }
            // Returns even without a load intent, so such a PLAY for a playlist that is not held
            // does nothing.
            return;
        }
        if (playlist == null)
            return;
        // An index of -1 (absent) or any other index the playlist rejects falls back to
        // startTrackIndex.
        if (!playlist.isValidIndex(index))
            index = startTrackIndex;
        // Resumes only when the named track has the same URL as the paused one; any other track
        // starts over through playTrack.
        if (state == PlayerState.Paused && AudioItem.isSameTrack(playlist.getItem(index), currentItem))
            resume();
        else
            playTrack(index);
    }

    private void adoptPlaylist(Playlist p)
    {
        // A requested playlist replaces the held one outright and starts at startTrackIndex when
        // autoStart is set.
        if (p.id != null && p.id.equals(pendingPlaylistId))
        {
            pendingPlaylistId = null;
            playlist = p;
            if (autoStart)
                playTrack(startTrackIndex);
        }
        else if (p.isSamePlaylist(playlist))
        {
            keepInStep(p);
            playlist = p;
        }
    }

    /**
     * Points the playlist's current track and state at what this service plays.
     */
    private void keepInStep(Playlist p)
    {
        // -1 when the current track is not in p; p then keeps its own current index.
        int index = p.indexOf(currentItem);
        if (index != -1)
            p.setCurrentIndex(index);
        p.playerState = state;
    }

    private void playTrack(int index)
    {
        // An invalid index, e.g. the -1 from onCompletion without a playlist, ends playback and
        // the service.
        if (playlist == null || !playlist.isValidIndex(index))
        {
            stop();
            return;
        }
        // The old player is released first so that two never play at once; holdWhenPrepared is
        // cleared so that an earlier pause does not hold the new track.
        releasePlayer();
        streaming = holdWhenPrepared = false;
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try
        {
            AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILENAME);
            // A stored cache copy, keyed by the track URL, wins over both the asset and the
            // network.
            if (cache != null && cache.isStored(currentItem.url))
            {
                player.setDataSource(cache.getPath(currentItem.url));
            }
            else if (currentItem.isLocal())
            {
                // The asset path is the url under the playlist's folder: folder "tour" and url
                // "a.mp3" give "tour/a.mp3", and with no folder the url is used alone.
                AssetFileDescriptor afd = getAssets().openFd(TextUtils.isEmpty(playlist.folder) ?
                        currentItem.url : playlist.folder + "/" + currentItem.url);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            }
            else
            {
                // Any other item is played from its url and marked as streaming.
                player.setDataSource(currentItem.url);
                streaming = true;
            }
            // Asynchronous: onPrepared or onError comes later.
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e)
        {
            // Both I/O and runtime errors while setting the source end in fail, which stops the
            // service and reports the title.
            e.printStackTrace();
            fail();
            return;
        }
        // State and broadcasts come only after preparation has started, so a track that fails
        // never announces itself as Preparing.
        setState(PlayerState.Preparing);
        broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        broadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getCurrentTitle()));
        startForeground(R.id.audio_player_notification, buildNotification());
    }

    private void pause()
    {
        // Remembered so that onPrepared leaves the track paused; a pause in any other state clears
        // it.
        holdWhenPrepared = state == PlayerState.Preparing;
        if (state == PlayerState.Playing)
        {
            player.pause();
            setState(PlayerState.Paused);
            // false keeps the notification while paused but lets the system stop the service.
            stopForeground(false);
        }
    }

    private void resume()
    {
        player.start();
        setState(PlayerState.Playing);
        startForeground(R.id.audio_player_notification, buildNotification());
    }

    private void stop()
    {
        // Clears the track and ends the service; bound screens keep it alive until they unbind.
        releasePlayer();
        currentItem = null;
        streaming = false;
        setState(PlayerState.Stopped);
        stopForeground(true);
        stopSelf();
    }

    /**
     * Stops and reports that the current track cannot be played.
     */
    private void fail()
    {
        // Read before stop, which clears currentItem and would leave the title empty.
        String title = getCurrentTitle();
        stop();
        broadcast(new Intent(BROADCAST_PREFIX + "ERROR")
                .putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.error_unable_to_play, title)));
    }

    private void releasePlayer()
    {
        if (player != null)
        {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        // A pause during preparation lands here: the track stays prepared but not started until
        // resume starts it.
        if (holdWhenPrepared)
        {
            setState(PlayerState.Paused);
            stopForeground(false);
            return;
        }
        mp.start();
        setState(PlayerState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        // Without a playlist the -1 makes playTrack stop; with one, whatever index advance leaves
        // is tried, and an invalid one stops.
        int index = -1;
        if (playlist != null)
        {
            playlist.advance(Playlist.AdvanceReason.TRACK_FINISHED);
            index = playlist.getCurrentIndex();
        }
        playTrack(index);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        fail();
        // true marks the error as handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    private void setState(PlayerState newState)
    {
        // The playlist's copy of the state is kept in step, so screens that read the playlist
        // agree with the broadcast.
        state = newState;
        if (playlist != null)
            playlist.playerState = newState;
        broadcast(new Intent(BROADCAST_PREFIX + "STATE_CHANGED").putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0));
    }

    /**
     * Every broadcast carries the state, which the screens read back with valueOf.
     */
    private void broadcast(Intent intent)
    {
        // A receiver's filter must list the default category too, since every category of the
        // intent has to appear in the filter.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + "STATE", state.name());
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Tapping it opens the playlist's own screen.
     */
    private Notification buildNotification()
    {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getCurrentTitle())
                .setShowWhen(false);
        // Without an owner activity name the notification does nothing when tapped.
        if (playlist.ownerName != null)
        {
            Intent open = new Intent().setClassName(this, playlist.ownerName).putExtra("fromNotification", true);
            // With request code 0 and FLAG_UPDATE_CURRENT, every notification shares one
            // PendingIntent, whose extras the latest call replaces.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    Playlist getPlaylist()
    {
        return playlist;
    }

    /**
     * Clears the outdated mark, since the screen is handing over its current copy, and resets the
     * fallback track to 0.
     */
    void setPlaylist(Playlist p)
    {
        playlistOutdated = false;
        playlist = p;
        startTrackIndex = 0;
    }

    Playlist.ShuffleMode getShuffleMode()
    {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    Playlist.RepeatMode getRepeatMode()
    {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode mode)
    {
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    void setAutoStart(boolean autoStart)
    {
        this.autoStart = autoStart;
    }

    String getPlayAction()
    {
        return "com.privoto.acc.audio.action.PLAY";
    }

    String getPauseAction()
    {
        return "com.privoto.acc.audio.action.PAUSE";
    }

    String getStopAction()
    {
        return "com.privoto.acc.audio.action.STOP";
    }

    String getPrevAction()
    {
        return "com.privoto.acc.audio.action.PREV";
    }

    String getNextAction()
    {
        return "com.privoto.acc.audio.action.NEXT";
    }

    AudioItem getCurrentItem()
    {
        return currentItem;
    }

    String getCurrentTitle()
    {
        return currentItem != null ? currentItem.title : "";
    }

    int getDuration()
    {
        // -1 while preparing or stopped, when there is no prepared track to measure.
        return isPlaying() || isPaused() ? player.getDuration() : -1;
    }

    int getPosition()
    {
        return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
    }

    void seekTo(int ms)
    {
        // Ignored unless a track is playing or paused; ms is passed on without a range check.
        if (isPlaying() || isPaused())
        {
            player.seekTo(ms);
            broadcast(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED").putExtra(EXTRA_PREFIX + "SEEK_POSITION", ms));
        }
    }

    boolean hasTrack()
    {
        return currentItem != null;
    }

    boolean isPlaying()
    {
        return state == PlayerState.Playing;
    }

    boolean isPaused()
    {
        return state == PlayerState.Paused;
    }

    /**
     * Playing from the network, not from a cached file or an asset.
     */
    boolean isStreaming()
    {
        return streaming;
    }

    /**
     * No track is playing or paused.
     */
    boolean isPreparing()
    {
        return state == PlayerState.Preparing || state == PlayerState.Stopped;
    }

    PlayerState getPlayerState()
    {
        return state;
    }
}
