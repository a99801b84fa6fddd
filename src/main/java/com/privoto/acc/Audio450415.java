/*
 * Shows a playlist of audio tracks with transport controls, a seek bar, shuffle and repeat
 * toggles, and a per-track context menu for ringtones, sharing, track info and cache downloads.
 * Playback runs in AudioService and caching in AudioCacheService. Both are bound in onStart and
 * unbound in onStop, and between those calls local broadcasts from the player, the ringtone
 * service and the playlist manager drive the UI. The playlist is either built straight from
 * resource arrays or, when it needs expansion, loaded or expanded by Audio450415_PlaylistManager,
 * whose results arrive as broadcasts and are read from the manager's static current-playlist slot.
 * Shuffle and repeat modes live in shared preferences and are pushed to both the local playlist
 * and the player's copy, and track info is fetched by background tasks started from
 * onPrepareDialog.
 */
package com.privoto.acc;

import android.Manifest;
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Serves as the click listener for every control button and as both the item-click and
 * context-menu listener of the playlist adapter, so taps and long-presses on rows come back to
 * onItemClick, onCreateContextMenu and onContextItemSelected here.
 */
public class Audio450415 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Key given to the expander both when onCreate builds the playlist straight from resources and
     * when expandPlaylist asks the manager to expand it, so either path yields a playlist carrying
     * the same key.
     */
    private static final String PLAYLIST_ID = "Audio450415/playlist_876839_686881_450415";

    /**
     * One file name serves loading, saving and expanding, and also the load intent packed into a
     * download-and-play request, so all of them read and write the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio450415_playlist.json";

    /**
     * Request code for the system write-settings screen; onActivityResult uses it to recognise
     * that return and resume a pending ringtone request.
     */
    private static final int REQUEST_ENABLE_MOBILE_PHONE_SETTINGS = 50;
    /**
     * Dialog ids for the showDialog mechanism: DIALOG_GETTING_TRACK_INFO shows a spinner and,
     * through onPrepareDialog, starts the fetch; DIALOG_TRACK_INFO shows the gathered fields once
     * showTrackInfo has filled them.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private TextView trackTitleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    protected RecyclerView recyclerView;
    /**
     * Obtained in onCreate; every receiver registered in onStart goes through it, and onStop
     * unregisters them through it again.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Set when playerConnection connects and cleared in onDestroy; most player calls check it for
     * null first because it stays null until the binding completes.
     */
    private AudioService audioService;
    /**
     * True while the track-info dialog is meant to be on screen; saved in onSaveInstanceState so
     * onCreate knows to bring the dialog back, and cleared by the dialog's OK button or by
     * cancelling it.
     */
    boolean showingTrackInfo;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing so it can be saved,
     * restored and compared with the no_track string to decide whether a title may be overwritten.
     */
    private String statusText;

    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private Playlist playlist;
    private boolean retainingInstance;

    /**
     * autoPlayTrack holds the "AutoPlayTrack" extra of the launching intent, with -1 meaning none.
     * Whichever of refreshPlaylistView or the player connection first runs with both a playlist
     * and a service consumes it and sets it back to -1; pendingAutoPlay asks for track 0 in the
     * same way.
     */
    private boolean pendingAutoPlay;
    private int autoPlayTrack = -1;

    /**
     * Carry a ringtone, notification or alarm request (codes 1, 2, 3) and its track across the
     * write-settings screen and the storage permission prompt; -1 means nothing is pending, and
     * each dialog exit and result handler resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Resource id of the app name, -1 until onCreate resolves it; the share actions use it for
     * fallback text when a track yields nothing to share.
     */
    int appNameResId = -1;
    /**
     * Vertical scroll of the track-info dialog, saved with instance state and reapplied by
     * onPrepareDialog so a recreated dialog opens where the user left it.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched. It is parcelled under "GettingTrackInfo" so a recreated
     * activity shows the progress dialog again, and it is cleared once results or a failure
     * arrive.
     */
    AudioItem pendingTrackItem;
    /**
     * serviceBindRequested is set before any connection is delivered, so onStart does not bind
     * twice while a binding is in flight, and onStop unbinds even when onServiceConnected has not
     * run yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * True when the refresh spinner should be running but the menu item does not exist yet;
     * onCreateOptionsMenu sees it and starts the spinner once the item is found.
     */
    private boolean refreshAnimating;
    /**
     * Keeps the refresh menu item; it is set only when the playlist needs expansion, and
     * onCreateOptionsMenu removes the item otherwise.
     */
    private boolean needRefreshAction;
    private CacheUpdateTask cacheUpdateTask;
    private CacheLoader cacheLoader;
    /**
     * Whether the track list must be expanded through the playlist manager instead of being built
     * directly from resources; it decides whether onStop saves the list and whether onRestart
     * reloads it.
     */
    private boolean playlistExpandable;
    private boolean blinkState = false;
    /**
     * Created together with the activity on the main thread, so runnables posted to it run on the
     * UI thread after the current callback returns.
     */
    private final Handler handler = new Handler();

    /**
     * Fields shown by the track-info dialog. showTrackInfo fills them, onSaveInstanceState stores
     * them, and onCreate restores them so onPrepareDialog can redraw the dialog after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoDescription;
    String trackInfoShoutcast;
    String trackInfoYear;
    private View trackInfoView;

    MetadataTask trackInfoTask;
    /**
     * Volatile so that a value written on another thread is seen here; mayHaveStatusPage compares
     * URLs with it, and it survives recreation under the "LastBad7Html" key.
     */
    volatile String lastBadStatusPageUrl;

    private int displayRotation = -1;

    private static boolean defaultEnabled = true;

    /**
     * Starting icon colors, kept until applyThemeColors replaces them with colors taken from the
     * toolbar.
     */
    private int activeIconColor = -536870913;
    private int inactiveIconColor = -536870913;

    /**
     * Builds the share text as "title (artist, album, genre) url", leaving out empty parts. For
     * example, title "Song", artist "A", genre "Rock" and no album give "Song (A, Rock)". Without
     * a title only the URL is used. The result is wrapped in the listening_to string, and is empty
     * when there is neither title nor URL, so callers can fall back to the app's name.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String info = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                final String album = item.album;
                final String genre = item.genre;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasGenre = genre != null && genre.length() > 0;
                if (hasArtist || hasAlbum || hasGenre)
                {
                    title += " (";
                    // The first present part is written bare and each later present part gets a
                    // leading comma, so a title with only a genre gives "Song (Rock)" with no
                    // stray separator.
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum) title += ", " + album;
                        if (hasGenre) title += ", " + genre;
                    }
                    else if (hasAlbum)
                    {
                        title += album;
                        if (hasGenre) title += ", " + genre;
                    }
                    else if (hasGenre)
                    {
                        title += genre;
                    }
                    title += ")";
                }
                info = title;
                if (item.hasUrl())
                {
                    // Append the track URL
                    if (info.length() > 0)
                    {
                        info += " ";
                    }
                    info += item.url;
                }
            }
            else
            {
                // Without a title, a non-empty URL alone becomes the text; an empty or null URL
                // leaves the text empty.
                String url = item.url;
                if (url != null && url.length() > 0)
                    info = item.url;
            }
        }
        return info.length() == 0 ? info : getString(R.string.listening_to, info);
    }

    /**
     * Before API 23 there is no separate per-app grant to check, so writing system settings is
     * taken as allowed.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23)
        {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as telephony being present. Only PHONE_TYPE_NONE returns
     * false, which hides the ringtone menu entry and blocks setting a ringtone.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * A color of -1 means no swatch color was supplied, so the active color is read from the
     * toolbar theme; if no theme resolves, the previous active color is kept. The inactive color
     * starts equal to the active one and is then adjusted through the theme. It tints only the
     * shuffle and repeat indicators, which updateShuffleIcon and updateRepeatIcon later switch
     * between the two colors.
     */
    private void applyThemeColors(int color)
    {
        if (color == -1)
        {
            int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                Context ctx = ThemeUtils.getThemedContext(this, themeId);
                activeIconColor = ThemeUtils.getToolbarColor(ctx);
            }
        }
        else
        {
            activeIconColor = color;
        }

        inactiveIconColor = activeIconColor;

        final int sliderColor = activeIconColor;

        final int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            Context ctx = ThemeUtils.getThemedContext(this, themeId);
            inactiveIconColor = ThemeUtils.adjustColor(ctx, sliderColor);
        }

        ImageView play = findViewById(R.id.play);
        if (play != null)
        {
            play.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = findViewById(R.id.pause);
        if (pause != null)
        {
            pause.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(activeIconColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(activeIconColor);
        }
        ImageView prev = findViewById(R.id.prev);
        if (prev != null)
        {
            prev.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = findViewById(R.id.next);
        if (next != null)
        {
            next.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            shuffle.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            repeat.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView total = findViewById(R.id.time_total);
        if (total != null)
        {
            total.setTextColor(activeIconColor);
        }
    }

    /**
     * True only when the player is bound and its playlist is this screen's playlist. Most UI
     * updates and every player broadcast are gated on this, so playback of another screen's list
     * leaves these controls idle.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        if (audioService != null && playlist != null)
        {
            return playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return false;
    }

    /**
     * A null URL never counts as new. lastBadStatusPageUrl is volatile and is read once, so the
     * comparison uses a single value.
     */
    private boolean mayHaveStatusPage(String url)
    {
        boolean isNew = false;
        if (url != null)
        {
            final String lastBadUrl = lastBadStatusPageUrl;
            isNew = !url.equals(lastBadUrl);
        }
        return isNew;
    }

    /**
     * Yields "audio_event" by lowercasing the type name.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * A stored name is used whenever preferences exist; a name that matches no constant makes
     * valueOf throw. The fallback chain of local playlist, then player, then SEQUENTIAL is reached
     * only if no preferences object comes back.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Applies the mode to the local playlist first and shuffles it when shuffle is turned on. The
     * player's copy gets the same mode but is shuffled itself only when isSameContent reports that
     * its content differs from the local playlist. The icon is then updated, the mode is committed
     * to preferences synchronously, and an optional toast is shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, final String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null)
        {
            audioServicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist != null ? !audioServicePlaylist.isSameContent(playlist) : true)
                    audioServicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Same lookup as getShuffleMode, using the "REPEAT_MODE" key with OFF as the stored default.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * The player gets the mode through its setter and the local playlist through its field. The
     * mode is then committed to preferences so that getRepeatMode reads it back on the next start.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, final String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkPolicy.init(this);

        setToolbarTitle(R.string.Audio450415_activity_title);

        // The stub is replaced by the music controls layout. NO_ID lets the inflated root keep the
        // id from its own layout, which onToolbarSwatchReady later finds as R.id.music_controls.
        // If inflation yields nothing, the stub is hidden.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null) viewStub.setVisibility(View.GONE);
        }

        // Play and pause are kept in fields because updatePlayPauseButtons swaps their visibility
        // on every state change; the other buttons only need a listener.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // The recycler view is used without a null check here and in many later methods, so the
        // layout must contain it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1)
        {
            appNameResId = AppNameResolver.resolveId(this);
        }

        // autoReshowTrackInfo becomes true when the info dialog was showing, or a fetch was
        // pending, at save time; later it selects a maximum age of 0 instead of one day for the
        // playlist load.
        boolean autoReshowTrackInfo = false;
        if (savedInstanceState != null)
        {
            autoReshowTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = autoReshowTrackInfo;
            lastBadStatusPageUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) autoReshowTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // A restored status text is pushed to the title view at once, so the screen shows it
            // before any player broadcast arrives.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A non-negative "AutoPlayTrack" extra asks for that track to start once both a playlist
        // and the player are ready; pendingAutoPlay starts false, so here only this extra can
        // trigger autoplay.
        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // When the manager is neither loading nor expanding, expandability is checked from the
        // track type and file arrays. An expandable list is loaded through the manager with a
        // maximum age of 86400000 ms (one day), or 0 when a track-info dialog is being restored,
        // and its result arrives later as a broadcast.
        if (!Audio450415_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.requiresExpansion(
                    this, R.array.Audio450415_track_types, R.array.Audio450415_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                loadPlaylist((!showingTrackInfo && !autoReshowTrackInfo) ? 86400000L : 0L);
            }
            else
            {
                // A list that needs no expansion is built here straight from the resource arrays,
                // with the stored shuffle and repeat modes and this class as owner, and is shown
                // at once.
                Playlist.Expander expander = new Playlist.Expander(this);
                expander.key = PLAYLIST_ID;
                Playlist.Expander loaded = expander.withResources(this, R.array.Audio450415_track_files,
                        R.array.Audio450415_track_titles, R.array.Audio450415_track_descriptions,
                        R.array.Audio450415_track_types);
                loaded.playlistType = Playlist.PlaylistType.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerName = getClass().getName();
                playlist = loaded.build();

                refreshPlaylistView();
            }
        }
        else
        {
            // While the manager is busy, its result broadcast arrives after onStart has registered
            // the receiver. Only a fresh start recomputes expandability; a recreated activity
            // keeps the restored flags. An expansion in progress turns on the refresh spinner,
            // which waits until the menu exists.
            final boolean initialStartup = savedInstanceState == null;

            if (initialStartup)
            {
                playlistExpandable = Playlist.requiresExpansion(
                        this, R.array.Audio450415_track_types, R.array.Audio450415_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio450415_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();

        // -1 tells applyThemeColors to take its colors from the toolbar theme until
        // onToolbarSwatchReady supplies real ones.
        applyThemeColors(-1);
    }

    /**
     * The player is bound at most once per start-stop cycle, guarded by the two flags, while the
     * cache service is bound on every start because onStop always unbinds it. Each receiver is
     * created and registered only when its field is null, and onStop nulls them, so no receiver is
     * registered twice. The closing updateControls shows the idle state until the player connects.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;

            // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent service = new Intent("com.privoto.acc.audio.action.START", null, this, AudioService.class);
            service.putExtra("com.privoto.acc.extra.PLAYER_TYPE", 0);
            bindService(service, playerConnection, Context.BIND_AUTO_CREATE);
        }

        bindService(new Intent("com.privoto.acc.AudioCache.action.START", null, this, AudioCacheService.class),
                cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null)
        {
            // Covers player state, now-playing text, position, track and error broadcasts;
            // AudioServiceReceiver ignores all of them unless the player is on this screen's
            // playlist.
            IntentFilter filter = new IntentFilter("com.privoto.acc.broadcast.STATE_CHANGED");
            filter.addAction("com.privoto.acc.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.privoto.acc.broadcast.POSITION_CHANGED");
            filter.addAction("com.privoto.acc.broadcast.TRACK_CHANGED");
            filter.addAction("com.privoto.acc.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.privoto.acc.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.privoto.acc.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.privoto.acc.Audio450415.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.privoto.acc.Audio450415.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.privoto.acc.Audio450415.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.privoto.acc.Audio450415.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.privoto.acc.Audio450415.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        updateControls();
    }

    /**
     * SHUFFLE tints the existing icon with the active color; SEQUENTIAL and any other mode set the
     * plain shuffle drawable with the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            int color = inactiveIconColor;
            switch (mode)
            {
                case SHUFFLE:
                    color = activeIconColor;
                    break;
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both ending with the
     * active tint; OFF shows the repeat icon with the inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            int color = inactiveIconColor;
            switch (mode)
            {
                case ONE_TRACK:
                    color = activeIconColor;
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                case ALL_TRACKS:
                    color = activeIconColor;
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    break;
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Holds the "PLAYLIST_MODE" and "REPEAT_MODE" entries. It is a separate file from the
     * activity's own getPreferences file, which keeps list position and playback state.
     */
    private SharedPreferences getAppPreferences()
    {
        return getSharedPreferences("com.privoto.acc.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Moves the local cursor and reads the item through the adapter, so index is a list position;
     * nothing happens without an item or a bound player. The playlist is handed over and a play
     * intent with TRACK_INDEX goes out through startService, so playback continues after this
     * screen unbinds. Nulling trackTitleView makes setTrackTitle look the view up again. If the
     * player is not bound yet, it is bound with the same intent and the controls refresh on
     * connection instead.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startTrackIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(
                    audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.privoto.acc.extra.TRACK_INDEX", index);

            startService(intent);

            trackTitleView = null;

            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateControls();
            }
        }
    }

    /**
     * The manager reads the playlist from its static slot, not from the intent, so the slot must
     * be filled before startService; the outcome arrives as PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.privoto.acc.Audio450415.PlaylistManager.action.SAVE",
                null, this, Audio450415_PlaylistManager.class);
        saveIntent.putExtra("com.privoto.acc.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio450415_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * The unexpanded playlist, carrying key, type, modes and owner, is handed over. The manager
     * expands the resource arrays, saves the result, and answers with PLAYLIST_EXPANDED or an
     * ERROR.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.privoto.acc.Audio450415.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio450415_PlaylistManager.class);

        Playlist.Expander expander = new Playlist.Expander(this);
        expander.key = PLAYLIST_ID;
        expander.playlistType = Playlist.PlaylistType.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerName = getClass().getName();
        expander.withResources(this, R.array.Audio450415_track_files, R.array.Audio450415_track_titles,
                R.array.Audio450415_track_descriptions, R.array.Audio450415_track_types);
        Audio450415_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.privoto.acc.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio450415_track_files);
        expandIntent.putExtra("com.privoto.acc.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio450415_track_titles);
        expandIntent.putExtra("com.privoto.acc.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio450415_track_descriptions);
        expandIntent.putExtra("com.privoto.acc.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio450415_track_types);
        expandIntent.putExtra("com.privoto.acc.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.privoto.acc.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        // The spinner stops when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        startRefreshAnimation();
    }

    /**
     * One Toast is reused, so rapid shuffle or repeat toggles replace the text on screen instead
     * of queuing several toasts; null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (this.toast == null)
            {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null)
            {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; a cancel by
     * back press or an outside tap goes to the separate cancel listener.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message);

        builder.setPositiveButton(android.R.string.ok, onClickListener);
        builder.setNegativeButton(android.R.string.cancel, onClickListener);
        builder.setOnCancelListener(onCancelListener);
        builder.create().show();
    }

    /**
     * The manager answers by broadcast: PLAYLIST_LOADED hands the playlist over through its static
     * slot, and PLAYLIST_NOT_LOADED makes the receiver start an expansion instead.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.privoto.acc.Audio450415.PlaylistManager.action.LOAD",
                null, this, Audio450415_PlaylistManager.class);
        intent.putExtra("com.privoto.acc.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.privoto.acc.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The adapter is created once and afterwards only given the new playlist, and the saved
     * "listIndex" row is then scrolled to. Autoplay needs both a playlist and the player; without
     * the player the request stays pending for onServiceConnected.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null) return;

        // Set the adapter for the list view (if we don't already have one).
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio450415));
        }
        else
        {
            // We already have an adapter. Set the new list view contents.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences state = getPreferences(MODE_PRIVATE);
        if (state != null)
        {
            int index = state.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(index);
        }

        boolean startPlaying = false;

        // If we have a connection to the audio service and the current audio service playlist is
        // the same as this one then we do not need to restart playback.

        if (playlist != null && audioService != null)
        {
            // Playback starts only while the player is preparing, or while it is paused on a
            // different playlist. For example, with autoPlayTrack 3 and the player paused on
            // another list, track 3 starts; with the player paused on this same list nothing
            // restarts. Either way the request is used up.
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                startPlaying = audioService.isPreparing() ||
                        audioService.isPaused() && !samePlaylist;
                if (startPlaying) playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else if (pendingAutoPlay)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                startPlaying = audioService.isPreparing() ||
                        audioService.isPaused() && !samePlaylist;
                if (startPlaying) playTrackAt(0);
            }

            pendingAutoPlay = false;
        }
    }

    // Carries the audio service's current track over to a newly loaded playlist that holds
    // the same tracks, then hands the playlist to the service.
    private void syncPlaylistWithService(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.sync();

                // When the player's list does not match the local one, the new list must be the
                // same playlist as the player's, or nothing is handed over. The player's index is
                // trusted only if it points at the player's current item; otherwise that item is
                // looked up in the new list, first as an item and then by URL. For example, if the
                // player's current item sits at 2 in the new list, index 2 is used. An index not
                // valid for the new list leaves its cursor alone.
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 ||
                            !AudioItem.isSameTrack(servicePlaylist.getItem(index),
                                    audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOf(currentItem.url);
                        }
                        else index = -1;
                    }

                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The player's state is copied even when the lists already matched, so the new
                // list reflects whether playback is running.
                newPlaylist.playerState = audioService.getPlayerState();
            }

            // In every case except the early return above, the new list becomes the player's list
            // and the start index is reset.
            audioService.setPlaylist(newPlaylist);
            audioService.startTrackIndex = 0;
        }
    }

    /**
     * Swaps the refresh item for an indeterminate progress view; without the item only the flag is
     * set, and onCreateOptionsMenu calls back here once the item exists.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            refreshAnimating = false;
        }
        // Start once the refresh menu item exists
        else refreshAnimating = true;
    }

    /**
     * Clears the pending flag as well, so onCreateOptionsMenu does not restart a spinner after a
     * stop.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshAnimating = false;
    }

    /**
     * statusText is updated even when the view cannot be found, so saved state and the later
     * no_track comparisons see the latest title.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Looks the view up once and keeps it; a missing view makes the call do nothing. onStop does
     * not drop this one, unlike the title view and seek bar.
     */
    private void setCurrentTimeText(String text)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(text);
        }
    }

    private void setTotalTimeText(String text)
    {
        if (timeTotalView == null)
        {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null)
        {
            timeTotalView.setText(text);
        }
    }

    /**
     * The blinker may have left the time view INVISIBLE, so stopping also forces it visible;
     * nothing happens before that view has been looked up.
     */
    private void stopTimeBlink()
    {
        if (timeBlinker != null && timeCurrentView != null)
        {
            timeBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The caller's flag is narrowed by isPlayingCurrentPlaylist, so another screen's playback
     * shows the play button here; exactly one of play and pause ends up visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        isPlaying = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Looked up again on each updateControls and dropped in onStop, so the updater and the
     * receivers touch it only while the screen is started.
     */
    private SeekBar seekBar;

    /**
     * Runs on the main thread through the seek bar's post queue and reposts itself every 1000 ms
     * while the player is playing; it stops by itself once playback pauses or the seek bar is
     * gone. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null && seekBar != null)
            {
                int position = audioService.getPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Has two outcomes. Without a player, or with the player on another list, the seek bar is
     * disabled, both times read "0:00", the title becomes no_track and the list is redrawn.
     * Otherwise the bar is enabled, its maximum is set from the duration, position and total time
     * are shown, and the updater starts while playing.
     */
    private void updateControls()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService == null || !isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            seekBar.setEnabled(true);
            if (audioService.hasTrack())
            {
                seekBar.setMax(audioService.getDuration());
                // If we aren't showing a title then show a playing title, even if the media
                // is paused - it makes it clear what is paused.

                if (trackTitleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track)))
                {
                    // Reached only when no title is shown or the no_track text is showing, so a
                    // status or error message already in the title stays.
                    setTrackTitle(audioService.getCurrentTitle());
                }

                int position = audioService.getPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int duration = audioService.getDuration();
                // A duration of -1 is shown as "0:00".
                setTotalTimeText(duration != -1 ?
                        TimeFormatter.format(duration) : "0:00");

                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }

            }
            else
            {
                seekBar.setProgress(0);
            }
            // A new listener is installed on every call. A user drag seeks only while this list is
            // playing, but the time text follows the thumb either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    if (fromUser && audioService != null)
                    {
                        if (isPlayingCurrentPlaylist())
                        {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is being removed,
     * are ignored.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id carries the track index, and
     * onContextItemSelected decodes both. Entries are offered only for a valid index; the
     * track-info entry needs a non-null item, and the ringtone entry also needs telephony.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index)
    {
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * An item id of -1 is not one of these entries and goes to the base class. An action whose
     * feature flag is off falls out of the switch and still reports the selection as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        final int trackIndex = item.getItemId();
        if (trackIndex == -1)
        {
            return super.onContextItemSelected(item);
        }

        int whichMenu = item.getGroupId();
        switch (whichMenu)
        {
            // Setting a sound needs the write-settings grant first and storage permission second;
            // the group number doubles as the request code carried through both steps.
            case 1: // ringtone
            {
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                        ensureStoragePermission(1, trackIndex);
                    else
                        ensureWriteSettingsPermission(1, trackIndex);
                    return true;
                }
                break;
            }
            case 2: // notification
            {
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                        ensureStoragePermission(2, trackIndex);
                    else
                        ensureWriteSettingsPermission(2, trackIndex);
                    return true;
                }
                break;
            }
            case 3: // alarm
            {
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                        ensureStoragePermission(3, trackIndex);
                    else
                        ensureWriteSettingsPermission(3, trackIndex);
                    return true;
                }
                break;
            }
            case 4: // share
            {
                if (shareEnabled)
                {
                    // The text comes from buildNowPlayingText and falls back to "listening to"
                    // plus the app name; a missing playlist or item shows a toast instead of
                    // opening a chooser.
                    int message = 0;
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            String title = buildNowPlayingText(audioItem);
                            if (title.length() == 0)
                                title = getString(R.string.listening_to,
                                        AppNameResolver.resolve(this, appNameResId));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, title);
                        }
                        else
                            message = R.string.error_could_not_get_selected_item;
                    }
                    else
                        message = R.string.error_no_playlist;

                    if (message != 0)
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();

                    if (intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            }
            case 6: // track info
            {
                // Only records the item and shows the progress dialog, because onPrepareDialog
                // starts the fetch; true is returned even when no item is found.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        audioItem.mediaType.isLive();
                        // onPrepareDialog starts fetching the track info
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            }
            case 11: // download and play
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() &&
                            !audioItem.mediaType.isLive())
                    {
                        // Each pending intent gets its own request code from IdGenerator, because
                        // the system treats pending intents that differ only in extras as the same
                        // one and would otherwise reuse an earlier one with its old extras.
                        final int uniqueId = IdGenerator.next();
                        final Playlist capturePlaylist = playlist;
                        final String captureTitle = audioItem.title;

                        // The play intent is handed to the cache service, which starts
                        // playback once the download has finished.
                        Intent playIntent = new Intent("com.privoto.acc.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.privoto.acc.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.privoto.acc.extra.PLAYER_TYPE", 0);
                        if (capturePlaylist != null)
                        {
                            playIntent.putExtra("com.privoto.acc.extra.PLAYLIST_ID", capturePlaylist.id);
                        }
                        playIntent.putExtra("com.privoto.acc.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio450415_PlaylistManager.getActionPrefix());
                        if (captureTitle != null && !captureTitle.isEmpty())
                            playIntent.putExtra("com.privoto.acc.extra.TITLE", captureTitle);

                        // A pending load intent for PLAYLIST_FILENAME travels inside the play
                        // intent, next to the playlist id and the manager's action prefix.
                        Intent loadIntent = Audio450415_PlaylistManager.createLoadIntent(
                                this, PLAYLIST_FILENAME);

                        playIntent.putExtra("com.privoto.acc.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(),
                                    loadIntent, 0));

                        PendingIntent autoPlayIntent = PendingIntent.getService(
                                this, uniqueId, playIntent, 0);

                        if (autoPlayIntent != null)
                        {
                            // With the cache service bound, the download starts through a direct
                            // call; otherwise the same request goes out as a DOWNLOAD intent,
                            // which also starts the service.
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownload(audioItem.url, false, true,
                                        autoPlayIntent);
                            }
                            else
                            {
                                Intent scheduleIntent = new Intent(
                                        "com.privoto.acc.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                scheduleIntent.putExtra("com.privoto.acc.extra.FROM_URI", audioItem.url);
                                scheduleIntent.putExtra("com.privoto.acc.extra.AUTOPLAY", true);
                                scheduleIntent.putExtra("com.privoto.acc.extra.AUTOPLAY_INTENT",
                                        autoPlayIntent);
                                startService(scheduleIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            // If the system returns no pending intent, an error toast is shown and
                            // nothing is queued.
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                return true;
            }
            case 12: // download only
            {
                // Same bound-or-intent choice as download-and-play but without autoplay, and again
                // only for downloadable, non-live items.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() &&
                            !audioItem.mediaType.isLive())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(audioItem.url);
                        }
                        else
                        {
                            Intent scheduleIntent = new Intent("com.privoto.acc.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            scheduleIntent.putExtra("com.privoto.acc.extra.FROM_URI", audioItem.url);
                            scheduleIntent.putExtra("com.privoto.acc.extra.AUTOPLAY", false);
                            startService(scheduleIntent);
                        }
                    }
                }
                return true;
            }
            case 13: // cancel download
            {
                // Cancelling needs a bound cache service; without one the entry does nothing.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                return true;
            }
            // Both play entries start the track just as a tap on its row does.
            case 14: // play
            case 15:
            {
                playTrackAt(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            case 16: // pause
            {
                // Pause, stop and reset act on the player only while it holds this playlist and
                // the track is available; startTrackIndex and autostart are cleared before the
                // intent is sent.
                boolean pause = false;
                if (audioService != null && playlist != null)
                {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isAvailable(trackIndex))
                    {
                        pause = true;
                    }
                }
                if (pause)
                {
                    audioService.startTrackIndex = 0;
                    audioService.setAutoStart(false);

                    Intent intent = new Intent(
                            audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(intent);
                }
                return true;
            }
            case 17: // stop
            {
                boolean stop = false;
                if (audioService != null && playlist != null)
                {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isAvailable(trackIndex))
                    {
                        stop = true;
                    }
                }
                if (stop)
                {
                    audioService.startTrackIndex = 0;
                    audioService.setAutoStart(false);

                    Intent intent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }
                return true;
            }
            case 18: // reset position
            {
                // When the player holds this list, playback seeks to 0 and the track's cached
                // progress is zeroed; otherwise only the cached progress is zeroed, which needs
                // the bound cache service. The list is redrawn after a change so its progress
                // indicators update.
                boolean rebuild = false;
                if (audioService != null && playlist != null)
                {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isAvailable(trackIndex))
                    {
                        rebuild = true;
                        audioService.startTrackIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUrl(trackIndex), 0);
                        }
                    }
                    else
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUrl(trackIndex), 0);
                            rebuild = true;
                        }
                    }
                    if (rebuild)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                        return true;
                    }
                }
                return true;
            }
            case 19: // delete from cache
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        // Deletion goes directly to the bound cache service, or as a DELETE intent
                        // when that service is not bound.
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCached(audioItem.url);
                        }
                        else
                        {
                            Intent scheduleIntent = new Intent(
                                    "com.privoto.acc.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            scheduleIntent.putExtra("com.privoto.acc.extra.FROM_URI", audioItem.url);
                            startService(scheduleIntent);
                        }
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Stores the request, then asks for confirmation before opening the system screen for this
     * package. The return reaches onActivityResult under REQUEST_ENABLE_MOBILE_PHONE_SETTINGS,
     * which continues to ensureStoragePermission only when the grant was given. Cancel, the
     * negative button and any other answer clear the pending request.
     */
    private void ensureWriteSettingsPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.privoto.acc"));
                                startActivityForResult(intent, REQUEST_ENABLE_MOBILE_PHONE_SETTINGS);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Without permission, a rationale dialog is shown when the platform suggests one, and
     * otherwise the prompt is requested directly; the answer reaches onRequestPermissionsResult,
     * which reads the stored track index. With permission already granted, the sound is set at
     * once and the pending request is cleared.
     */
    private void ensureStoragePermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio450415.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Only the positive button raises the system prompt, using
                                        // the stored code; the negative button and any other
                                        // answer drop the request.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                // No explanation needed - request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            // Permission had already been granted
            switch (requestCode)
            {
                case 1: // ringtone
                    setRingtoneFor(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2: // notification
                    setRingtoneFor(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3: // alarm
                    setRingtoneFor(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Only the three RingtoneManager types are accepted and any other value throws; every caller
     * passes one of those three.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int ringtoneTypeResourceId = -1;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeResourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeResourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeResourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(ringtoneTypeResourceId);
    }

    /**
     * Checks run in order: mounted external storage, a playlist, a valid index, a non-live item,
     * and telephony for the ringtone type only; the first failing check shows its own toast. On
     * success SetRingtoneService gets the item, the playlist folder and the type, and it reports
     * back through the actions SetRingtoneReceiver listens for.
     */
    private void setRingtoneFor(int trackIndex, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null)
        {
            AudioItem item = null;

            if (playlist.isValidIndex(trackIndex))
            {
                item = playlist.getItem(trackIndex);
            }
            if (item != null)
            {
                if (!item.mediaType.isLive())
                {
                    if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.privoto.acc.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.privoto.acc.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.privoto.acc.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onClick(View v)
    {
        if (v == null)
        {
            return;
        }

        switch (v.getId())
        {
            // Play hands the whole list to the player and resumes at the local cursor, or at 0
            // without a playlist.
            case R.id.play:
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startTrackIndex = 0;

                    Intent intent = new Intent(
                            audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.privoto.acc.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.privoto.acc.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }
            case R.id.pause:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(
                            audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(intent);
                }
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }
                break;
            }
            case R.id.prev:
            {
                // If we are playing specify the 'previous' track

                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(
                            audioService.getPrevAction(), null, this, audioService.getClass());

                    startService(intent);
                }
                else if (playlist != null)
                {
                    // When this list is not playing, only the local cursor moves and the list is
                    // redrawn to show it; nothing starts playing.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.next:
            {
                // If we are playing specify the 'next' track

                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(
                            audioService.getNextAction(), null, this, audioService.getClass());

                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.indicator_shuffle:
            {
                // Shuffle toggles between two states, while repeat cycles OFF, ONE_TRACK,
                // ALL_TRACKS and back to OFF; each change shows a toast.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }
            case R.id.indicator_repeat:
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
                break;
            }
        }
    }

    /**
     * Stores the first fully visible row as "listIndex", or 0 when no row is fully visible,
     * together with the player state and cursor; refreshPlaylistView scrolls back to that row.
     * Called from onPause and before a manual refresh.
     */
    private void savePlaybackState()
    {
        if (layoutManager == null) return;

        int firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

        if (firstCompletelyVisibleItemPosition == RecyclerView.NO_POSITION)
            firstCompletelyVisibleItemPosition = 0;

        SharedPreferences state = getPreferences(MODE_PRIVATE);

        if (state != null)
        {
            SharedPreferences.Editor editor = state.edit();

            if (editor != null)
            {
                // Save where we are in the playlist.

                editor.putInt("listIndex", firstCompletelyVisibleItemPosition);

                if (playlist != null)
                {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Checks the submenu entries from the stored modes, so the menu matches the indicator icons;
     * any repeat mode not listed keeps repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Check the appropriate shuffle mode
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null)
        {
            SubMenu shuffleModeMenu = shuffleMode.getSubMenu();
            if (shuffleModeMenu != null)
            {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = shuffleModeMenu.findItem(id);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        // Check the appropriate repeat mode
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null)
        {
            SubMenu repeatModeMenu = repeatMode.getSubMenu();
            if (repeatModeMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode)
                {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem menuItem = repeatModeMenu.findItem(id);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Share appears as an always-shown action unless shareMenuVisible is false. The refresh item
     * is kept only for expandable lists; keeping the reference lets a deferred spinner start here,
     * and dropping it makes later spinner calls only set the flag.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu items for use in the action bar
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating)
                startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Entries that leave result false are passed on to the base class as well: the shuffle entries
     * always, and the repeat entries when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;

        int id = item.getItemId();
        switch (id)
        {
            // A refresh first saves the list position, then asks the manager to rebuild the list
            // from resources.
            case R.id.refresh:
            {
                savePlaybackState();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }
                break;
            }
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;
            }
            // The shuffle items are also passed on to the superclass
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    result = false;
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null) setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else result = false;
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null) setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else result = false;
                break;
            }
            case R.id.share:
            {
                // Share prefers the player's current title and URL when it has a track, skipping a
                // no_track title; otherwise it uses the local current item's text, and finally
                // "listening to" plus the app name.
                String info = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getCurrentTitle();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track)))
                    {
                        info = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl())
                    {
                        if (info.length() > 0) info += " ";
                        info += currentItem.url;
                    }
                }
                else
                {
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        info = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (info.length() == 0)
                    info = getString(R.string.listening_to,
                            AppNameResolver.resolve(this, appNameResId));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, info);
                startActivity(intent);
                break;
            }
            default:
                result = false;
                break;
        }

        if (!result)
        {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * The dialog's scroll position is read and written only while the dialog is showing and its
     * view exists; onCreate restores a missing value as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        savedInstanceState.putString("LastBad7Html", lastBadStatusPageUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            // Save the scroll position from the dialog
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Back from the write-settings screen, a granted permission continues the stored request with
     * the storage check, while a refusal drops it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_ENABLE_MOBILE_PHONE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    ensureStoragePermission(pendingRequestCode, pendingTrackIndex);
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1 to 3 set the matching sound when the first result is a grant; an empty result, as
     * after an interrupted prompt, does nothing. The pending request is cleared afterwards in
     * every case, after setRingtoneFor has read the track index.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1: // ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFor(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2: // notification
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFor(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3: // alarm
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFor(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * List position and player state are saved each time the screen leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * An expandable list is saved unless the manager is already saving or expanding. The cache
     * task is cancelled, both services are unbound, and all receivers are unregistered and nulled
     * so onStart can set them up again; the cached title view and seek bar are dropped and the
     * spinner is stopped.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio450415_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheUpdateTask != null)
        {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        if (serviceBound || serviceBindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * For an expandable list the manager's last status decides the next step: EXPANDED starts a
     * fresh expansion, SAVED a load with a one-day maximum age, and any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.resume();

            PlaylistStatus status = Audio450415_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio450415_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * A color of -1 leaves the panel background unchanged; the text color goes to
     * applyThemeColors, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        if (color != -1)
        {
            toolbarColor = color;

            LinearLayout panel = (LinearLayout) findViewById(R.id.music_controls);
            if (panel != null)
            {
                panel.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The info dialog's view is kept in trackInfoView because onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position. Its OK button and cancel both clear
     * showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        Dialog dialog = null;

        switch (dialogId)
        {
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder =
                        new AlertDialog.Builder(this)
                                .setCancelable(true)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton)
                                    {
                                        showingTrackInfo = false;
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener()
                                {
                                    @Override
                                    public void onCancel(DialogInterface dialog)
                                    {
                                        showingTrackInfo = false;
                                    }
                                });

                dialog = builder.create();

                break;
            }
            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner cancels the running fetch and removes the dialog, so the
                // next showDialog builds a fresh one and runs onPrepareDialog again.
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                if (trackInfoTask != null)
                                {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        });
                return progressDialog;
            }
            default:
            {
                dialog = super.onCreateDialog(dialogId);
                break;
            }
        }

        return dialog;
    }

    /**
     * Runs before every display of a dialog, which makes it the place both to fill the info view
     * and to start a fetch.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId)
        {
            case DIALOG_TRACK_INFO:
            {
                // Only a dialog that is meant to be showing and has an inflated view is filled.
                if (!showingTrackInfo || trackInfoView == null)
                    break;

                // The header falls back to track_has_no_title. Each optional section below shows
                // its heading, divider line and text only for a non-empty value; otherwise all
                // three are hidden, so no empty heading remains.
                String header = trackInfoTitle != null && trackInfoTitle.length() > 0
                        ? trackInfoTitle : getString(R.string.track_has_no_title);
                TextView textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    textView.setText(header);
                }

                // Artist
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                // Album
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                // Year
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                // ShoutCast
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                // Description
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // Set the scroll position
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after the new text is laid out;
                            // scrolling now would be clamped to the old content height.
                            scrollView.post(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                scrollView.scrollTo(0, trackInfoScrollY);
                                            }
                                        }
                            );
                        }
                    }
                }
                else
                {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                break;
            }
            case DIALOG_GETTING_TRACK_INFO:
            {
                // A live stream with a new-looking URL gets an HTML status fetch reported through
                // AudioPlaylistListener, while the last bad URL gets empty station info at once.
                // Local non-live items are opened as assets under the playlist folder and read by
                // AssetInfoTask; the rest go to RemoteInfoTask with their URL. The task is kept in
                // trackInfoTask so cancel and onDestroy can stop it.
                final AudioItem pendingItem = pendingTrackItem;
                if (pendingItem != null)
                {
                    if (pendingItem.mediaType.isLive())
                    {
                        // A live stream is fetched only when its URL differs from lastBadStatusPageUrl.
                        // Otherwise the dialog is filled with empty station info.
                        if (mayHaveStatusPage(pendingItem.url))
                        {
                            pendingTrackItem = pendingItem;
                            HtmlLoadTask htmlTask = new HtmlLoadTask(new AudioPlaylistListener(this, pendingItem));
                            trackInfoTask = htmlTask;
                            htmlTask.execute(new String[]{pendingItem.url});
                        }
                        else
                        {
                            showTrackInfo(pendingItem, StationInfo.empty());
                        }
                    }
                    else
                    {
                        pendingTrackItem = pendingItem;
                        TrackCallback callback = new TrackInfoCallback(this, pendingItem);
                        if (pendingItem.isLocal())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoTask = assetTask;
                            try
                            {
                                String from = pendingItem.url;
                                // A dialog restored after a rotation comes before the playlist
                                // is loaded again; the asset is then not found.
                                final String path = playlist != null ? playlist.folder : null;
                                // For example, folder "tracks" and URL "a.mp3" open the asset
                                // "tracks/a.mp3"; a null or empty folder leaves the URL as it is.
                                if (path != null && !"".equals(path))
                                    from = path + "/" + from;
                                AssetFileDescriptor afd = getAssets().openFd(from);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null)
                                {
                                    // A missing asset still ends in the info dialog, with the
                                    // item's own title and description.
                                    handler.post(new TrackReadyRunnable(this, pendingItem));
                                }
                            }
                        }
                        else
                        {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{pendingItem.url});
                        }
                    }
                }
                else if (handler != null)
                {
                    // With nothing pending, the progress dialog is removed on a later pass of the
                    // main thread, after the current showDialog call returns, with a toast.
                    handler.post(new TrackInfoErrorRunnable(this));
                }
                break;
            }
        }
    }

    /**
     * Clears the fetch state at once, then on the main thread replaces the spinner with the info
     * dialog. Without station info the item's title stands alone; with it, the stream's title
     * follows after a blank line, as in "Station", blank line, "Song", and status, listener counts
     * and bitrate are listed one per line. Artist, album and year are blanked, and the dialog
     * opens at its top.
     */
    void showTrackInfo(final AudioItem item, final StationInfo info)
    {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The spinner is removed rather than dismissed, so the next request builds it
                    // afresh.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    if (info == null || info == StationInfo.empty())
                    {
                        // Probably has no track info so just use the title from the item
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        String newLine = System.getProperty("line.separator");
                        String title = info.getTitle();
                        trackInfoTitle = title.length() > 0 ?
                                item.title + newLine + newLine + title : item.title;
                        trackInfoShoutcast = getString(info.online != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + newLine +
                                getString(R.string.metadata_current_listeners,
                                        info.listeners, info.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners,
                                        info.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners,
                                        info.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate,
                                        info.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // Must be set before showDialog, because onPrepareDialog fills the view only
                    // while this flag is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    mayHaveStatusPage(item.url);
                }
            });
        }
    }

    /**
     * The fetch is over, so a cancel finds no task and the pending item is no longer saved.
     */
    void clearGettingTrackInfo()
    {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /**
     * The info dialog opens at its top.
     */
    void scrollTrackInfoToTop()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Nothing is left to hide: the caller has already removed the progress dialog.
     */
    void hideTrackInfoLoading()
    {
    }

    /**
     * Runs off the main thread once the cache service connects, reconciling this list's cache
     * entries with files on storage and, when the player is bound, with playback. It reports
     * whether anything changed, and onPostExecute redraws the list only then. onStop cancels it,
     * and both loops check isCancelled before each item.
     */
    final class CacheUpdateTask extends AsyncTask<Object, Integer, Boolean>
    {
        Audio450415 activity;

        @Override
        protected final Boolean doInBackground(Object[] params)
        {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // The storage checks below also require allowDownload, so whenever isWifi returns
                // false they all come out false.
                boolean allowDownload = NetworkPolicy.isWifi();
                boolean allowPrefetch = NetworkPolicy.isPrefetchAllowed();

                if (activity.audioService != null)
                {
                    // Playback state is attributed only to the player's current item, and only
                    // when the player holds this list; for any other list AudioItem.none() is
                    // compared instead.
                    boolean isCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.none();
                    int size = activity.playlist.size();
                    for (int index = 0; index < size && !isCancelled(); index++)
                    {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null)
                        {
                            String url = item.url;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A complete entry whose file check fails is marked incomplete. A
                                // DOWNLOADED but incomplete entry becomes complete when its file
                                // exists and NONE when it does not.
                                if (cacheItem.complete)
                                {
                                    boolean onStorage = allowDownload && activity.audioCacheService != null &&
                                            cacheItem.path != null && cacheItem.path.length() > 0 &&
                                            new File(activity.audioCacheService.getPath(cacheItem.path)).exists();
                                    if (!onStorage)
                                    {
                                        activity.audioCacheService.setComplete(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean onStorage = allowDownload && activity.audioCacheService != null &&
                                            cacheItem.path != null && cacheItem.path.length() > 0 &&
                                            new File(activity.audioCacheService.getPath(cacheItem.path)).exists();
                                    if (onStorage)
                                    {
                                        activity.audioCacheService.setComplete(url, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // With prefetch allowed, queued items that are downloadable and
                                // not live start downloading. A PLAYING or STREAMING mark on
                                // anything other than the player's current item of this list
                                // becomes STOPPED.
                                if (allowPrefetch && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.mediaType.isLive())
                                        activity.audioCacheService.download(item.url);
                                }
                                else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING)
                                {
                                    if (!isCurrent || !isCurrentItem)
                                    {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item then gets STREAMING or PLAYING while playing,
                            // chosen by the player's streaming flag, or PAUSED; a stopped player
                            // leaves its status alone.
                            if (isCurrent && isCurrentItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setStatus(url,
                                                CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(url,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a player only the file checks run, and no playback status is
                    // touched.
                    int size = activity.playlist.size();
                    for (int index = 0; index < size && !isCancelled(); index++)
                    {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null)
                        {
                            String url = item.url;
                            if (activity.audioCacheService.hasItem(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.complete)
                                {
                                    boolean onStorage = allowDownload && activity.audioCacheService != null &&
                                            cacheItem.path != null && cacheItem.path.length() > 0 &&
                                            new File(activity.audioCacheService.getPath(cacheItem.path)).exists();
                                    if (!onStorage)
                                    {
                                        activity.audioCacheService.setComplete(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean onStorage = allowDownload && activity.audioCacheService != null &&
                                            cacheItem.path != null && cacheItem.path.length() > 0 &&
                                            new File(activity.audioCacheService.getPath(cacheItem.path)).exists();
                                    if (onStorage)
                                    {
                                        activity.audioCacheService.setComplete(url, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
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
         * A cancelled task, or one that changed nothing, leaves the list as it is.
         */
        @Override
        protected final void onPostExecute(Boolean changed)
        {
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Receives both SetRingtoneService outcomes and takes no action on either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.privoto.acc.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.privoto.acc.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Every broadcast is dropped unless the player holds this playlist.
            if (!isPlayingCurrentPlaylist())
            {
                return;
            }

            if ("com.privoto.acc.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.privoto.acc.extra.STATE");

                intent.getIntExtra("com.privoto.acc.extra.PLAYER_TYPE", 0);

                // Preparing shows the new title, the pause button and a reset position; Playing
                // runs a full updateControls; Paused starts the blinking time; Stopped resets the
                // position and blanks the title unless no_track is shown. The list is redrawn
                // after any state so row indicators follow.
                switch (AudioService.PlayerState.valueOf(state))
                {
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getCurrentTitle());
                        }

                        updatePlayPauseButtons(true);
                        stopTimeBlink();

                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");

                        break;
                    }
                    case Playing:
                    {
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    }
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null) timeBlinker.start();
                        break;
                    }
                    case Stopped:
                    {
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    }
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.privoto.acc.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.privoto.acc.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.privoto.acc.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty text becomes no_track. While the player is stopped, new text blanks the
                // title when something other than no_track is showing; when no_track is showing,
                // the new text replaces it.
                String info = intent.getStringExtra("com.privoto.acc.extra.NOW_PLAYING_TEXT");
                if (info == null || info.length() == 0)
                    info = getString(R.string.no_track);
                else if (audioService != null && audioService.getPlayerState() ==
                        AudioService.PlayerState.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        info = "";
                }
                setTrackTitle(info);
            }
            else if ("com.privoto.acc.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.privoto.acc.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title; without a message the title stays.
                String info = intent.getStringExtra("com.privoto.acc.extra.ERROR_MESSAGE");
                if (info != null)
                {
                    setTrackTitle(info);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.privoto.acc.Audio450415.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // isCurrent is taken before the local list is replaced, so it tells whether the
                // player had no list or held the old local one.
                boolean isCurrent = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands its result over through a static slot, and a null slot leaves
                // the screen as it was. The stored modes are applied over whatever the loaded list
                // carried; the list is then synced with the player, shown, and saved back.
                Playlist pendingPlaylist = Audio450415_PlaylistManager.getCurrentPlaylist();
                if (pendingPlaylist != null)
                {
                    playlist = pendingPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();

                    if (isCurrent)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startTrackIndex = 0;
                    }

                    updateControls();

                    // After a load the time text starts blinking at once if the player is paused
                    // on this list, just as it does after the player connects.
                    if (audioService != null && isPlayingCurrentPlaylist())
                    {
                        AudioService.PlayerState state = audioService.getPlayerState();
                        if (state == AudioService.PlayerState.Paused)
                        {
                            if (timeBlinker != null)
                                timeBlinker.start();
                        }
                    }
                }
            }
            else if ("com.privoto.acc.Audio450415.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No stored list means the manager must build one, so an expansion starts.
                expandPlaylist();
            }
            else if ("com.privoto.acc.Audio450415.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Handled like a load but without saving here, since the expand intent asked the
                // manager to save; the spinner stops whether or not a list arrived.
                boolean isCurrent = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist pendingPlaylist = Audio450415_PlaylistManager.getCurrentPlaylist();
                if (pendingPlaylist != null)
                {
                    playlist = pendingPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isCurrent)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startTrackIndex = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.privoto.acc.Audio450415.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.privoto.acc.Audio450415.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // A status name that matches no constant makes valueOf throw; ERROR_LOADING and
                // ERROR_SAVING change nothing.
                String value = intent.getStringExtra("com.privoto.acc.PlaylistManager.extra.STATUS");
                if (value != null)
                {
                    switch (PlaylistStatus.valueOf(value))
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            // With no playlist yet, the unexpanded one the expand started from is taken.
                            if (playlist == null)
                                onReceive(context, new Intent(
                                        "com.privoto.acc.Audio450415.PlaylistManager.broadcast.PLAYLIST_EXPANDED"));
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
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
        }
    }

    /**
     * The binder holds a reference to the service. After binding, the controls refresh and a
     * player paused on this list sets the time blinking. A non-empty player list that is the same
     * playlist replaces the local one and its adapter content; otherwise the player receives the
     * local list. A pending autoplay then starts, and the icons show the stored modes.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        /**
         * @param name A ComponentName object identifying the audio service that is connecting
         * @param binder The service binder
         */
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioService = (AudioService) ((ServiceBinder) binder).service.get();

            serviceBound = true;

            updateControls();

            if (audioService != null && isPlayingCurrentPlaylist())
            {
                AudioService.PlayerState state = audioService.getPlayerState();
                if (state == AudioService.PlayerState.Paused)
                {
                    if (timeBlinker != null)
                        timeBlinker.start();
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // Keep the audio service's copy, which holds the position being played
                        playlist = servicePlaylist;
                        audioService.startTrackIndex = 0;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startTrackIndex = 0;
                    audioService.setAutoStart(false);
                }

                // A track from the launching intent takes precedence over pendingAutoPlay; both
                // are cleared so a later refreshPlaylistView does not start playback again.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay)
                {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
       }

        /**
         * @param name A ComponentName object identifying the audio service that is disconnecting
         */
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * The shared cache file is switched to first and this screen's cache file is merged into it;
     * only then does the reconcile task start, and it is kept so onStop can cancel it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        /**
         * @param name A ComponentName object identifying the cache service that is connecting
         * @param binder The service binder
         */
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheServiceBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio450415_cache.dat");
            cacheUpdateTask = new CacheUpdateTask();
            // The task reads the activity only through this field, so it must be set before
            // execute.
            cacheUpdateTask.activity = Audio450415.this;
            cacheUpdateTask.execute();
        }

        /**
         * @param name A ComponentName object identifying the service that is disconnecting
         */
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            cacheLoader = null;
        }
    };

    /**
     * A running info fetch is cancelled, so its result handler does not run once the screen is
     * destroyed.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
             trackInfoTask.cancel(true);
             trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    // Toggles the current time view to make it blink while playback is paused
    private BlinkController timeBlinker = new BlinkController(
        new Runnable()
        {
            @Override
            public void run()
            {
                // Nothing happens until the time view has been looked up; each tick flips
                // blinkState, so the time alternates between visible and invisible.
                if (timeCurrentView != null)
                {
                    timeCurrentView.setVisibility(
                            blinkState ? View.VISIBLE : View.INVISIBLE);
                    blinkState = !blinkState;
                }
            }
        });
}
