package com.privoto.acc;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// SKELETON: replaced by the playback issue.
public class AudioService extends Service
{
    public enum PlayerState
    {
        Preparing, Playing, Paused, Stopped
    }

    int startTrackIndex;
    private Playlist playlist;

    static void onPlaylistLoaded(Playlist p) { }
    static void onPlaylistExpanded(Playlist p) { }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<AudioService>(this);
    }

    Playlist getPlaylist() { return playlist; }
    void setPlaylist(Playlist p) { playlist = p; startTrackIndex = 0; }
    Playlist.ShuffleMode getShuffleMode() { return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL; }
    Playlist.RepeatMode getRepeatMode() { return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF; }
    void setRepeatMode(Playlist.RepeatMode m) { if (playlist != null) playlist.repeatMode = m; }
    void setAutoStart(boolean b) { }
    String getPlayAction() { return "com.privoto.acc.audio.action.PLAY"; }
    String getPauseAction() { return "com.privoto.acc.audio.action.PAUSE"; }
    String getStopAction() { return "com.privoto.acc.audio.action.STOP"; }
    String getPrevAction() { return "com.privoto.acc.audio.action.PREV"; }
    String getNextAction() { return "com.privoto.acc.audio.action.NEXT"; }
    AudioItem getCurrentItem() { return null; }
    String getCurrentTitle() { return ""; }
    int getDuration() { return -1; }
    int getPosition() { return -1; }
    void seekTo(int ms) { }
    boolean hasTrack() { return false; }
    boolean isPlaying() { return false; }
    boolean isPaused() { return false; }
    boolean isStreaming() { return false; }
    boolean isPreparing() { return true; }
    PlayerState getPlayerState() { return PlayerState.Stopped; }
}
