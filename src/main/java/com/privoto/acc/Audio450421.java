/*
 * Runs a music-player screen that shows one playlist, plays it through a bound AudioService and
 * keeps per-track records in a bound AudioCacheService in step with the files on disk and with
 * playback. The playlist is either built at once from four array resources or requested from the
 * Audio450421_PlaylistManager service, whose LOAD, EXPAND and SAVE results come back as local
 * broadcasts to PlaylistManagerReceiver. onStart binds both services and registers three local
 * receivers, and onStop undoes each of them, so the service fields and receivers only hold live
 * values between those two calls. Player broadcasts drive the seek bar, time texts, title and
 * play/pause buttons, but only while the service holds the same playlist as the activity.
 * Context-menu and options actions share a track, start or cancel downloads, open a two-step
 * track-info dialog, or set a track as a system sound through a chain of permission steps whose
 * pending request lives in permissionRequestCode and permissionRequestTrack.
 */
package com.privoto.acc;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the three listener interfaces itself, so refreshAdapter passes this activity to
 * PlaylistAdapter for item clicks and context menus, and onCreate registers it as the click
 * listener of every player button.
 */
public class Audio450421 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{

    private static boolean sEnabled = true;
    /**
     * Static, so one checker is shared by every instance of the activity; isParentReachable asks
     * it with the argument "material".
     */
    private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();
    /**
     * Holds the last swatch colour from onToolbarSwatchReady that was not -1; it is painted there
     * onto the music_controls bar as its background.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is absent. It is saved as
     * "StatusText", restored in onCreate, and compared with the no_track string to decide whether
     * a title may be replaced.
     */
    private String statusText;
    /**
     * Set in playerConnection.onServiceConnected and cleared in onDestroy, not on disconnect. Code
     * that reads it checks for null first, directly, through isPlaylistPlaying, or through the
     * attach flag in PlaylistManagerReceiver.
     */
    private AudioService audioService;
    /**
     * Non-null exactly while registered with localBroadcastManager: onStart registers it only when
     * null, and onStop unregisters and clears it, so a second onStart cannot register a duplicate.
     * setRingtoneReceiver and playlistManagerReceiver follow the same pattern.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set when cacheConnection connects and read by onStop, which unbinds the cache connection
     * only while it is true.
     */
    private boolean cacheBound;
    /**
     * Read from CacheUpdateTask on a worker thread as well as from the main thread; null until the
     * cache connection first connects.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate, before onStart registers any receiver with it.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * A new task is started each time the cache connection connects; onStop cancels it, which also
     * ends its item loop early through isCancelled.
     */
    private CacheUpdateTask cacheTask;
    /**
     * Inflated when dialog 2 is first created; onPrepareDialog fills its views and
     * onSaveInstanceState reads the scroll position from its ScrollView.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's description. onSaveInstanceState captures it from the
     * live view, onCreate restores it, and onPrepareDialog applies it after layout.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings are filled by fillTrackInfo, saved and restored under their own
     * keys, and read by onPrepareDialog, which hides any section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose information is being fetched behind dialog 3. It is saved as "GettingTrackInfo",
     * and its presence after recreation makes onCreate treat the screen as showing track info.
     */
    AudioItem trackInfoItem;
    /**
     * Running fetch started by onPrepareDialog for dialog 3. The progress dialog's cancel listener
     * and onDestroy cancel it with interruption.
     */
    MetadataTask trackInfoTask;
    /**
     * volatile so that a value written on another thread is seen by mayHaveStatusPage on the UI
     * thread.
     */
    volatile String lastBadStatusPageUrl;
    /**
     * Whether the track resources need expansion by the playlist manager. It chooses between
     * loading and building the playlist in onCreate, and only when it is true does onStop save the
     * playlist and onRestart reload or re-expand it.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played as soon as both a playlist and the service are present;
     * onServiceConnected and refreshAdapter clear it once they reach that point. onCreate starts
     * it false.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    /**
     * Assigned in onCreate; the methods that read its adapter expect it to be set.
     */
    protected RecyclerView playlistView;
    /**
     * Used to restore the saved first visible row in refreshAdapter and to record it in
     * savePlaybackState.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, or null before the menu is created or when refreshNeeded led to its
     * removal; showRefreshProgress and hideRefreshProgress only touch it when non-null.
     */
    private MenuItem refreshMenuItem;
    /**
     * True while the refresh spinner is owed but could not be shown because refreshMenuItem was
     * null; onCreateOptionsMenu then shows it. Saved as "StartProgressWhenActionReady" so the owed
     * spinner survives recreation.
     */
    private boolean progressAnimating;
    /**
     * Whether the options menu keeps its refresh item. It is set when the playlist needs expansion
     * and saved as "NeedRefreshAction".
     */
    private boolean refreshNeeded;
    /**
     * True from the moment showTrackInfo shows dialog 2 until its OK button or a cancel. onCreate
     * also uses it to pick a max age of 0 for the playlist load.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. onServiceConnected may swap it for the object the service returns,
     * and the playlist manager broadcasts replace it with the loaded or expanded one.
     */
    private Playlist playlist;
    private CacheStatusListener trackLoader;
    /**
     * These view fields are looked up lazily on first use. onStop clears titleText and seekBar so
     * they are found again, and playTrack clears titleText so updatePlayerControls refreshes the
     * title.
     */
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView titleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means the application name resource has not been resolved yet; onCreate resolves it once
     * through AppNameResolver.resolveId.
     */
    int appNameResId = -1;
    /**
     * -1 when no sound request is pending, otherwise 1 for ringtone, 2 for notification, 3 for
     * alarm. Kept in a field because the rationale dialog, the write-settings screen and the
     * permission callback all finish after the requesting call has returned.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist index of the track the pending request applies to, or -1; set and cleared together
     * with permissionRequestCode.
     */
    private int permissionRequestTrack = -1;
    /**
     * Read again from PodcastPreferences at each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so a new message replaces the text on screen instead of
     * queueing another toast.
     */
    private Toast toast = null;
    /**
     * Starting colours for the player icons and texts; applyColorTheme replaces both, and there
     * inactiveColor stays equal to activeColor unless a toolbar theme resolves.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBinding is true from a bind in onStart or playTrack until onStop; with serviceBound
     * it keeps onStart from binding playerConnection again while a bind is under way, and onStop
     * unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These four flags gate both the context-menu entries offered in onCreateContextMenu and the
     * actions run in onContextItemSelected.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share item instead of pinning it.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Phase of the time blink: the next blinker tick makes the current time visible when true and
     * invisible when false, then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, so runnables posted to it run on the
     * main thread; showTrackInfo and the fetch failure paths rely on this.
     */
    private final Handler uiHandler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. onServiceConnected and
     * refreshAdapter consume it once and reset it to -1, and it is checked before autoPlayPending.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection for AudioService. onStart and playTrack bind with it, and onStop unbinds it.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The checks further down still allow for this read yielding null.
            audioService = (AudioService)((ServiceBinder)binder).service.get();
            serviceBound = true;
            // Redraws the controls now that the service can be queried; onStart drew them before
            // the connection existed.
            updatePlayerControls();
            shouldTrackProgress();
            // A service already paused on this activity's playlist makes the current time blink
            // right away.
            if(audioService != null && isPlaylistPlaying() && audioService.getPlayerState() == AudioService.PlayerState.Paused)
                startTimeBlink();
            // Playlist work needs both objects; the mode icons at the end are redrawn in any case.
            if(playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist is adopted only when isSamePlaylist matches; an
                // unrelated non-empty playlist stays in the service and the activity keeps its
                // own.
                if(servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if(playlist.isSamePlaylist(servicePlaylist))
                    {
                        // The activity and its adapter switch to the playlist object the service
                        // returned, so the list shows the service's current index and state.
                        playlist = servicePlaylist;
                        audioService.startTrackIndex = 0;
                        audioService.setAutoStart(shouldAutoStart());
                        shouldAutoStart();
                        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                        if(adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else
                {
                    // An empty or absent service playlist is replaced by the activity's, with the
                    // start index reset to 0.
                    audioService.setPlaylist(playlist);
                    audioService.startTrackIndex = 0;
                    audioService.setAutoStart(shouldAutoStart());
                }
                shouldAutoStart();
                // An explicit track from the launching intent wins over autoPlayPending; both are
                // cleared after one play so a later reconnect does not start playback again.
                if(autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else
                if(autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The icons are drawn from the stored preferences, which getPlaylistMode and
            // getRepeatMode read first.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last value until onDestroy, and
            // serviceBinding stays set until onStop, so onStart does not bind again in between.
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService, bound at every onStart and unbound in onStop while
     * cacheBound is set.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).service.get();
            cacheBound = true;
            // switchFile runs before loadAndMerge, and CacheUpdateTask is started only after both
            // calls have returned.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio450421_cache.dat");
            cacheTask = new CacheUpdateTask();
            // The task reads every field through this reference, including from doInBackground on
            // a worker thread.
            cacheTask.activity = Audio450421.this;
            cacheTask.execute(new Object[0]);
            shouldAutoStart();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag and trackLoader are cleared; audioCacheService keeps its last value.
            cacheBound = false;
            trackLoader = null;
            shouldAutoStart();
        }
    };

    // Toggles the current time text while playback is paused
    private BlinkController timeBlinker = new BlinkController(new Runnable() {

        // Each tick shows the text when blinkVisible is true and hides it otherwise, then flips
        // the flag, so two ticks make one on-off cycle. INVISIBLE (4) rather than GONE keeps the
        // text's space, so the row does not shift.
        @Override
        public final void run()
        {
            if(currentTimeText != null)
            {
                if(blinkVisible)
                    currentTimeText.setVisibility(0);
                else
                    currentTimeText.setVisibility(4);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Self-rescheduling ticker: each run shows the service position and posts itself again after
     * 1000 ms while the service reports it is playing, so it stops on its own once playback stops.
     * With no seekBar it does not reschedule.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run()
        {
            if(audioService != null)
            {
                if(seekBar != null)
                {
                    int position = audioService.getPosition();
                    // -1 is the service's "no position" value; the text shows "0:00", and the seek
                    // bar, which clamps progress to its range, shows the start.
                    if(position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                    return;
                }
                shouldTrackProgress();
            }
        }
    };

    /**
     * Builds the share text for one item. For example, title "Song", artist "A", album empty and
     * genre "Rock" give "Song (A, Rock)". An item with url u becomes "Song (A, Rock) u". Without a
     * title only the URL is used. The result is passed through R.string.listening_to, and is empty
     * when there is neither title nor URL, so callers can fall back to the app's name.
     */
    private String describeTrack(AudioItem audioitem)
    {
        String description = "";
        if(audioitem != null)
        {
            String title = audioitem.title;
            if(title != null && title.length() > 0)
            {
                String artist = audioitem.artist;
                String album = audioitem.album;
                String genre = audioitem.genre;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasGenre = genre != null && genre.length() > 0;
                if(hasArtist || hasAlbum || hasGenre)
                {
                    // Inside the brackets the order is artist, album, genre, joined by ", ", and
                    // empty parts are skipped. For example, only album "B" gives "Song (B)".
                    String titleWithDetails = title + " (";
                    if(hasArtist)
                    {
                        titleWithDetails = titleWithDetails + artist;
                        if(hasAlbum)
                            titleWithDetails = titleWithDetails + ", " + album;
                        if(hasGenre)
                            titleWithDetails = titleWithDetails + ", " + genre;
                    } else
                    if(!hasAlbum)
                    {
                        if(hasGenre)
                            titleWithDetails = titleWithDetails + genre;
                    } else
                    {
                        titleWithDetails = titleWithDetails + album;
                        if(hasGenre)
                            titleWithDetails = titleWithDetails + ", " + genre;
                    }
                    title = titleWithDetails + ")";
                }
                description = audioitem.hasUrl() ? (title.length() > 0 ? title + " " : title) + audioitem.url : title;
            } else
            {
                String url = audioitem.url;
                if(url != null && url.length() > 0)
                    description = audioitem.url;
            }
        }
        return description.length() == 0 ? description : getString(R.string.listening_to, description);
    }

    /**
     * Asks for external-storage write access and then applies the sound. The request is stored
     * first so every later path can read it: if access is already granted, setAsSoundType runs at
     * once and the pair is cleared; if a rationale is due, a dialog's OK asks the system;
     * otherwise the system is asked directly and onRequestPermissionsResult finishes the job.
     */
    private void requestSoundPermissionAndSet(int requestCode, int trackIndex)
    {
        permissionRequestCode = requestCode;
        permissionRequestTrack = trackIndex;
        // 0 is PackageManager.PERMISSION_GRANTED, so this branch runs when the permission has not
        // been granted.
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
        {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialoginterface, int which)
                    {
                        switch(which)
                        {
                        // -2 is DialogInterface.BUTTON_NEGATIVE and -1 BUTTON_POSITIVE; only the
                        // positive button keeps the pending request alive for the permission
                        // callback.
                        case -2:
                            permissionRequestCode = -1;
                            permissionRequestTrack = -1;
                            return;

                        case -1:
                            // The field, not the parameter, is read here because the listener runs
                            // after the method has returned; both hold the same code unless
                            // another request replaced it meanwhile.
                            ActivityCompat.requestPermissions(Audio450421.this, new String[] {
                                "android.permission.WRITE_EXTERNAL_STORAGE"
                            }, permissionRequestCode);
                            return;

                        default:
                            permissionRequestCode = -1;
                            permissionRequestTrack = -1;
                            return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialoginterface)
                    {
                        permissionRequestCode = -1;
                        permissionRequestTrack = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] {
                "android.permission.WRITE_EXTERNAL_STORAGE"
            }, requestCode);
            return;
        }
        switch(requestCode)
        {
        // Request codes 1 and 2 map to sound types 1 and 2, and code 3 maps to type 4; for
        // example, code 3 with track 5 calls setAsSoundType(5, 4), the type getSoundTypeName names
        // the alarm sound.
        case 1:
            setAsSoundType(trackIndex, 1);
            break;

        case 2:
            setAsSoundType(trackIndex, 2);
            break;

        case 3:
            setAsSoundType(trackIndex, 4);
            break;

        default:
            break;
        }
        // Reached only when the permission was already granted; the other paths clear the pair
        // later, in their listeners or in onRequestPermissionsResult.
        permissionRequestCode = -1;
        permissionRequestTrack = -1;
    }

    /**
     * Sends a LOAD request for the saved playlist file to the playlist manager service; the
     * outcome arrives as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR in PlaylistManagerReceiver.
     * Callers pass 86400000 ms, which is 24 hours, or 0 when onCreate restores a track-info
     * screen.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.privoto.acc.Audio450421.PlaylistManager.action.LOAD", null, this, Audio450421_PlaylistManager.class);
        intent.putExtra("com.privoto.acc.PlaylistManager.extra.FILENAME", "Audio450421_playlist.json");
        intent.putExtra("com.privoto.acc.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the trackInfo fields for dialog 2. Station info that is non-null and not the very
     * StationInfo.empty() object adds its title and five status lines; otherwise the station text
     * is empty. Artist, album and year are always emptied, so onPrepareDialog hides those
     * sections.
     */
    private void fillTrackInfo(AudioItem audioitem, StationInfo stationinfo)
    {
        String s;
        if(stationinfo != null && stationinfo != StationInfo.empty())
        {
            String separator = System.getProperty("line.separator");
            // Example: item title "Song" with station title "Radio" gives "Song", two line
            // separators, then "Radio"; an empty station title leaves just "Song".
            trackInfoTitle = stationinfo.getTitle().length() > 0 ? audioitem.title + separator + separator + stationinfo.getTitle() : audioitem.title;
            s = new StringBuilder()
                    .append(getString(stationinfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(stationinfo.listeners), Integer.valueOf(stationinfo.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(stationinfo.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(stationinfo.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(stationinfo.bitrate)))
                    .toString();
        } else
        {
            trackInfoTitle = audioitem.title;
            s = "";
        }
        trackInfoShoutcast = s;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioitem.description;
    }

    /**
     * Ends a fetch and shows its result. The task and item are cleared at once so a later cancel
     * of dialog 3 finds nothing to cancel; the dialog work is posted to uiHandler so it runs on
     * the main thread whichever thread calls this.
     */
    void showTrackInfo(final AudioItem audioitem, final StationInfo stationinfo)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        if(uiHandler != null)
        {
            uiHandler.post(new Runnable() {

                @Override
                public final void run()
                {
                    // The fields are filled before showDialog(2) because showing the dialog
                    // triggers onPrepareDialog, which copies them into the views; the progress
                    // dialog is removed first so it does not stay open under the result.
                    removeDialog(3);
                    fillTrackInfo(audioitem, stationinfo);
                    // A fresh result always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    mayHaveStatusPage(audioitem.url);
                }
            });
        }
    }

    /**
     * The fetch is over: the progress dialog's cancel listener finds no task, and the item is no
     * longer saved as "GettingTrackInfo". The trackInfo strings are left alone.
     */
    void resetTrackInfo()
    {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * Info dialog 2 opens scrolled to the top. lastBadStatusPageUrl is left alone.
     */
    void scrollTrackInfoToTop()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Nothing to do: the caller has already removed progress dialog 3, the only loading indicator.
     */
    void hideTrackInfoLoading()
    {
    }

    /**
     * Colours the shuffle indicator: SEQUENTIAL sets the shuffle drawable in inactiveColor,
     * SHUFFLE keeps the current drawable in activeColor, and any other mode falls back to the
     * inactive look.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shufflemode)
    {
        ImageButton imagebutton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(imagebutton != null)
        {
            int color;
            switch(shufflemode)
            {
            case SEQUENTIAL:
                imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;

            case SHUFFLE:
                color = activeColor;
                break;

            default:
                imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imagebutton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            imagebutton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's, then redraws the
     * icon, stores the mode name under "PLAYLIST_MODE" and toasts the message if one is given.
     * Switching to SHUFFLE reshuffles the activity playlist; the service playlist is shuffled too
     * only when it is not isSameContent with the activity's, or when the activity has none.
     */
    private void setShuffleMode(Playlist.ShuffleMode shufflemode, String message)
    {
        if(playlist != null)
        {
            playlist.shuffleMode = shufflemode;
            if(shufflemode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist;
        if(audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if(servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shufflemode;
            if(shufflemode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.isSameContent(playlist) : true))
                servicePlaylist.shuffle();
        }
        updateShuffleIcon(shufflemode);
        SharedPreferences sharedpreferences = getAudioPreferences();
        if(sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putString("PLAYLIST_MODE", shufflemode.name());
                // commit saves before returning, so the stored mode is in place for the next
                // getPlaylistMode call.
                editor.commit();
            }
        }
        if(message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Draws the repeat indicator: OFF shows the plain repeat drawable in inactiveColor, ONE_TRACK
     * the repeat-one drawable in activeColor, ALL_TRACKS the plain drawable ending in activeColor,
     * and any other mode the inactive look.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatmode)
    {
        ImageView imageview = (ImageView)findViewById(R.id.indicator_repeat);
        if(imageview != null)
        {
            int color;
            switch(repeatmode)
            {
            case OFF:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;

            case ONE_TRACK:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;

            case ALL_TRACKS:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageview.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = activeColor;
                break;

            default:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageview.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            imageview.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service and to the activity playlist, redraws the indicator and
     * stores the mode name under "REPEAT_MODE", where getRepeatMode reads it back first. The toast
     * is skipped for a null or empty message, which is what the options menu passes.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatmode, String message)
    {
        if(audioService != null)
            audioService.setRepeatMode(repeatmode);
        if(playlist != null)
            playlist.repeatMode = repeatmode;
        updateRepeatIcon(repeatmode);
        SharedPreferences sharedpreferences = getAudioPreferences();
        if(sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", repeatmode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * The same click listener is set on both buttons, so it must tell them apart by the button
     * constant; dismissing with back or an outside touch goes to the cancel listener instead.
     */
    private void showPermissionDialog(String s, DialogInterface.OnClickListener onclicklistener, DialogInterface.OnCancelListener oncancellistener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, onclicklistener).setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener).create().show();
    }

    /**
     * The pause button is shown, and play hidden, only when playing is true and the service holds
     * this activity's playlist; otherwise play shows. GONE (8) lets the two buttons share one
     * slot. Both views are looked up once and cached.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = playing && isPlaylistPlaying();
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
        {
            if(showPause)
                playButton.setVisibility(8);
            else
                playButton.setVisibility(0);
        }
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
        {
            if(showPause)
            {
                pauseButton.setVisibility(0);
                return;
            }
            pauseButton.setVisibility(8);
        }
    }

    private static boolean shouldRefreshControls()
    {
        return true;
    }

    /**
     * True only when the cache service is bound, the path is non-empty and a file exists at the
     * path the service resolves for it; CacheUpdateTask calls it from its worker thread.
     */
    private boolean cachedFileExists(String path)
    {
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getPath(path)).exists();
    }

    /**
     * True for any URL other than the one stored in lastBadStatusPageUrl, and false for null.
     */
    private boolean mayHaveStatusPage(String url)
    {
        return url != null && !url.equals(lastBadStatusPageUrl);
    }

    /**
     * Delegates to TimeFormatter; progressUpdater, the seek listener and the position broadcast
     * use it for the current time text.
     */
    private static String formatTime(int time)
    {
        return TimeFormatter.format(time);
    }

    /**
     * Asks the user, through showPermissionDialog, to allow writing system settings. OK opens the
     * system screen for this package with request code 50, and onActivityResult resumes with the
     * stored code and track; cancel or dismissal clears them.
     */
    private void requestWriteSettingsAndSet(int requestCode, int trackIndex)
    {
        permissionRequestCode = requestCode;
        permissionRequestTrack = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialoginterface, int which)
            {
                switch(which)
                {
                case -2:
                    permissionRequestCode = -1;
                    permissionRequestTrack = -1;
                    return;

                case -1:
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.privoto.acc"));
                    startActivityForResult(intent, 50);
                    return;

                default:
                    permissionRequestCode = -1;
                    permissionRequestTrack = -1;
                    return;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialoginterface)
            {
                permissionRequestCode = -1;
                permissionRequestTrack = -1;
            }
        });
    }

    /**
     * Hands a newly loaded playlist to the service. When the service's playlist does not match the
     * activity's current one but is the same playlist as the new one, the current track is carried
     * over: the service playlist's index if it still points at the playing item, otherwise the
     * position of the playing item, or of its URL, in the new list. The service's player state is
     * copied onto the new playlist whenever the service has a playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if(audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null)
            {
                Playlist.sync();
                if(!servicePlaylist.matches((Object)playlist))
                {
                    // A service holding some other playlist keeps it; the new playlist is then not
                    // given to the service at all.
                    if(!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: index 2 of the service playlist no longer holds the playing item,
                    // which sits at index 5 of the new list, so indexOf gives 5 and the new
                    // playlist's current index becomes 5. The current index is only set when
                    // isValidIndex accepts the result.
                    if(index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if(current != null)
                        {
                            index = newPlaylist.indexOf(current);
                            if(index == -1)
                                index = newPlaylist.indexOf(current.url);
                        } else
                        {
                            index = -1;
                        }
                    }
                    if(newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // startTrackIndex is reset to 0 every time this activity hands the service a playlist. The
            // same pair of assignments follows every setPlaylist call in this class.
            audioService.setPlaylist(newPlaylist);
            audioService.startTrackIndex = 0;
        }
    }

    /**
     * Ignores null or empty text. The shared toast is created on first use with empty text and its
     * text replaced on every call.
     */
    private void showToast(String s)
    {
        if(s != null && s.length() > 0)
        {
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null)
            {
                toast.setText(s);
                toast.show();
            }
        }
    }

    private static boolean shouldTrackProgress()
    {
        return false;
    }

    /**
     * Picks the control colours and paints every player view. -1 means derive activeColor from the
     * toolbar theme, keeping the previous activeColor when no toolbar theme resolves; any other
     * value is used as is. inactiveColor, used by the shuffle and repeat indicators, is
     * activeColor passed through ThemeUtils.adjustColor when a toolbar theme exists, else equal to
     * it.
     */
    private void applyColorTheme(int color)
    {
        if(color == -1)
        {
            int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if(theme != 0)
            {
                color = ThemeUtils.getToolbarColor(ThemeUtils.getThemedContext(this, theme));
                activeColor = color;
            }
        } else
        {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0)
            inactiveColor = ThemeUtils.adjustColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        ImageView imageview = (ImageView)findViewById(R.id.play);
        if(imageview != null)
            imageview.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView imageview1 = (ImageView)findViewById(R.id.pause);
        if(imageview1 != null)
            imageview1.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView textview = (TextView)findViewById(R.id.track_title);
        if(textview != null)
            textview.setTextColor(activeColor);
        TextView textview1 = (TextView)findViewById(R.id.time_current);
        if(textview1 != null)
            textview1.setTextColor(activeColor);
        ImageView imageview2 = (ImageView)findViewById(R.id.prev);
        if(imageview2 != null)
            imageview2.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView imageview3 = (ImageView)findViewById(R.id.next);
        if(imageview3 != null)
            imageview3.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView imageview4 = (ImageView)findViewById(R.id.indicator_shuffle);
        if(imageview4 != null)
            imageview4.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView imageview5 = (ImageView)findViewById(R.id.indicator_repeat);
        if(imageview5 != null)
            imageview5.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        TextView textview2 = (TextView)findViewById(R.id.time_total);
        if(textview2 != null)
            textview2.setTextColor(activeColor);
    }

    /**
     * Starts SetRingtoneService for one playlist item after checks in this order: external storage
     * mounted, a playlist present, a valid index, an item that is not a live stream, and for type
     * 1 a phone radio. Each failure shows a long toast (duration 1) and starts nothing. The
     * service receives the item, the playlist folder and the sound type.
     */
    private void setAsSoundType(int trackIndex, int type)
    {
        if("mounted".equals(Environment.getExternalStorageState()))
        {
            if(playlist != null)
            {
                AudioItem audioitem;
                if(playlist.isValidIndex(trackIndex))
                    audioitem = playlist.getItem(trackIndex);
                else
                    audioitem = null;
                if(audioitem != null)
                {
                    if(audioitem.mediaType.isLive())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), 1).show();
                        return;
                    }
                    // Only type 1, the ringtone, needs a phone radio; notification and alarm
                    // sounds are allowed on devices without telephony.
                    if(!hasPhoneRadio() && type == 1)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.privoto.acc.SetRingtoneService.AUDIO_ITEM", audioitem);
                    intent.putExtra("com.privoto.acc.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.privoto.acc.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), 1).show();
    }

    /**
     * Looks the view up once and caches it; onStop does not clear this one.
     */
    private void setTotalTimeText(String s)
    {
        if(totalTimeText == null)
            totalTimeText = (TextView)findViewById(R.id.time_total);
        if(totalTimeText != null)
            totalTimeText.setText(s);
    }

    private static boolean shouldUpdateNowPlaying()
    {
        return true;
    }

    /**
     * Makes index current and, when the adapter has an item there and the service is attached,
     * gives the service this playlist and sends a play intent for that index. The intent goes
     * through startService so the service can outlive the binding; when not yet bound, the same
     * intent is used to bind, and the controls are then redrawn from onServiceConnected rather
     * than here.
     */
    private void playTrack(int index)
    {
        if(playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        if((adapter != null ? (AudioItem)adapter.getItem(index) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startTrackIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.privoto.acc.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes updatePlayerControls treat the title as unset
            // and take it from the service.
            titleText = null;
            if(!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, playerConnection, 1);
                return;
            }
            updatePlayerControls();
        }
    }

    private void setCurrentTimeText(String s)
    {
        if(currentTimeText == null)
            currentTimeText = (TextView)findViewById(R.id.time_current);
        if(currentTimeText != null)
            currentTimeText.setText(s);
    }

    private static boolean shouldAutoStart()
    {
        return false;
    }

    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a sound type to its display name: 1 ringtone, 2 notification sound, 4 alarm sound. Any
     * other value throws IllegalArgumentException, so request code 3 must be turned into type 4
     * before it arrives here, as requestSoundPermissionAndSet and onRequestPermissionsResult do.
     */
    private String getSoundTypeName(int type)
    {
        int resId;
        if(type != 4)
        {
            switch(type)
            {
            case 1:
                resId = R.string.ringtone;
                break;

            case 2:
                resId = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else
        {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Records the text before touching the view, so statusText is kept even when the title view
     * cannot be found.
     */
    private void setTrackTitle(String s)
    {
        statusText = s;
        if(titleText == null)
            titleText = (TextView)findViewById(R.id.track_title);
        if(titleText != null)
            titleText.setText(s);
    }

    /**
     * Asks the playlist manager to expand the playlist from the four track arrays and save it
     * afterwards. The unexpanded playlist is built first and stored as the manager's current
     * playlist, so a PLAYLIST_EXPANDED handled after an expansion error still finds one. The
     * refresh spinner starts here, and PlaylistManagerReceiver stops it on EXPANDED or
     * ERROR_EXPANDING.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.privoto.acc.Audio450421.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio450421_PlaylistManager.class);
        Playlist.Expander expander = new Playlist.Expander(this);
        expander.key = "Audio450421/playlist_876839_686881_450421";
        expander.playlistType = Playlist.PlaylistType.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        // The owner name is this class's name, as in onCreate's direct build.
        expander.ownerName = getClass().getName();
        expander.withResources(this, R.array.Audio450421_track_files, R.array.Audio450421_track_titles, R.array.Audio450421_track_descriptions, R.array.Audio450421_track_types);
        Audio450421_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.privoto.acc.PlaylistManager.extra.FILES_RES_ID", R.array.Audio450421_track_files);
        intent.putExtra("com.privoto.acc.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio450421_track_titles);
        intent.putExtra("com.privoto.acc.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio450421_track_descriptions);
        intent.putExtra("com.privoto.acc.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio450421_track_types);
        intent.putExtra("com.privoto.acc.PlaylistManager.extra.FILENAME", "Audio450421_playlist.json");
        intent.putExtra("com.privoto.acc.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Shows the current playlist: creates the adapter the first time and otherwise gives it the
     * new playlist, then scrolls to the row stored as "listIndex". With both a playlist and a
     * service, a pending autoplay runs only when the service is preparing, or paused on a
     * different playlist; the request is dropped either way.
     */
    private void refreshAdapter()
    {
        if(playlistView == null)
            return;
        if(playlistView.getAdapter() == null)
        {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio450421));
        } else
        {
            PlaylistAdapter playlistadapter = (PlaylistAdapter)playlistView.getAdapter();
            if(playlistadapter != null)
                playlistadapter.setPlaylist(playlist);
        }
        SharedPreferences sharedpreferences = getPreferences(0);
        if(sharedpreferences != null)
        {
            int i = sharedpreferences.getInt("listIndex", 0);
            if(layoutManager != null)
                layoutManager.scrollToPosition(i);
        }
        if(playlist != null && audioService != null)
        {
            if(autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads: preparing, or paused with a different
                // playlist.
                if(audioService.isPreparing() || audioService.isPaused() && !samePlaylist)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else
            {
                // With no autoplay request there is nothing more to do, and autoPlayPending is
                // left as it is.
                if(!autoPlayPending)
                    return;
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isPreparing() || audioService.isPaused() && !samePlaylist)
                    playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * Preferences file under a fixed name that holds the shuffle and repeat modes; the
     * per-activity getPreferences(0) file holds the list position and player state instead.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.privoto.acc.AudioActivity", 0);
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF when none is stored. The playlist and
     * service fallbacks only run when the preferences object is null. A stored name that is not a
     * RepeatMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences sharedpreferences = getAudioPreferences();
        Playlist.RepeatMode repeatmode;
        if(sharedpreferences != null)
            repeatmode = Playlist.RepeatMode.valueOf(sharedpreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        else
            repeatmode = null;
        if(repeatmode == null)
        {
            if(playlist != null)
                return playlist.repeatMode;
            if(audioService != null)
                return audioService.getRepeatMode();
            repeatmode = Playlist.RepeatMode.OFF;
        }
        return repeatmode;
    }

    /**
     * Works like getRepeatMode for the shuffle mode stored under "PLAYLIST_MODE", defaulting to
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        SharedPreferences sharedpreferences = getAudioPreferences();
        Playlist.ShuffleMode shufflemode;
        if(sharedpreferences != null)
            shufflemode = Playlist.ShuffleMode.valueOf(sharedpreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        else
            shufflemode = null;
        if(shufflemode == null)
        {
            if(playlist != null)
                return playlist.shuffleMode;
            if(audioService != null)
                return audioService.getShuffleMode();
            shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shufflemode;
    }

    /**
     * Stores the first fully visible row as "listIndex", using 0 when none is fully visible (-1),
     * plus the player state and current index when there is a playlist. Nothing is stored while
     * layoutManager is null.
     */
    private void savePlaybackState()
    {
        if(layoutManager != null)
        {
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(i == -1)
                i = 0;
            SharedPreferences sharedpreferences = getPreferences(0);
            if(sharedpreferences != null)
            {
                SharedPreferences.Editor editor = sharedpreferences.edit();
                if(editor != null)
                {
                    editor.putInt("listIndex", i);
                    if(playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds the same playlist as this activity, whether it is playing,
     * paused or stopped; most control updates are gated on it.
     */
    private boolean isPlaylistPlaying()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 the permission is granted at install, so only newer systems need the settings
     * screen.
     */
    private boolean canWriteSettings()
    {
        if(Build.VERSION.SDK_INT >= 23)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * Phone type 0 is TelephonyManager.PHONE_TYPE_NONE, so devices without telephony cannot take a
     * ringtone; an absent TelephonyManager is treated as having a radio.
     */
    private boolean hasPhoneRadio()
    {
        TelephonyManager telephonymanager = (TelephonyManager)getSystemService("phone");
        return telephonymanager == null || telephonymanager.getPhoneType() != 0;
    }

    /**
     * Puts the indeterminate spinner on the refresh item. When the item does not exist yet,
     * progressAnimating is set so onCreateOptionsMenu calls this again once it does; once the
     * spinner is shown, the flag is cleared.
     */
    private void showRefreshProgress()
    {
        boolean pending;
        if(refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            pending = false;
        } else
        {
            pending = true;
        }
        progressAnimating = pending;
    }

    /**
     * Resets the seek bar and time text to the start, looking the seek bar up if needed; used when
     * the service reports Stopped.
     */
    private void resetProgress()
    {
        if(seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Removes the spinner from the refresh item if there is one and drops any owed spinner.
     */
    private void hideRefreshProgress()
    {
        if(refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        progressAnimating = false;
    }

    /**
     * Redraws the player from the service. With the service holding this playlist, the seek bar
     * gets the duration as its max and the current position, the texts and title are filled, the
     * ticker is posted while playing, and a seek listener is installed. Otherwise everything is
     * reset to a disabled "no track" state, the blink stops and the list is redrawn.
     */
    private void updatePlayerControls()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null)
        {
            if(audioService != null && isPlaylistPlaying())
            {
                seekBar.setEnabled(true);
                if(audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when it is unknown or still the
                    // no_track placeholder, so a now-playing text set by a broadcast is not
                    // overwritten.
                    if(titleText == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getCurrentTitle());
                    int i = audioService.getPosition();
                    String s;
                    // -1 from getPosition or getDuration means unknown and is shown as "0:00".
                    if(i != -1)
                    {
                        seekBar.setProgress(i);
                        s = TimeFormatter.format(i);
                    } else
                    {
                        seekBar.setProgress(0);
                        s = "0:00";
                    }
                    setCurrentTimeText(s);
                    int j = audioService.getDuration();
                    setTotalTimeText(j != -1 ? TimeFormatter.format(j) : "0:00");
                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                } else
                {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser)
                    {
                        // Only user drags act; the seek goes to the service only if it still holds
                        // this playlist, while the time text follows the thumb in either case.
                        if(fromUser && audioService != null)
                        {
                            if(isPlaylistPlaying())
                                audioService.seekTo(progress);
                            setCurrentTimeText(formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekbar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekbar)
                    {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if(adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * The SAVE intent carries only the file name, so the playlist itself is handed over through
     * the manager's static current playlist just before the request.
     */
    private void savePlaylistToFile()
    {
        Intent intent = new Intent("com.privoto.acc.Audio450421.PlaylistManager.action.SAVE", null, this, Audio450421_PlaylistManager.class);
        intent.putExtra("com.privoto.acc.PlaylistManager.extra.FILENAME", "Audio450421_playlist.json");
        Audio450421_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startTimeBlink()
    {
        if(timeBlinker != null)
            timeBlinker.start();
    }

    /**
     * Besides stopping the blinker, the time text is made visible again (0), since a tick may have
     * left it invisible.
     */
    private void stopTimeBlink()
    {
        if(timeBlinker != null && currentTimeText != null)
        {
            timeBlinker.stop();
            currentTimeText.setVisibility(0);
        }
    }

    private void updateModeIcons()
    {
        updateShuffleIcon(getPlaylistMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(int i)
    {
        if(i < 0)
            return;
        playTrack(i);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Fills the context menu for a row. Each entry uses the action as group id and the track index
     * as item id, which is how onContextItemSelected reads them back. The info entry needs an item
     * at that index, and the ringtone entry also needs a phone radio.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu contextmenu, int i)
    {
        if(playlist != null && playlist.isValidIndex(i))
        {
            AudioItem audioitem = playlist.getItem(i);
            if(audioitem != null)
            {
                contextmenu.setHeaderTitle(audioitem.title);
                contextmenu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else
            {
                contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if(ringtoneAllowed && hasPhoneRadio())
                contextmenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            if(notificationAllowed)
                contextmenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            if(alarmAllowed)
                contextmenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            if(shareAllowed)
                contextmenu.add(4, i, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio450421_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Parent class names come from the activity_000_classes array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 is the return from the write-settings screen. If settings may now be written
     * and a request is pending, the chain continues with the storage-permission step; otherwise
     * the pending request is dropped. Every result is still passed to the superclass.
     */
    @Override
    protected void onActivityResult(int i, int j, Intent intent)
    {
        if(i == 50)
        {
            if(canWriteSettings())
            {
                if(permissionRequestCode != -1 && permissionRequestTrack != -1)
                    requestSoundPermissionAndSet(permissionRequestCode, permissionRequestTrack);
            } else
            {
                permissionRequestCode = -1;
                permissionRequestTrack = -1;
            }
        }
        super.onActivityResult(i, j, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons. Play gives the service this playlist and plays its current
     * index, or 0 without a playlist. Prev and next move the service when it holds this playlist;
     * otherwise they only move the activity playlist's current index and redraw the list. Shuffle
     * toggles SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to
     * OFF, each with a toast.
     */
    @Override
    public void onClick(View view)
    {
        if(view == null)
            return;
        int id = view.getId();
        if(id == R.id.play)
        {
            if(audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startTrackIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // PLAYER_TYPE 0 is the same value onStart puts in its bind intent.
                intent.putExtra("com.privoto.acc.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.privoto.acc.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else
        if(id == R.id.pause)
        {
            if(audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } else
        if(id == R.id.stop)
        {
            if(audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        } else
        if(id == R.id.prev)
        {
            // isPlaylistPlaying is only true with a non-null audioService, which is read right
            // below.
            if(isPlaylistPlaying())
            {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                return;
            }
            if(playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
        } else
        if(id == R.id.next)
        {
            if(isPlaylistPlaying())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if(playlist != null)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
        } else
        if(id == R.id.indicator_shuffle)
        {
            if(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else
        if(id == R.id.indicator_repeat)
        {
            Playlist.RepeatMode repeatmode = getRepeatMode();
            switch(repeatmode)
            {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;

            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                return;

            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                return;

            default:
                return;
            }
        }
    }

    /**
     * Context menu dispatch. The item id is the track index set by onCreateContextMenu, and the
     * group id picks the action: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share, 11 download
     * then play, 12 download, 13 cancel download, 14 and 15 play, 16 pause, 17 stop, 18 rewind to
     * start, 19 delete cached file. An item id of -1 carries no track and goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuitem)
    {
        int itemId = menuitem.getItemId();
        if(itemId == -1)
            return super.onContextItemSelected(menuitem);
        int groupId = menuitem.getGroupId();
        if(groupId == 6)
        {
            if(playlist != null)
            {
                AudioItem infoItem = playlist.getItem(itemId);
                if(infoItem != null)
                {
                    infoItem.mediaType.isLive();
                    trackInfoItem = infoItem;
                    // trackInfoItem must be set before showDialog(3), because onPrepareDialog
                    // reads it to choose and start the fetch.
                    showDialog(3);
                }
            }
            return true;
        }
        switch(groupId)
        {
        case 1:
            // Settings write access is checked first; without it the user goes through the
            // settings screen and onActivityResult then asks for storage access, so both grants
            // are in place before setAsSoundType runs. Cases 2 and 3 follow the same chain.
            if(ringtoneAllowed)
            {
                if(canWriteSettings())
                {
                    requestSoundPermissionAndSet(1, itemId);
                    return true;
                }
                requestWriteSettingsAndSet(1, itemId);
                return true;
            }
            break;

        case 2:
            if(notificationAllowed)
            {
                if(canWriteSettings())
                {
                    requestSoundPermissionAndSet(2, itemId);
                    return true;
                }
                requestWriteSettingsAndSet(2, itemId);
                return true;
            }
            break;

        case 3:
            if(alarmAllowed)
            {
                if(canWriteSettings())
                {
                    requestSoundPermissionAndSet(3, itemId);
                    return true;
                }
                requestWriteSettingsAndSet(3, itemId);
                return true;
            }
            break;

        case 4:
            if(shareAllowed)
            {
                Intent shareIntent = null;
                if(playlist != null)
                {
                    AudioItem sharedItem = playlist.getItem(itemId);
                    if(sharedItem != null)
                    {
                        String description = describeTrack(sharedItem);
                        // An item with neither title nor URL falls back to the listening_to text
                        // with the application's name.
                        String shareText = description.length() == 0 ? getString(R.string.listening_to, AppNameResolver.resolve(this, appNameResId)) : description;
                        shareIntent = new Intent("android.intent.action.SEND");
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                    } else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
                if(shareIntent != null)
                {
                    startActivity(shareIntent);
                    return true;
                }
            }
            break;

        case 11:
            if(playlist != null)
            {
                AudioItem autoplayItem = playlist.getItem(itemId);
                if(autoplayItem != null && autoplayItem.isDownloadable() && !autoplayItem.mediaType.isLive())
                {
                    // Builds a play intent for the track and wraps it in a PendingIntent handed to
                    // the cache service with the download. It carries the playlist id, the
                    // manager's action prefix, the title and a second PendingIntent that reloads
                    // the saved playlist file. Each PendingIntent gets its own IdGenerator code so
                    // the system does not match it to an earlier one with an equal intent.
                    int requestCode = IdGenerator.next();
                    Playlist currentPlaylist = playlist;
                    String title = autoplayItem.title;
                    Intent playIntent = new Intent("com.privoto.acc.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.privoto.acc.extra.TRACK_INDEX", itemId);
                    playIntent.putExtra("com.privoto.acc.extra.PLAYER_TYPE", 0);
                    if(currentPlaylist != null)
                        playIntent.putExtra("com.privoto.acc.extra.PLAYLIST_ID", currentPlaylist.id);
                    playIntent.putExtra("com.privoto.acc.extra.PLAYLIST_MANAGER_PREFIX", Audio450421_PlaylistManager.getActionPrefix());
                    if(title != null && !title.isEmpty())
                        playIntent.putExtra("com.privoto.acc.extra.TITLE", title);
                    Intent loadIntent = Audio450421_PlaylistManager.createLoadIntent(this, "Audio450421_playlist.json");
                    playIntent.putExtra("com.privoto.acc.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    PendingIntent pendingintent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if(pendingintent != null)
                    {
                        // A bound cache service is called directly; otherwise the same request is
                        // sent as a DOWNLOAD intent, which starts the service.
                        if(audioCacheService != null)
                        {
                            audioCacheService.startDownload(autoplayItem.url, false, true, pendingintent);
                        } else
                        {
                            Intent downloadIntent = new Intent("com.privoto.acc.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.privoto.acc.extra.FROM_URI", autoplayItem.url);
                            downloadIntent.putExtra("com.privoto.acc.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.privoto.acc.extra.AUTOPLAY_INTENT", pendingintent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                    // Reached when PendingIntent.getService returns null.
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                    return true;
                }
            }
            break;

        case 12:
            if(playlist != null)
            {
                AudioItem downloadItem = playlist.getItem(itemId);
                if(downloadItem != null && downloadItem.isDownloadable() && !downloadItem.mediaType.isLive())
                {
                    if(audioCacheService != null)
                    {
                        audioCacheService.download(downloadItem.url);
                        return true;
                    }
                    Intent downloadIntent = new Intent("com.privoto.acc.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.privoto.acc.extra.FROM_URI", downloadItem.url);
                    downloadIntent.putExtra("com.privoto.acc.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                    return true;
                }
            }
            break;

        case 13:
            if(playlist != null && audioCacheService != null)
            {
                AudioItem cancelItem = playlist.getItem(itemId);
                if(cancelItem != null)
                {
                    audioCacheService.cancelDownload(cancelItem.url);
                    return true;
                }
            }
            break;

        case 14:
        case 15:
            playTrack(itemId);
            getEventName();
            getActivityTitleForAnalytics();
            return true;

        case 16:
            // Pause and stop are sent only while the service holds this playlist and the chosen
            // item is available, so a service holding another playlist is not touched.
            if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isAvailable(itemId))
            {
                audioService.startTrackIndex = 0;
                audioService.setAutoStart(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                return true;
            }
            break;

        case 17:
            if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isAvailable(itemId))
            {
                audioService.startTrackIndex = 0;
                audioService.setAutoStart(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                return true;
            }
            break;

        case 18:
            // Rewinds a track: on the playlist the service holds, the service seeks to 0 and the
            // cache's stored progress for the URL is zeroed; otherwise only the stored progress is
            // zeroed, which needs the cache service. The list is redrawn when anything changed.
            if(audioService != null && playlist != null)
            {
                boolean changed = false;
                if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isAvailable(itemId))
                {
                    audioService.startTrackIndex = 0;
                    audioService.setAutoStart(false);
                    audioService.seekTo(0);
                    if(audioCacheService != null)
                        audioCacheService.setProgress(playlist.getUrl(itemId), 0);
                    changed = true;
                } else
                if(audioCacheService != null)
                {
                    audioCacheService.setProgress(playlist.getUrl(itemId), 0);
                    changed = true;
                }
                if(changed)
                {
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
            }
            break;

        case 19:
            if(playlist != null)
            {
                AudioItem cachedItem = playlist.getItem(itemId);
                if(cachedItem != null)
                {
                    if(audioCacheService != null)
                    {
                        audioCacheService.deleteCached(cachedItem.url);
                        return true;
                    }
                    Intent deleteIntent = new Intent("com.privoto.acc.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.privoto.acc.extra.FROM_URI", cachedItem.url);
                    startService(deleteIntent);
                    return true;
                }
            }
            break;

        default:
            return super.onContextItemSelected(menuitem);
        }
        // Cases that break out of the switch, even with their conditions unmet, still report the
        // item as handled.
        return true;
    }

    /**
     * Builds the screen: inflates the player controls, wires the buttons, sets up the list,
     * restores saved state, reads the autoplay extra and then gets a playlist. If the manager is
     * not already loading, an expandable playlist is requested through loadPlaylist and a plain
     * one is built from resources at once; if it is loading, the result will arrive as a
     * broadcast.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkPolicy.init(this);
        setToolbarTitle(R.string.Audio450421_activity_title);
        ViewStub viewstub = (ViewStub)findViewById(R.id.music_controls);
        if(viewstub != null)
        {
            viewstub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout, which
            // onToolbarSwatchReady later looks up.
            viewstub.setInflatedId(-1);
            if(viewstub.inflate() == null)
                viewstub.setVisibility(8);
        }
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton imagebutton = (ImageButton)findViewById(R.id.prev);
        if(imagebutton != null)
            imagebutton.setOnClickListener(this);
        ImageButton imagebutton1 = (ImageButton)findViewById(R.id.next);
        if(imagebutton1 != null)
            imagebutton1.setOnClickListener(this);
        ImageButton imagebutton2 = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(imagebutton2 != null)
            imagebutton2.setOnClickListener(this);
        ImageButton imagebutton3 = (ImageButton)findViewById(R.id.indicator_repeat);
        if(imagebutton3 != null)
            imagebutton3.setOnClickListener(this);
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        // The list's size does not depend on its content, which lets RecyclerView skip a full
        // relayout on adapter changes.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        if(appNameResId == -1)
            appNameResId = AppNameResolver.resolveId(this);
        boolean flag;
        if(bundle != null)
        {
            // flag ends up true when the info dialog was showing or an info fetch was in progress;
            // it selects a max age of 0 for the playlist load below.
            flag = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = flag;
            lastBadStatusPageUrl = bundle.getString("LastBad7Html");
            trackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if(trackInfoItem != null)
                flag = true;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if(statusText != null)
                setTrackTitle(statusText);
            progressAnimating = bundle.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else
        {
            flag = false;
        }
        Intent intent = getIntent();
        if(intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // While the manager is busy loading, no second request is sent. On a fresh start the
        // expandable flags are recomputed; after recreation the saved ones are kept, and the
        // spinner is restored if an expansion is running.
        if(!Audio450421_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.requiresExpansion(this, R.array.Audio450421_track_types, R.array.Audio450421_track_files);
            if(playlistExpandable)
            {
                refreshNeeded = true;
                // Example: a first launch loads with a max age of 86400000 ms (24 hours); coming
                // back to an open info dialog passes 0.
                loadPlaylist(!showingTrackInfo && !flag ? 86400000L : 0L);
            } else
            {
                // Without expansion the playlist comes straight from the four arrays with the
                // stored modes, and refreshAdapter shows it at once.
                Playlist.Expander expander = new Playlist.Expander(this);
                expander.key = "Audio450421/playlist_876839_686881_450421";
                Playlist.Expander loadedExpander = expander.withResources(this, R.array.Audio450421_track_files, R.array.Audio450421_track_titles, R.array.Audio450421_track_descriptions, R.array.Audio450421_track_types);
                loadedExpander.playlistType = Playlist.PlaylistType.AUTOMATIC;
                loadedExpander.shuffleMode = getPlaylistMode();
                loadedExpander.repeatMode = getRepeatMode();
                loadedExpander.ownerName = getClass().getName();
                playlist = loadedExpander.build();
                refreshAdapter();
            }
        } else
        {
            // refreshNeeded and playlistExpandable get the same freshly computed value.
            if(bundle == null)
                refreshNeeded = playlistExpandable = Playlist.requiresExpansion(this, R.array.Audio450421_track_types, R.array.Audio450421_track_files);
            if(Audio450421_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
        setVolumeControlStream(3);
        AdManager.attachBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
        if(display != null)
            displayRotation = display.getRotation();
        // -1 takes the colours from the toolbar theme; onToolbarSwatchReady may repaint them with
        // a swatch colour later.
        applyColorTheme(-1);
    }

    /**
     * Creates the two managed dialogs: 2 is the track-info view with an OK button, 3 an
     * indeterminate progress dialog for the fetch. Each is created once per id until removeDialog,
     * and onPrepareDialog runs before every show.
     */
    @Override
    protected Dialog onCreateDialog(int i)
    {
        switch(i)
        {
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public final void onClick(DialogInterface dialoginterface, int which)
                {
                    // Clearing the flag on OK or cancel keeps onSaveInstanceState from capturing
                    // the scroll of a closed dialog and onCreate from treating the screen as
                    // showing info.
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialoginterface)
                {
                    showingTrackInfo = false;
                }
            }).create();

        case 3:
            ProgressDialog progressdialog = new ProgressDialog(this);
            progressdialog.setMessage(getString(R.string.getting_track_info));
            progressdialog.setIndeterminate(true);
            progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialoginterface)
                {
                    // Only a running fetch is cancelled; the dialog is then removed so the next
                    // showDialog(3) creates it anew.
                    if(trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(3);
                    }
                }
            });
            return progressdialog;

        default:
            return super.onCreateDialog(i);
        }
    }

    /**
     * Inflates the options menu. The share item is pinned to the action bar (2 is
     * SHOW_AS_ACTION_ALWAYS), or removed when sharing is off. The refresh item is kept only when
     * refreshNeeded, and a spinner owed from before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.audio_list_options_menu, menu);
        if(shareMenuEnabled)
        {
            MenuItem menuitem = menu.findItem(R.id.share);
            if(menuitem != null)
            {
                menuitem.setShowAsAction(2);
                if(menuitem != null)
                {
                    menuitem.setShowAsAction(2);
                    menuitem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }
        if(refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(progressAnimating)
                showRefreshProgress();
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuinflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.attachBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info fetch with interruption and drops the item and the service reference.
     */
    @Override
    protected void onDestroy()
    {
        if(trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Refresh first saves the list position, then re-expands. Share
     * describes the service's current track, its title unless that is the no_track placeholder
     * plus its URL, or else the activity's current item, and falls back to the application name.
     * The shuffle items change the mode but still pass the item on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem)
    {
        boolean handled;
        switch(menuitem.getItemId())
        {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, 1).show();
            handled = true;
            break;

        case R.id.refresh:
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;

        case R.id.repeat_mode_all:
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.repeat_mode_off:
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.repeat_mode_single:
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.share:
            String description = "";
            if(audioService != null && audioService.hasTrack())
            {
                String title = audioService.getCurrentTitle();
                if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    description = getString(R.string.listening_to, title);
                AudioItem currentItem = audioService.getCurrentItem();
                if(currentItem != null && currentItem.hasUrl())
                {
                    if(description.length() > 0)
                        description = description + " ";
                    description = description + currentItem.url;
                }
            } else
            if(playlist != null && playlist.getCurrentIndex() != -1)
            {
                description = describeTrack(playlist.getCurrentItem());
            }
            // Example: service title "Song" and URL u give the listening_to text for "Song"
            // followed by " u"; with no service track and no current index the application name is
            // used.
            String shareText = description.length() == 0 ? getString(R.string.listening_to, AppNameResolver.resolve(this, appNameResId)) : description;
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", shareText);
            startActivity(intent);
            handled = true;
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

        case R.id.stop:
            if(audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            handled = true;
            break;

        default:
            handled = false;
            break;
        }
        if(!handled)
            return super.onOptionsItemSelected(menuitem);
        return true;
    }

    /**
     * Persists the list position and player state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Fills a managed dialog before it shows. For 2, each of the five sections, heading, divider
     * line and text, is shown with the stored text when non-empty and set GONE (8) otherwise. For
     * 3, a fetch is started for trackInfoItem: a live stream's status page, a local asset's
     * metadata or a remote file's metadata, each reporting through a callback built with this
     * activity and the item.
     */
    @Override
    protected void onPrepareDialog(int i, Dialog dialog)
    {
        super.onPrepareDialog(i, dialog);
        if(i == 2)
        {
            if(showingTrackInfo && trackInfoView != null)
            {
                TextView textTitle = (TextView)trackInfoView.findViewById(R.id.title_text);
                // A null or empty title shows the track_has_no_title string instead.
                if(textTitle != null)
                    textTitle.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView textArtist = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if(artistHeading != null)
                        artistHeading.setVisibility(0);
                    if(artistLine != null)
                        artistLine.setVisibility(0);
                    if(textArtist != null)
                    {
                        textArtist.setText(trackInfoArtist);
                        textArtist.setVisibility(0);
                    }
                } else
                {
                    if(artistHeading != null)
                        artistHeading.setVisibility(8);
                    if(artistLine != null)
                        artistLine.setVisibility(8);
                    if(textArtist != null)
                        textArtist.setVisibility(8);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView textAlbum = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if(albumHeading != null)
                        albumHeading.setVisibility(0);
                    if(albumLine != null)
                        albumLine.setVisibility(0);
                    if(textAlbum != null)
                    {
                        textAlbum.setText(trackInfoAlbum);
                        textAlbum.setVisibility(0);
                    }
                } else
                {
                    if(albumHeading != null)
                        albumHeading.setVisibility(8);
                    if(albumLine != null)
                        albumLine.setVisibility(8);
                    if(textAlbum != null)
                        textAlbum.setVisibility(8);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView textYear = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if(yearHeading != null)
                        yearHeading.setVisibility(0);
                    if(yearLine != null)
                        yearLine.setVisibility(0);
                    if(textYear != null)
                    {
                        textYear.setText(trackInfoYear);
                        textYear.setVisibility(0);
                    }
                } else
                {
                    if(yearHeading != null)
                        yearHeading.setVisibility(8);
                    if(yearLine != null)
                        yearLine.setVisibility(8);
                    if(textYear != null)
                        textYear.setVisibility(8);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView textShoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if(shoutcastHeading != null)
                        shoutcastHeading.setVisibility(0);
                    if(shoutcastLine != null)
                        shoutcastLine.setVisibility(0);
                    if(textShoutcast != null)
                    {
                        textShoutcast.setText(trackInfoShoutcast);
                        textShoutcast.setVisibility(0);
                    }
                } else
                {
                    if(shoutcastHeading != null)
                        shoutcastHeading.setVisibility(8);
                    if(shoutcastLine != null)
                        shoutcastLine.setVisibility(8);
                    if(textShoutcast != null)
                        textShoutcast.setVisibility(8);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView textDescription = (TextView)trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if(descriptionHeading != null)
                        descriptionHeading.setVisibility(0);
                    if(descriptionLine != null)
                        descriptionLine.setVisibility(0);
                    if(textDescription != null)
                    {
                        textDescription.setText(trackInfoDescription);
                        textDescription.setVisibility(0);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null)
                        {
                            // The scroll is posted so it runs after the ScrollView has laid out
                            // the new text; scrolling at once would have no content height to move
                            // into.
                            scrollView.post(new Runnable() {

                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else
                {
                    if(descriptionHeading != null)
                        descriptionHeading.setVisibility(8);
                    if(descriptionLine != null)
                        descriptionLine.setVisibility(8);
                    if(textDescription != null)
                        textDescription.setVisibility(8);
                }
                return;
            }
        } else
        if(i == 3)
        {
            AudioItem item = trackInfoItem;
            if(item != null)
            {
                if(item.mediaType.isLive())
                {
                    // A stream URL equal to lastBadStatusPageUrl is not fetched again. It goes straight to
                    // the info dialog with empty station info.
                    if(mayHaveStatusPage(item.url))
                    {
                        trackInfoItem = item;
                        DownloadTask.PlaylistListener stationCallback = new Audio450421_AudioPlaylistListener(this, item);
                        HtmlLoadTask htmlTask = new HtmlLoadTask(stationCallback);
                        trackInfoTask = htmlTask;
                        htmlTask.execute(new String[] {
                            item.url
                        });
                        return;
                    }
                    showTrackInfo(item, StationInfo.empty());
                    return;
                }
                trackInfoItem = item;
                TrackCallback metadataCallback = new Audio450421_TrackInfoCallback(this, item);
                if(item.isLocal())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(metadataCallback);
                    trackInfoTask = assetTask;
                    try
                    {
                        String url = item.url;
                        // A dialog restored after a rotation comes before the playlist is
                        // loaded again; the asset is then not found.
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "tracks" with url "a.mp3" opens "tracks/a.mp3"; a null
                        // or empty folder opens "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        // openFd throws IOException when the asset does not exist or is stored
                        // compressed.
                        assetTask.execute(new AssetFileDescriptor[] {
                            getAssets().openFd(path)
                        });
                        return;
                    }
                    catch(IOException ioexception)
                    {
                        // On failure the fetch state is cleared at once and the item is handed to
                        // a runnable posted to the main thread.
                        ioexception.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if(uiHandler != null)
                            uiHandler.post(new Audio450421_TrackReadyRunnable(this, item));
                        return;
                    }
                }
                RemoteInfoTask remoteTask = new RemoteInfoTask(metadataCallback);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[] {
                    item.url
                });
                return;
            }
            // With no item to fetch, an error runnable is posted to the main thread.
            if(uiHandler != null)
                uiHandler.post(new Audio450421_TrackInfoErrorRunnable(this));
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes before the menu
     * opens; ONE_TRACK checks repeat_mode_single, ALL_TRACKS repeat_mode_all, and anything else
     * repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleItem != null)
        {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if(shuffleMenu != null)
            {
                MenuItem currentShuffleItem = shuffleMenu.findItem(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if(currentShuffleItem != null)
                    currentShuffleItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if(repeatItem != null)
        {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if(repeatMenu != null)
            {
                Playlist.RepeatMode repeatmode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch(repeatmode)
                {
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;

                default:
                    break;
                }
                MenuItem currentRepeatItem = repeatMenu.findItem(id);
                if(currentRepeatItem != null)
                    currentRepeatItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Completes a storage-permission request: results[0] of 0 (PERMISSION_GRANTED) applies the
     * sound to the stored track, with request 3 becoming type 4. An empty results array, as after
     * an interrupted request, applies nothing. The pending pair is cleared for every request code,
     * including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int i, String[] permissions, int[] results)
    {
        switch(i)
        {
        case 1:
            if(results.length > 0 && results[0] == 0)
                setAsSoundType(permissionRequestTrack, 1);
            break;

        case 2:
            if(results.length > 0 && results[0] == 0)
                setAsSoundType(permissionRequestTrack, 2);
            break;

        case 3:
            if(results.length > 0 && results[0] == 0)
                setAsSoundType(permissionRequestTrack, 4);
            break;

        default:
            super.onRequestPermissionsResult(i, permissions, results);
            break;
        }
        permissionRequestCode = -1;
        permissionRequestTrack = -1;
    }

    /**
     * Only for an expandable playlist: after a restart the manager's saved status decides whether
     * to re-expand (EXPANDED) or reload the saved file with a 24-hour max age (SAVED); any other
     * status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if(playlistExpandable)
        {
            AdManager.resume();
            PlaylistStatus playliststatus = Audio450421_PlaylistManager.readStatus(this);
            if(playliststatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if(playliststatus == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that the activity is being kept across a configuration change; onPause clears the flag
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info state, the refresh flags and the status text under the keys onCreate
     * reads. The scroll offset is read from the live ScrollView only while the info dialog shows;
     * otherwise no offset is written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        if(trackInfoItem != null)
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        bundle.putString("LastBad7Html", lastBadStatusPageUrl);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if(view != null)
            {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressAnimating);
        bundle.putBoolean("NeedRefreshAction", refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService unless already bound or binding, binds AudioCacheService every time, and
     * registers the three local receivers that are not registered. The controls are drawn at once;
     * bindService connects asynchronously, so they may show the disabled state until
     * onServiceConnected redraws them.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        if(!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.privoto.acc.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.privoto.acc.extra.PLAYER_TYPE", 0);
            // Flag 1 is Context.BIND_AUTO_CREATE, so binding also creates the service when it is
            // not running.
            bindService(intent, playerConnection, 1);
        }
        bindService(new Intent("com.privoto.acc.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, 1);
        if(audioServiceReceiver == null)
        {
            IntentFilter intentfilter = new IntentFilter("com.privoto.acc.broadcast.STATE_CHANGED");
            intentfilter.addAction("com.privoto.acc.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter.addAction("com.privoto.acc.broadcast.POSITION_CHANGED");
            intentfilter.addAction("com.privoto.acc.broadcast.TRACK_CHANGED");
            intentfilter.addAction("com.privoto.acc.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentfilter);
        }
        if(setRingtoneReceiver == null)
        {
            IntentFilter intentfilter1 = new IntentFilter("com.privoto.acc.SetRingtoneService.RINGTONE_SET");
            intentfilter1.addAction("com.privoto.acc.SetRingtoneService.ERROR");
            intentfilter1.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentfilter1);
        }
        if(playlistManagerReceiver == null)
        {
            IntentFilter intentfilter2 = new IntentFilter("com.privoto.acc.Audio450421.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentfilter2.addAction("com.privoto.acc.Audio450421.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentfilter2.addAction("com.privoto.acc.Audio450421.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentfilter2.addAction("com.privoto.acc.Audio450421.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentfilter2.addAction("com.privoto.acc.Audio450421.PlaylistManager.broadcast.ERROR");
            intentfilter2.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentfilter2);
        }
        updatePlayerControls();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is busy, cancels the cache
     * update task, unbinds both services, unregisters the three receivers, drops the title and
     * seek bar views so they are looked up again, and removes the refresh spinner.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if(playlistExpandable && !Audio450421_PlaylistManager.isBusy(this))
            savePlaylistToFile();
        if(cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if(serviceBound || serviceBinding)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if(cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if(audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        titleText = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * i is the swatch colour for the controls background and is skipped when -1; j goes to
     * applyColorTheme, where -1 again means the toolbar theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int i, int j)
    {
        if(i != -1)
        {
            toolbarColor = i;
            LinearLayout linearlayout = (LinearLayout)findViewById(R.id.music_controls);
            if(linearlayout != null)
                linearlayout.setBackgroundColor(toolbarColor);
        }
        applyColorTheme(j);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(!"com.privoto.acc.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.privoto.acc.SetRingtoneService.ERROR".equals(action);
        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED replace the activity playlist with the
     * manager's current one, keep the stored repeat and shuffle modes, sync it into the service
     * and redraw; LOADED also saves it and refreshes the controls. NOT_LOADED falls back to
     * expanding, and ERROR with ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean attach = true;
            if("com.privoto.acc.Audio450421.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the playlist is replaced: the new playlist is attached to the
                // service only when the service exists and holds either no playlist or the
                // activity's old one; && binds tighter than ||.
                if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                    attach = false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loaded = Audio450421_PlaylistManager.getCurrentPlaylist();
                if(loaded != null)
                {
                    // The modes were read before the swap, so any fallback in getRepeatMode or
                    // getPlaylistMode used the old playlist; they now overwrite the loaded
                    // playlist's own modes.
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    // Saving right after a load writes back the playlist as synced, including any
                    // current index carried over from the service.
                    savePlaylistToFile();
                    if(attach)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startTrackIndex = 0;
                    }
                    shouldRefreshControls();
                    updatePlayerControls();
                    shouldTrackProgress();
                    if(audioService != null && isPlaylistPlaying() && audioService.getPlayerState() == AudioService.PlayerState.Paused)
                        startTimeBlink();
                    shouldAutoStart();
                }
                return;
            }
            if("com.privoto.acc.Audio450421.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
                return;
            }
            if("com.privoto.acc.Audio450421.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                    attach = false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expanded = Audio450421_PlaylistManager.getCurrentPlaylist();
                if(expanded != null)
                {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    if(attach)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startTrackIndex = 0;
                    }
                    shouldAutoStart();
                }
                hideRefreshProgress();
                return;
            }
            // SAVED needs no action; only an ERROR broadcast with a status extra is inspected.
            if(!"com.privoto.acc.Audio450421.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.privoto.acc.Audio450421.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.privoto.acc.PlaylistManager.extra.STATUS");
                if(status != null)
                {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus playliststatus = PlaylistStatus.valueOf(status);
                    switch(playliststatus)
                    {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;

                    case ERROR_EXPANDING:
                        hideRefreshProgress();
                        // With no playlist yet, the unexpanded one the expand started from is taken.
                        if(playlist == null)
                            onReceive(context, new Intent("com.privoto.acc.Audio450421.PlaylistManager.broadcast.PLAYLIST_EXPANDED"));
                        return;

                    default:
                        return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            shouldAutoStart();
        }
    }

    /**
     * Mirrors player broadcasts into the controls, ignoring all of them while the service holds
     * another playlist. STATE_CHANGED updates buttons, title, blink and progress per state and
     * redraws the list; POSITION_CHANGED moves the seek bar; NOW_PLAYING_TEXT_CHANGED sets the
     * title; ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String s = intent.getAction();
            if(!isPlaylistPlaying())
                return;
            if("com.privoto.acc.broadcast.STATE_CHANGED".equals(s))
            {
                String state = intent.getStringExtra("com.privoto.acc.extra.STATE");
                intent.getIntExtra("com.privoto.acc.extra.PLAYER_TYPE", 0);
                switch(AudioService.PlayerState.valueOf(state))
                {
                // Preparing resets the progress display and already shows the pause button before
                // the track starts.
                case Preparing:
                    if(audioService != null)
                        setTrackTitle(audioService.getCurrentTitle());
                    updatePlayPauseButtons(true);
                    stopTimeBlink();
                    if(seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    break;

                // After a stop a real title is blanked, while the no_track placeholder is left in
                // place.
                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopTimeBlink();
                    if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
                    break;

                case Playing:
                    shouldRefreshControls();
                    updatePlayerControls();
                    updatePlayPauseButtons(true);
                    stopTimeBlink();
                    break;

                // Paused starts the blink that Playing, Preparing and Stopped each stop.
                case Paused:
                    updatePlayPauseButtons(false);
                    startTimeBlink();
                    break;

                default:
                    break;
                }
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            if("com.privoto.acc.broadcast.POSITION_CHANGED".equals(s))
            {
                if(seekBar != null)
                {
                    int position = intent.getIntExtra("com.privoto.acc.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                    return;
                }
                shouldTrackProgress();
                return;
            }
            if("com.privoto.acc.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(s))
            {
                shouldUpdateNowPlaying();
                String text = intent.getStringExtra("com.privoto.acc.extra.NOW_PLAYING_TEXT");
                // Example: an empty text becomes the no_track string; a non-empty text while the
                // service is Stopped and a real title is showing becomes "".
                if(text != null && text.length() != 0)
                {
                    if(audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                } else
                {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            if(!"com.privoto.acc.broadcast.TRACK_CHANGED".equals(s) && "com.privoto.acc.broadcast.ERROR".equals(s))
            {
                String error = intent.getStringExtra("com.privoto.acc.extra.ERROR_MESSAGE");
                if(error != null)
                    setTrackTitle(error);
            }
        }
    }

    /**
     * Reconciles the cache service's records for every playlist item with the files on disk and
     * with playback, on a worker thread. Each item's record is only touched when the cache already
     * has one, except that the service's current item always gets its playback status. The result
     * says whether any record changed, and onPostExecute then redraws the list.
     */
    final class CacheUpdateTask extends AsyncTask
    {

        Audio450421 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if(currentPlaylist != null && activity.audioCacheService != null)
            {
                // Both flags are read once per run from NetworkPolicy: complete records stay
                // complete only while cachingAllowed holds and the file exists, and queued items
                // are only started while downloadAllowed holds.
                boolean cachingAllowed = NetworkPolicy.isWifi();
                boolean downloadAllowed = NetworkPolicy.isPrefetchAllowed();
                if(activity.audioService != null)
                {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // On another playlist, current is AudioItem.none(), so no item counts as
                    // current.
                    AudioItem current = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.none();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled for each item, so onStop's cancel ends it
                    // between items.
                    for(int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioitem = activity.playlist.getItem(i);
                        if(audioitem != null)
                        {
                            String url = audioitem.url;
                            boolean isCurrent = audioitem.isSameAs(current);
                            if(activity.audioCacheService.hasItem(url))
                            {
                                CacheItem cacheitem = activity.audioCacheService.getItem(url);
                                if(cacheitem.complete)
                                {
                                    // A complete record keeps that status only while
                                    // cachingAllowed holds and its file still exists; otherwise it
                                    // is marked incomplete.
                                    if(!(cachingAllowed && activity.cachedFileExists(cacheitem.path)))
                                    {
                                        activity.audioCacheService.setComplete(url, false);
                                        changed = true;
                                    }
                                } else
                                if(cacheitem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A DOWNLOADED record that is not yet complete becomes
                                    // complete when its file is present and cachingAllowed holds,
                                    // and is reset to NONE otherwise; either way it counts as a
                                    // change.
                                    if(cachingAllowed && activity.cachedFileExists(cacheitem.path))
                                        activity.audioCacheService.setComplete(url, true);
                                    else
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                                CacheItem.CacheState cachestate = cacheitem.state;
                                // Example: a QUEUED, downloadable, non-live item starts
                                // downloading when prefetch is allowed; a PLAYING or STREAMING
                                // record for any item other than the service's current one is set
                                // to STOPPED, so within one run only the current item can keep
                                // such a status.
                                if(downloadAllowed && cachestate == CacheItem.CacheState.QUEUED)
                                {
                                    if(audioitem.isDownloadable() && !audioitem.mediaType.isLive())
                                        activity.audioCacheService.download(audioitem.url);
                                } else
                                if((cachestate == CacheItem.CacheState.PLAYING || cachestate == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent))
                                {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged otherwise.
                            if(samePlaylist && isCurrent)
                            {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if(activity.audioService.isPlaying())
                                {
                                    if(activity.audioService.isStreaming())
                                    {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else
                                    {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else
                                {
                                    if(!activity.audioService.isPaused())
                                        continue;
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else
                {
                    // Without a player service only the file checks run; playback statuses and
                    // queued downloads are left alone.
                    int count = activity.playlist.size();
                    changed = false;
                    for(int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioitem = activity.playlist.getItem(i);
                        if(audioitem != null)
                        {
                            String url = audioitem.url;
                            if(activity.audioCacheService.hasItem(url))
                            {
                                CacheItem cacheitem = activity.audioCacheService.getItem(url);
                                if(cacheitem.complete)
                                {
                                    if(cachingAllowed && activity.cachedFileExists(cacheitem.path))
                                        continue;
                                    activity.audioCacheService.setComplete(url, false);
                                } else
                                {
                                    if(cacheitem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if(cachingAllowed && activity.cachedFileExists(cacheitem.path))
                                        activity.audioCacheService.setComplete(url, true);
                                    else
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else
            if(activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the main thread; the list is redrawn only when the run was not cancelled and
         * changed something.
         */
        @Override
        protected final void onPostExecute(Object obj)
        {
            Boolean result = (Boolean)obj;
            if(!isCancelled() && result && activity.playlistView != null)
            {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
