/*
 * Shows a playlist of audio tracks with transport controls, and drives playback through a bound
 * AudioService and downloads through a bound AudioCacheService. onCreate either builds the
 * playlist at once from resource arrays or asks Audio450418_PlaylistManager to load or expand it.
 * The manager's local broadcasts then hand the result to PlaylistManagerReceiver, which syncs it
 * into the service and refreshes the RecyclerView. onStart binds both services and registers three
 * local receivers, and onStop undoes this and saves the playlist. Row context menus encode the
 * track index as the item id and the action as the group id. Setting a track as a ringtone,
 * notification or alarm sound passes through a write-settings step and a storage-permission step,
 * which share pendingRequestCode and pendingTrackIndex.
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

public class Audio450418 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Each receiver is registered in onStart and unregistered and set to null in onStop, so a
	 * non-null value means it is currently registered and onStart does not register it a second
	 * time.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private TextView totalTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView currentTimeView;
	private TextView titleView;
	private CacheStatusListener cacheListener;
	/**
	 * Last text passed to setTrackTitle. It is kept in the saved instance state and compared with
	 * R.string.no_track to decide whether the service's title may replace what is shown.
	 */
	private String statusText;
	private View trackInfoView;
	/**
	 * Refresh menu item. It is null until onCreateOptionsMenu finds it while refreshNeeded is set,
	 * and startRefreshSpin defers the spinner while it is null.
	 */
	private MenuItem refreshItem;
	/**
	 * Feature switches for menu entries. Each context-menu action checks its flag again when
	 * selected, not only when the menu is built.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareInContextMenu = true;
	private boolean shareInMenuEnabled = true;
	/**
	 * Text for the track info dialog. showTrackInfo fills it, onPrepareDialog reads it, and the
	 * saved instance state carries it across restarts.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Background fetch for the track info dialog that is currently running. It is cancelled when
	 * the progress dialog is cancelled or the activity is destroyed.
	 */
	MetadataTask metadataTask;
	/**
	 * Track whose info is being fetched. It is saved as a Parcelable so that a recreated activity
	 * knows a fetch was pending, and it is cleared once the fetch ends.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * mayHaveStatusPage answers false for this URI, so live-stream info skips the station query.
	 * It is volatile so that a write from any thread is seen by the UI thread that reads it.
	 */
	volatile String lastBadStatusPageUrl;
	/**
	 * True while the track info dialog is open. Its OK button and its cancel clear it, and
	 * onSaveInstanceState records the scroll position only while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * Set when a refresh spin was requested before the refresh menu item existed, so that
	 * onCreateOptionsMenu starts the spinner once the item is there. It is saved across restarts.
	 */
	private boolean progressActive;
	private boolean configRetained;
	/**
	 * Whether the options menu keeps the refresh item. onCreate sets it only for a playlist that
	 * needs expansion.
	 */
	private boolean refreshNeeded;
	/**
	 * Result of Playlist.requiresExpansion for the track resources. Such playlists are loaded,
	 * saved and expanded through the playlist manager service instead of being built in place.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the first track is played once both the playlist and the service are available.
	 * onCreate clears it.
	 */
	private boolean playFirstOnLoad;
	/**
	 * Playlist shown in the list. When the service already holds the same tracks, this field is
	 * replaced by the service's instance, so changes through either reference reach the same
	 * object.
	 */
	private Playlist playlist;
	/**
	 * Started each time the cache service connects, and cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * A sound request that is waiting for a permission answer: a STORAGE_PERMISSION_FOR_* code and
	 * a track index, both -1 when nothing is pending. They survive the round trips to the settings
	 * screen and to the permission dialog.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * -1 until onCreate resolves it through AppNameResolver. It supplies the share text when no
	 * track title is available.
	 */
	int appNameRes = -1;
	private PlayerType playerType = PlayerType.STREAM; // player type currently in use
	/**
	 * Tint colours as ARGB with alpha 0xdf, until applyTheme replaces them. primaryColor marks an
	 * active state and secondaryColor an inactive shuffle or repeat indicator.
	 */
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;

	private static boolean alwaysEnabled = true;

	/**
	 * audioService is set in playerConnection.onServiceConnected. serviceBinding is true from
	 * bindService until onStop, and serviceBound once connected. onStop unbinds when either flag
	 * is set, so a bind still in progress is released as well.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Set by cacheConnection. Code that uses the cache service falls back to starting it with an
	 * intent when this is null.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * Ids of the managed dialogs. Preparing DIALOG_GETTING_TRACK_INFO starts the fetch, and
	 * DIALOG_TRACK_INFO shows its result.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Request codes for the storage permission. They are also the pendingRequestCode values that
	 * select the sound type.
	 */
	private static final int STORAGE_PERMISSION_FOR_RINGTONE = 1;
	private static final int STORAGE_PERMISSION_FOR_NOTIFICATION = 2;
	private static final int STORAGE_PERMISSION_FOR_ALARM = 3;
	/**
	 * Request code for the system write-settings screen, checked in onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	// Context menu groups of the track list.
	private static final int RINGTONE_MENU_GROUP = 1;
	private static final int NOTIFICATION_SOUND_MENU_GROUP = 2;
	private static final int ALARM_SOUND_MENU_GROUP = 3;
	private static final int SHARE_MENU_GROUP = 4;
	private static final int TRACK_INFO_MENU_GROUP = 6;
	/**
	 * Further group ids, handled in onContextItemSelected with the track index as item id, for
	 * playback, download and cache actions.
	 */
	private static final int MENU_ITEM_PLAY_AND_DOWNLOAD_TRACK = 11;
	private static final int MENU_ITEM_DOWNLOAD_TRACK = 12;
	private static final int MENU_ITEM_CANCEL_DOWNLOAD_TRACK = 13;
	private static final int MENU_ITEM_GOTO_TRACK = 14;
	private static final int MENU_ITEM_PLAY_TRACK = 15;
	private static final int MENU_ITEM_PAUSE = 16;
	private static final int MENU_ITEM_STOP = 17;
	private static final int MENU_ITEM_REWIND_TRACK = 18;
	private static final int MENU_ITEM_DELETE_DOWNLOADED_TRACK = 19;

	/**
	 * Visibility that the next blink tick applies to the current time view. Each tick toggles it.
	 */
	private boolean blinkVisible = false;
	private int toolbarColor;

	// Maximum age we allow for a saved playlist to reach before re-expanding
	// that playlist.
	private static final long MAX_SAVED_PLAYLIST_AGE_MILLISECS = (1000 * 60 * 60 * 24);

	/**
	 * The no-argument Handler binds to the looper of the thread that creates the activity, the UI
	 * thread, so posted runnables run there.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * Reused by showToast, so a new message replaces the text of the toast on screen rather than
	 * queueing another one.
	 */
	private Toast toast = null;
	private int displayRotation = -1;

	// The playlist index of the track to start playing as soon as the playlist is ready.
	private int autoPlayTrack = -1;

	// Organizes info about the current or selected track into something that can be displayed
	// to a user.
	private String formatTrackTitle(AudioItem trackItem)
	{
		// Example: title "Song", album "Live" and year "1999" give "Song (Live, 1999)", followed
		// by a space and the URI if it is shareable, all placed into R.string.listening_to. With
		// no title the URI alone is used, never twice. With neither title nor URI the result is
		// empty, so callers can fall back to the app's name.
		String title = "";
		if (trackItem != null)
		{
			if (trackItem.title != null && trackItem.title.length() > 0)
			{
				title = trackItem.title;
				String album = trackItem.album;
				String artist = trackItem.artist;
				// The value shown after album and artist is read from the item's genre field.
				String year = trackItem.genre;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasAlbum || hasArtist || hasYear)
				{
					title += " (";
					if (hasAlbum)
					{
						title += album;
						if (hasArtist) title += ", " + artist;
						if (hasYear) title += ", " + year;
					}
					else if (hasArtist)
					{
						title += artist;
						if (hasYear) title += ", " + year;
					}
					else if (hasYear)
						title += year;
					title += ")";
				}
				if (trackItem.hasUrl())
				{
					if (title.length() > 0) title += " ";
					title += trackItem.url;
				}
			}
			else if (trackItem.url != null && trackItem.url.length() > 0)
				title = trackItem.url;
		}
		return title.length() == 0 ? title : getString(R.string.listening_to, title);
	}

	// Sets the track as a sound once writing to external storage is allowed, asking for that permission first if needed.
	private void runWithStoragePermission(final int requestCode, final int trackIndex)
	{
		// The pair is stored first because, when a request is needed, the answer arrives later in
		// onRequestPermissionsResult, which reads pendingTrackIndex.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// The user denied permission before, so explain why it is needed before asking again.
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									// The request uses the stored code, so
									// onRequestPermissionsResult routes the answer back to the
									// same sound type.
									ActivityCompat.requestPermissions(Audio450418.this,  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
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
				return;
			}
			// No explanation is needed, so the request goes straight to the system dialog. Its
			// answer arrives in onRequestPermissionsResult.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			return;
		}

		// Permission is already held, so the sound is set now. Example: requestCode 2 selects
		// RingtoneManager.TYPE_NOTIFICATION.
		switch (requestCode)
		{
			case STORAGE_PERMISSION_FOR_RINGTONE:
				setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case STORAGE_PERMISSION_FOR_NOTIFICATION:
				setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case STORAGE_PERMISSION_FOR_ALARM:
				setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
		}
		// Clearing marks that no request is pending, so a later settings result does not run it
		// again.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	// Asks the playlist manager to load the saved playlist, passing the maximum age it may have.
	private void loadPlaylistIfStale(long maxAgeMillisecs)
	{
		// PlaylistManagerReceiver handles the answers: PLAYLIST_LOADED installs the loaded
		// playlist and PLAYLIST_NOT_LOADED starts an expansion from resources.
		Intent msgIntent = new Intent("com.privoto.acc.Audio450418.PlaylistManager.action.LOAD", null, this, Audio450418_PlaylistManager.class);
		msgIntent.putExtra("com.privoto.acc.PlaylistManager.extra.FILENAME", "Audio450418_playlist.json");
		msgIntent.putExtra("com.privoto.acc.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(msgIntent);
	}

	// Shows track info on the UI thread.
	void showTrackInfo(final AudioItem trackItem, final StationInfo stationInfo)
	{
		// Clearing these first means that a cancel of the progress dialog in the meantime finds no
		// task. Posting to uiHandler lets this method be called from any thread, while the dialog
		// work runs on the UI thread.
		metadataTask = null;
		gettingTrackInfo = null;
		if (uiHandler != null) uiHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				removeDialog(DIALOG_GETTING_TRACK_INFO);
				// StationInfo.empty() is compared by reference, so passing it takes the
				// plain-title branch, just as null does.
				if (stationInfo != null && stationInfo != StationInfo.empty())
				{
					String newlineSequence = System.getProperty("line.separator");
					// Example: track title "Song" and station title "Radio" give "Song", two line
					// separators, then "Radio". An empty station title leaves just "Song".
					trackInfoTitle = (stationInfo.getTitle().length() > 0) ?
							trackItem.title + newlineSequence + newlineSequence + stationInfo.getTitle() :
							trackItem.title;
					// Five lines, joined with the platform line separator: online or offline
					// status, current and unique listeners, peak listeners, maximum listeners and
					// bitrate.
					trackInfoShoutcast =
							getString(stationInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newlineSequence +
							getString(R.string.metadata_current_listeners, stationInfo.listeners, stationInfo.uniqueListeners) + newlineSequence +
							getString(R.string.metadata_peak_listeners, stationInfo.peakListeners) + newlineSequence +
							getString(R.string.metadata_max_listeners, stationInfo.maxListeners) + newlineSequence +
							getString(R.string.metadata_bitrate, stationInfo.bitrate);
				}
				else
				{
					trackInfoTitle = trackItem.title;
					trackInfoShoutcast = "";
				}
				// Album, artist and year are always blank on this path, so onPrepareDialog hides
				// those rows.
				trackInfoAlbum = "";
				trackInfoArtist = "";
				trackInfoYear = "";
				trackInfoDescription = trackItem.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				// showDialog runs onCreateDialog the first time and onPrepareDialog every time,
				// which fills the views from the fields just set.
				showDialog(DIALOG_TRACK_INFO);
				mayHaveStatusPage(trackItem.url);
			}
		});
	}

	// The fetch is over: a cancel of the progress dialog finds no task, and no pending item is saved.
	void resetTrackInfo()
	{
		metadataTask = null;
		gettingTrackInfo = null;
	}

	// The track info dialog opens scrolled to the top.
	void scrollTrackInfoToTop()
	{
		trackInfoScrollY = 0;
	}

	// Nothing to hide: the caller has already removed the progress dialog, the only loading indicator.
	void hideTrackInfoLoading()
	{
	}

	/**
	 * True for any non-null URI except the one recorded in lastBadStatusPageUrl. A null URI never
	 * counts as having a page.
	 */
	private boolean mayHaveStatusPage(String url)
	{
		return (url != null && !(url.equals(lastBadStatusPageUrl)));
	}

	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			// SHUFFLE only recolours the current drawable with primaryColor. Every other mode
			// resets the shuffle drawable and tints it with secondaryColor.
			switch (mode)
			{
				case SHUFFLE:
					shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
	{
		// The mode goes to the local playlist and to the service's playlist, which may be the same
		// object after onServiceConnected adopted it.
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			// After the local shuffle, the service playlist is shuffled only when isSameContent
			// reports that it differs from the freshly shuffled local playlist. With no local
			// playlist it is always shuffled.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.isSameContent(playlist) : true))
				servicePlaylist.shuffle();
		}
		updateShuffleIcon(mode);
		// Stored under PLAYLIST_MODE so that getShuffleMode returns it on later starts. commit
		// writes synchronously before the toast.
		SharedPreferences prefs = getPrefs();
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
			showToast(message);
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView repeatIcon = findViewById(R.id.indicator_repeat);
		if (repeatIcon != null)
		{
			// ONE_TRACK swaps in the repeat-one drawable with primaryColor. ALL_TRACKS uses the
			// plain drawable with primaryColor, and OFF and any other mode use it with
			// secondaryColor.
			switch (mode)
			{
				case OFF:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		// The service gets the mode through its setter and the local playlist through its field.
		// The icon and the REPEAT_MODE preference then follow.
		if (audioService != null) audioService.setRepeatMode(mode);
		if (playlist != null) playlist.repeatMode = mode;
		updateRepeatIcon(mode);
		SharedPreferences prefs = getPrefs();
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
			showToast(message);
	}

	/**
	 * Both buttons share one click listener, which tells them apart by which: BUTTON_POSITIVE or
	 * BUTTON_NEGATIVE. Dismissal by back or by an outside touch goes to the cancel listener
	 * instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create()
			.show();
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// A playing service counts only while it plays this activity's playlist; otherwise the
		// play button shows. When both buttons exist, exactly one of them is visible.
		playing = playing && isPlayingCurrentPlaylist();

		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (playing) playButton.setVisibility(View.GONE);
			else playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (playing) pauseButton.setVisibility(View.VISIBLE);
			else pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Stores the pending request, then on OK opens the system write-settings screen for this
	 * package. onActivityResult continues with the storage step if the permission was granted, and
	 * Cancel or back drops the request.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex)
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
						case DialogInterface.BUTTON_POSITIVE:
							Intent goToSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							goToSettings.setData(Uri.parse("package:com.privoto.acc"));
							startActivityForResult(goToSettings, REQUEST_WRITE_SETTINGS);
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

	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			// The toast is created once, with empty text, and reused after that.
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * A primaryColor of -1 means the colour is taken from the toolbar theme; without such a theme
	 * the field keeps its previous value. secondaryColor is derived from it through
	 * ThemeUtils.adjustColor, or equals it when there is no toolbar theme. Play, pause, previous,
	 * next, the title and the times get the primary tint, and the shuffle and repeat indicators
	 * the secondary one.
	 */
	private void applyTheme(int primaryColor)
	{
		if (primaryColor == -1)
		{
			int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				primaryColor = ThemeUtils.getToolbarColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				this.primaryColor = primaryColor;
			}
		}
		else this.primaryColor = primaryColor;

		this.secondaryColor = this.primaryColor;
		int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
			this.secondaryColor = ThemeUtils.adjustColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.primaryColor);

		ImageView icon = findViewById(R.id.play);
		if (icon != null) icon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		icon = findViewById(R.id.pause);
		if (icon != null) icon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

		TextView playerLabel = findViewById(R.id.track_title);
		if (playerLabel != null) playerLabel.setTextColor(this.primaryColor);
		playerLabel = findViewById(R.id.time_current);
		if (playerLabel != null) playerLabel.setTextColor(this.primaryColor);
		icon = findViewById(R.id.prev);
		if (icon != null) icon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		icon = findViewById(R.id.next);
		if (icon != null) icon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		icon = findViewById(R.id.indicator_shuffle);
		if (icon != null) icon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		icon = findViewById(R.id.indicator_repeat);
		if (icon != null) icon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);

		playerLabel = findViewById(R.id.time_total);
		if (playerLabel != null) playerLabel.setTextColor(this.primaryColor);
	}

	/**
	 * Checks run in this order: storage mounted, a playlist, a valid index, not a live stream, and
	 * a phone radio for ringtones. Each failure shows a long toast and stops. Otherwise
	 * SetRingtoneService receives the item, the playlist folder and the sound type.
	 */
	private void setTrackAsSound(final int trackIndex, final int type)
	{
		String storageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(storageState))
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (item != null)
				{
					if (item.mediaType.isLive())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}

					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent serviceIntent = new Intent(this, SetRingtoneService.class);
					serviceIntent.putExtra("com.privoto.acc.SetRingtoneService.AUDIO_ITEM", item);
					serviceIntent.putExtra("com.privoto.acc.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					serviceIntent.putExtra("com.privoto.acc.SetRingtoneService.RINGTONE_TYPE", type);
					startService(serviceIntent);
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
	}

	private void setTotalTime(String totalTime)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(totalTime);
	}

	@Override
	public final void onItemClick(int trackIndex)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if(trackIndex < 0) return;
		playTrack(trackIndex);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int trackIndex)
	{
		// Each item's id is the track index and its group is the action, and onContextItemSelected
		// decodes both. Track info needs a non-null item, while the sound and share entries only
		// need a valid index.
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(TRACK_INFO_MENU_GROUP, trackIndex, 0, R.string.audio_context_menu_track_info);
			}
			else menu.setHeaderTitle(R.string.audio_context_menu_title);
			// The ringtone entry needs a phone radio as well as its flag. hasTelephony also says
			// yes when no TelephonyManager is available.
			if (ringtoneAllowed && hasTelephony())
				menu.add(RINGTONE_MENU_GROUP, trackIndex, 0, R.string.audio_context_menu_ringtone);
			if (notificationAllowed)
				menu.add(NOTIFICATION_SOUND_MENU_GROUP, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			if (alarmAllowed)
				menu.add(ALARM_SOUND_MENU_GROUP, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			if (shareInContextMenu)
				menu.add(SHARE_MENU_GROUP, trackIndex, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio450418_activity_title);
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
		return parentChecker.isReachable(this, "material");
	}

    @Override
    protected boolean isToolbarEnabled()
    {
 	    return true;
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Return from the write-settings screen. If the permission is now granted, the stored
		// request moves on to the storage permission step; otherwise it is dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					runWithStoragePermission(pendingRequestCode, pendingTrackIndex);
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
			if (id == R.id.play)
			{
				// Hands the local playlist to the service, then starts the service with the play
				// action and the current index, or 0 with no playlist. Without a connected service
				// the click does nothing.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startTrackIndex = 0;
					Intent msgIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					msgIntent.putExtra("com.privoto.acc.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					msgIntent.putExtra("com.privoto.acc.extra.PLAYER_TYPE", 0);
					startService(msgIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent msgIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(msgIntent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent msgIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(msgIntent);
				}
			}
			else if (id == R.id.prev)
			{
				// When the service plays this playlist, it moves to the previous track. Otherwise
				// only the local selection moves, and the list redraws to show it.
				if (isPlayingCurrentPlaylist())
				{
					Intent msgIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(msgIntent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.next)
			{
				// Same choice as for previous: the service advances when it plays this playlist,
				// otherwise only the local selection advances, for a manual reason.
				if (isPlayingCurrentPlaylist())
				{
					Intent msgIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(msgIntent);
				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Toggles between SEQUENTIAL and SHUFFLE, going by the stored preference rather
				// than the playlist's field.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat)
			{
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
				// step.
				switch (getRepeatMode())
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
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the track index and the group id is the action, as set up in
		// onCreateContextMenu.
		int index = item.getItemId();
		// NO_POSITION (-1) carries no row index, so the item is left to the superclass.
		if(index == RecyclerView.NO_POSITION)
		{
			return super.onContextItemSelected(item);
		}
		else
		{
			switch (item.getGroupId())
			{
				case TRACK_INFO_MENU_GROUP:
					if (playlist != null)
					{
						AudioItem trackItem = playlist.getItem(index);
						if (trackItem != null)
						{
							trackItem.mediaType.isLive();
							// The fetch itself starts in onPrepareDialog for
							// DIALOG_GETTING_TRACK_INFO, which reads gettingTrackInfo.
							gettingTrackInfo = trackItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				case RINGTONE_MENU_GROUP:
					if (ringtoneAllowed)
					{
						// The write-settings permission is handled first and the storage
						// permission second. Both must be held before setTrackAsSound runs.
						if (canWriteSettings()) runWithStoragePermission(STORAGE_PERMISSION_FOR_RINGTONE, index);
						else requestWriteSettingsPermission(STORAGE_PERMISSION_FOR_RINGTONE, index);
					}
					break;
				case NOTIFICATION_SOUND_MENU_GROUP:
					if (notificationAllowed)
					{
						if (canWriteSettings()) runWithStoragePermission(STORAGE_PERMISSION_FOR_NOTIFICATION, index);
						else requestWriteSettingsPermission(STORAGE_PERMISSION_FOR_NOTIFICATION, index);
					}
					break;
				case ALARM_SOUND_MENU_GROUP:
					if (alarmAllowed)
					{
						if (canWriteSettings()) runWithStoragePermission(STORAGE_PERMISSION_FOR_ALARM, index);
						else requestWriteSettingsPermission(STORAGE_PERMISSION_FOR_ALARM, index);
					}
					break;
				case SHARE_MENU_GROUP:
					if (shareInContextMenu)
					{
						Intent shareIntent = null;
						if (playlist != null)
						{
							AudioItem trackItem = playlist.getItem(index);
							if (trackItem != null)
							{
								// Falls back to the app name when formatTrackTitle gives an empty
								// string, so the shared text is never blank.
								String title = formatTrackTitle(trackItem);
								if (title.length() == 0) title = getString(R.string.listening_to, AppNameResolver.resolve(this, appNameRes));
								shareIntent = new Intent(android.content.Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, title);
							}
							else
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
						else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						if (shareIntent != null)
							startActivity(shareIntent);
					}
					break;
				case MENU_ITEM_GOTO_TRACK:
				case MENU_ITEM_PLAY_TRACK:
					playTrack(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case MENU_ITEM_PAUSE:
					// Pause, stop and rewind act on the service only when it holds this playlist
					// and the track is available. Each turns off auto-start before the action.
					if (audioService != null && playlist != null)
					{
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isAvailable(index))
						{
							audioService.startTrackIndex = 0;
							audioService.setAutoStart(false);
							Intent msgIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(msgIntent);
						}
					}
					break;
				case MENU_ITEM_STOP:
					if (audioService != null && playlist != null)
					{
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isAvailable(index))
						{
							audioService.startTrackIndex = 0;
							audioService.setAutoStart(false);
							Intent msgIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(msgIntent);
						}
					}
					break;
				case MENU_ITEM_REWIND_TRACK:
					if (audioService != null && playlist != null)
					{
						boolean changed = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isAvailable(index))
						{
							audioService.startTrackIndex = 0;
							audioService.setAutoStart(false);
							// Rewind seeks the service to 0 and resets the cached progress for the
							// track's URI. For a track outside the service's playlist, only the
							// cached progress is reset. The list redraws if either happened.
							audioService.seekTo(0);
							if (cacheService != null)
								cacheService.setProgress(playlist.getUrl(index), 0);
							changed = true;
						}
						else if (cacheService != null)
						{
							cacheService.setProgress(playlist.getUrl(index), 0);
							changed = true;
						}
						if (changed)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) adapter.notifyDataSetChanged();
						}
					}
					break;
				case MENU_ITEM_DOWNLOAD_TRACK:
					if (playlist != null)
					{
						AudioItem curItem = playlist.getItem(index);
						if (curItem != null)
						{
							// Live streams and tracks that cannot be downloaded are skipped. A
							// bound cache service is called directly; otherwise it is started with
							// a DOWNLOAD intent and AUTOPLAY false.
							if (curItem.isDownloadable() && !curItem.mediaType.isLive())
							{
								if (cacheService != null)
								{
									cacheService.download(curItem.url);
								}
								else
								{
									Intent msgIntent = new Intent("com.privoto.acc.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									msgIntent.putExtra("com.privoto.acc.extra.FROM_URI", curItem.url);
									msgIntent.putExtra("com.privoto.acc.extra.AUTOPLAY", false);
									startService(msgIntent);
								}
							}
						}
					}
					break;
				case MENU_ITEM_CANCEL_DOWNLOAD_TRACK:
					if (playlist != null && cacheService != null)
					{
						// Cancelling needs the bound cache service; without it nothing is sent.
						AudioItem curItem = playlist.getItem(index);
						if (curItem != null)
							cacheService.cancelDownload(curItem.url);
					}
					break;
				case MENU_ITEM_PLAY_AND_DOWNLOAD_TRACK:
					if (playlist != null)
					{
						AudioItem curItem = playlist.getItem(index);
						if (curItem != null)
						{
							if (curItem.isDownloadable() && !curItem.mediaType.isLive())
							{
								// Builds a PLAY intent for AudioService with the index, playlist
								// id, the manager's action prefix, the title, and a PendingIntent
								// that reloads the playlist file. It is then wrapped as a
								// PendingIntent and passed to the cache service with autoplay on.
								// IdGenerator.next gives each PendingIntent its own request code,
								// so getService with flag 0 does not return an earlier one that
								// differs only in extras.
								int requestId = IdGenerator.next();
								Playlist pl = playlist;
								String title = curItem.title;
								Intent msgIntent = new Intent("com.privoto.acc.audio.action.PLAY", null, this, AudioService.class);
								msgIntent.putExtra("com.privoto.acc.extra.TRACK_INDEX", index);
								msgIntent.putExtra("com.privoto.acc.extra.PLAYER_TYPE", 0);
								if (pl != null)
									msgIntent.putExtra("com.privoto.acc.extra.PLAYLIST_ID", pl.id);
								msgIntent.putExtra("com.privoto.acc.extra.PLAYLIST_MANAGER_PREFIX", Audio450418_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty())
									msgIntent.putExtra("com.privoto.acc.extra.TITLE", title);

								Intent getPlaylistIntent = Audio450418_PlaylistManager.createLoadIntent(this, "Audio450418_playlist.json");
								msgIntent.putExtra("com.privoto.acc.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), getPlaylistIntent, 0));

								PendingIntent playIntent = PendingIntent.getService(this, requestId, msgIntent, 0);
								if (playIntent != null)
								{
									if (cacheService != null)
										cacheService.startDownload(curItem.url, false, true, playIntent);
									else
									{
										Intent cacheMsgIntent = new Intent("com.privoto.acc.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										cacheMsgIntent.putExtra("com.privoto.acc.extra.FROM_URI", curItem.url);
										cacheMsgIntent.putExtra("com.privoto.acc.extra.AUTOPLAY", true);
										cacheMsgIntent.putExtra("com.privoto.acc.extra.AUTOPLAY_INTENT", playIntent);
										startService(cacheMsgIntent);
									}
									getEventName();
									getActivityTitleForAnalytics();
								}
								else
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case MENU_ITEM_DELETE_DOWNLOADED_TRACK:
					if (playlist != null)
					{
						AudioItem curItem = playlist.getItem(index);
						if (curItem != null)
						{
							// A bound cache service deletes the cached file directly; otherwise a
							// DELETE intent starts the service with the URI.
							if (cacheService != null)
								cacheService.deleteCached(curItem.url);
							else
							{
								Intent msgIntent = new Intent("com.privoto.acc.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								msgIntent.putExtra("com.privoto.acc.extra.FROM_URI", curItem.url);
								startService(msgIntent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
		}
		return true;
	}

    @Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// LocalBroadcastManager keeps the broadcasts used by the three receivers inside this app's
		// process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		NetworkPolicy.init(this);

		int pageTitleRes = R.string.Audio450418_activity_title;
		setToolbarTitle(pageTitleRes);

		ViewStub musicControlsStub = findViewById(R.id.music_controls);
		if (musicControlsStub != null)
		{
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated root keeps the id it has in its own layout, which
			// onToolbarSwatchReady looks up.
			musicControlsStub.setInflatedId(View.NO_ID);
			if (musicControlsStub.inflate() == null)
				musicControlsStub.setVisibility(View.GONE);
		}

		if (playButton == null) playButton = findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);

		if (pauseButton == null) pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		ImageButton imageButton = findViewById(R.id.prev);
		if (imageButton != null) imageButton.setOnClickListener(this);
		imageButton = findViewById(R.id.next);
		if (imageButton != null) imageButton.setOnClickListener(this);
		imageButton = findViewById(R.id.indicator_shuffle);
		if (imageButton != null) imageButton.setOnClickListener(this);
		imageButton = findViewById(R.id.indicator_repeat);
		if (imageButton != null) imageButton.setOnClickListener(this);

		// The layout must contain R.id.recycler, because setHasFixedSize is called on it without a
		// null check.
		recyclerView = findViewById(R.id.recycler);

		// use a linear layout manager
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameRes == -1)
			appNameRes = AppNameResolver.resolveId(this);

		// If we are rotating or changing config in a way that causes this activity to be restarted, we want to retain info about
		// the track info that was being shown or fetched.
		final boolean trackInfoNeeded;
		// After a restart the track info fields, the title text, the spinner request and the
		// expansion flags come back from the bundle.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadStatusPageUrl = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoNeeded = gettingTrackInfo != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The saved title is shown again before the service reconnects.
			if (statusText != null) setTrackTitle(statusText);
			progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoNeeded = false;
		}
		Intent intent = getIntent();
		if (intent != null)
		{
			// AutoPlayTrack picks a track to play as soon as both the playlist and the service are
			// ready; -1 means none.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		playFirstOnLoad = false;
		// There are three start paths. If the manager is already loading or expanding, the
		// activity waits for its broadcast. If the playlist needs expansion, the saved copy is
		// loaded. Otherwise the playlist is built here from the resource arrays and shown at once.
		if (Audio450418_PlaylistManager.isLoadingOrExpanding(this))
		{
			if (savedInstanceState == null)
			{
				// Only a fresh start recomputes these values; after a restart the saved ones
				// stand.
				playlistExpandable = Playlist.requiresExpansion(this, R.array.Audio450418_track_types, R.array.Audio450418_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Audio450418_PlaylistManager.isExpanding(this)) startRefreshSpin();
		}
		else
		{
			playlistExpandable = Playlist.requiresExpansion(this, R.array.Audio450418_track_types, R.array.Audio450418_track_files);
			if (playlistExpandable)
			{
				refreshNeeded = true;
				// While track info is shown or being fetched, the allowed age is 0; otherwise it
				// is one day, 1000 * 60 * 60 * 24 = 86,400,000 ms.
				loadPlaylistIfStale(showingTrackInfo || trackInfoNeeded ? 0 : MAX_SAVED_PLAYLIST_AGE_MILLISECS);
			}
			else
			{
				Playlist.Expander expander = new Playlist.Expander(this);
				expander.key = "Audio450418/playlist_876839_686881_450418";
				expander = expander.withResources(this, R.array.Audio450418_track_files, R.array.Audio450418_track_titles,
					R.array.Audio450418_track_descriptions, R.array.Audio450418_track_types);
				expander.playlistType = Playlist.PlaylistType.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerName = this.getClass().getName();
				// refreshPlaylistView runs here before the service is bound, so any auto-play
				// waits for onServiceConnected.
				playlist = expander.build();

				refreshPlaylistView();
			}
		}

		// We want volume controls for music,
		// whether something is playing or not.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.attachBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// The rotation at creation time is recorded in displayRotation.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) displayRotation = display.getRotation();

		// -1 asks applyTheme for the toolbar theme colour, and onToolbarSwatchReady passes a real
		// text colour.
		applyTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				// The view is kept in trackInfoView so that onPrepareDialog and
				// onSaveInstanceState can reach its text and scroll views.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dlg, int position)
						{
							// OK and cancel both clear the flag, so onPrepareDialog stops filling
							// the view and onSaveInstanceState stops recording the scroll
							// position.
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
					})
					.create();
			}
			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog dlg = new ProgressDialog(this);
				dlg.setMessage(getString(R.string.getting_track_info));
				dlg.setIndeterminate(true);
				// Cancelling stops the running fetch and removes the dialog, so the next
				// showDialog creates it again. With no task running, the cancel changes nothing
				// here.
				dlg.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (metadataTask != null)
						{
							metadataTask.cancel(true);
							metadataTask = null;
							gettingTrackInfo = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return dlg;
			}
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is pinned to the toolbar with its icon when enabled, and removed
		// otherwise.
		if (shareInMenuEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		// The refresh item stays only while refreshNeeded is set. A spin requested before the item
		// existed (progressActive) starts now.
		if (refreshNeeded)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (progressActive) startRefreshSpin();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.attachBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
		// Cancelling the fetch keeps it from reporting to a destroyed activity, and the service
		// reference is dropped.
		if (metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// When handled is false, the item also goes to the superclass. The shuffle items always do
		// so after changing the mode; the repeat items do so only when there is no playlist.
		boolean handled = true;
		int id = item.getItemId();
		if(id == R.id.shuffle_mode_off)
		{
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
		}
		else if(id == R.id.shuffle_mode_on)
		{
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
		}
		else if(id == R.id.repeat_mode_off)
		{
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			else
				handled = false;
		}
		else if(id == R.id.repeat_mode_single)
		{
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			else
				handled = false;
		}
		else if(id == R.id.repeat_mode_all)
		{
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			else
				handled = false;
		}
		else if(id == R.id.goto_current_track)
		{
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		}
		else if(id == R.id.refresh)
		{
			// Saves the scroll position and current track, then asks the manager to expand the
			// playlist again from resources.
			savePlaylistState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
		}
		else if(id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent msgIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(msgIntent);
			}
		}
		else if(id == R.id.share)
		{
			// With a track in the service, the text is its title (unless it is the no_track
			// placeholder) plus the current item's URI. Otherwise the local current item is
			// formatted. With neither, the app name is used.
			String title = "";
			if (audioService != null && audioService.hasTrack())
			{
				String serviceTitle = audioService.getCurrentTitle();
				if (serviceTitle != null && serviceTitle.length() > 0 && serviceTitle.equals(getString(R.string.no_track)) == false)
					title = getString(R.string.listening_to, serviceTitle);
				AudioItem trackItem = audioService.getCurrentItem();
				if (trackItem != null && trackItem.hasUrl())
				{
					if (title.length() > 0) title += " ";
					title += trackItem.url;
				}
			}
			else
			{
				if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					title = formatTrackTitle(playlist.getCurrentItem());
				}
			}
			if (title.length() == 0) title = getString(R.string.listening_to, AppNameResolver.resolve(this, appNameRes));
			Intent msgIntent = new Intent(android.content.Intent.ACTION_SEND);
			msgIntent.setType("text/plain");
			msgIntent.putExtra(android.content.Intent.EXTRA_TEXT, title);
			startActivity(msgIntent);
		}
		else
		{
			handled = false;
		}
		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
				return true;
			return false;
		}
		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Scroll position, player state and current track go to this activity's preferences each
		// time it leaves the foreground.
		savePlaylistState();
		configRetained = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				// Each optional field shows its heading, divider and text only when non-empty and
				// hides all three otherwise. The title falls back to track_has_no_title.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView trackInfo;
					trackInfo = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (trackInfo != null)
					{
						trackInfo.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)?
								trackInfoTitle : getString(R.string.track_has_no_title));
					}
					final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					final View artistLine = trackInfoView.findViewById(R.id.artist_line);
					trackInfo = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
						if (trackInfo != null)
						{
							trackInfo.setText(trackInfoArtist);
							trackInfo.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null) artistHeading.setVisibility(View.GONE);
						if (artistLine != null) artistLine.setVisibility(View.GONE);
						if (trackInfo != null) trackInfo.setVisibility(View.GONE);
					}
					final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					final View albumLine = trackInfoView.findViewById(R.id.album_line);
					trackInfo = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
						if (trackInfo != null)
						{
							trackInfo.setText(trackInfoAlbum);
							trackInfo.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null) albumHeading.setVisibility(View.GONE);
						if (albumLine != null) albumLine.setVisibility(View.GONE);
						if (trackInfo != null) trackInfo.setVisibility(View.GONE);
					}
					final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					final View yearLine = trackInfoView.findViewById(R.id.year_line);
					trackInfo = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
						if (trackInfo != null)
						{
							trackInfo.setText(trackInfoYear);
							trackInfo.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null) yearHeading.setVisibility(View.GONE);
						if (yearLine != null) yearLine.setVisibility(View.GONE);
						if (trackInfo != null) trackInfo.setVisibility(View.GONE);
					}
					final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					trackInfo = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
						if (trackInfo != null)
						{
							trackInfo.setText(trackInfoShoutcast);
							trackInfo.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
						if (trackInfo != null) trackInfo.setVisibility(View.GONE);
					}
					final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					trackInfo = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
						if (trackInfo != null)
						{
							trackInfo.setText(trackInfoDescription);
							trackInfo.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							// by using the handler, the scroll will happen after the view is re-initialized, which
							// should allow the scroll to be set to the same relative location as the previous
							// orientation.
							if (scrollView != null)
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
						}
					}
					else
					{
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
						if (trackInfo != null) trackInfo.setVisibility(View.GONE);
					}
				}
				break;
			case DIALOG_GETTING_TRACK_INFO:
				{
					// Runs each time the progress dialog is shown, so it starts the fetch. Live
					// streams query the station page, tracks in the app's assets are read from an
					// asset descriptor, and others are read remotely.
					final AudioItem trackItem = gettingTrackInfo;
					if (trackItem != null)
					{
						if (trackItem.mediaType.isLive())
						{
							// A live stream whose URI equals lastBadStatusPageUrl skips the station query
							// and shows the plain track info.
							if (mayHaveStatusPage(trackItem.url))
							{
								gettingTrackInfo = trackItem;
								HtmlLoadTask stationTask = new HtmlLoadTask(new Audio450418_AudioPlaylistListener(this, trackItem));
								metadataTask = stationTask;
								stationTask.execute(new String[]{trackItem.url});
							}
							else
							{
								showTrackInfo(trackItem, StationInfo.empty());
							}
						}
						else
						{
							gettingTrackInfo = trackItem;
							TrackCallback metadataListener = new Audio450418_TrackInfoCallback(this, trackItem);
							if (trackItem.isLocal())
							{
								AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
								metadataTask = assetTask;
								try
								{
									String fileName = trackItem.url;
									// A dialog restored after a rotation comes before the playlist is loaded
									// again; the asset is then not found.
									String folder = playlist != null ? playlist.folder : null;
									// Example: folder "music" and file "a.mp3" give "music/a.mp3".
									// A null or empty folder leaves the file name alone.
									String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
									assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
								}
								catch (IOException e)
								{
									// When the asset cannot be opened, the fetch state is cleared
									// and the item is handed to Audio450418_TrackReadyRunnable on
									// the UI thread instead.
									e.printStackTrace();
									metadataTask = null;
									gettingTrackInfo = null;
									if (uiHandler != null) uiHandler.post(new Audio450418_TrackReadyRunnable(this, trackItem));
								}
							}
							else
							{
								RemoteInfoTask fileTask = new RemoteInfoTask(metadataListener);
								metadataTask = fileTask;
								fileTask.execute(new String[]{trackItem.url});
							}
						}
					}
					else
					{
						// With no item to fetch for, the progress dialog is removed, and a toast
						// shown, on the next pass of the UI loop.
						if (uiHandler != null) uiHandler.post(new Audio450418_TrackInfoErrorRunnable(this));
					}
				}
				break;
		}
	}

    @Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Each time the menu opens, checks the submenu entries that match the stored shuffle and
		// repeat modes. An unmatched repeat mode checks "off".
		MenuItem subMenuParent = menu.findItem(R.id.shuffle_mode);
		if (subMenuParent != null)
		{
			SubMenu subMenu = subMenuParent.getSubMenu();
			if (subMenu != null)
			{
				Playlist.ShuffleMode currentMode = getShuffleMode();
				MenuItem item = subMenu.findItem(currentMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) item.setChecked(true);
			}
		}

		subMenuParent = menu.findItem(R.id.repeat_mode);
		if (subMenuParent != null)
		{
			SubMenu subMenu = subMenuParent.getSubMenu();
			if (subMenu != null)
			{
				MenuItem item;
				switch (getRepeatMode())
				{
					case OFF:
						item = subMenu.findItem(R.id.repeat_mode_off);
						break;
					case ONE_TRACK:
						item = subMenu.findItem(R.id.repeat_mode_single);
						break;
					case ALL_TRACKS:
						item = subMenu.findItem(R.id.repeat_mode_all);
						break;
					default:
						item = subMenu.findItem(R.id.repeat_mode_off);
						break;
				}
				if (item != null) item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

    @Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// A denial, or an empty grant array when the request is cancelled, sets nothing. Every
		// path clears the pending request afterwards.
		switch (requestCode)
		{
			case STORAGE_PERMISSION_FOR_RINGTONE:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case STORAGE_PERMISSION_FOR_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case STORAGE_PERMISSION_FOR_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// For an expandable playlist, an EXPANDED status starts a new expansion and a SAVED status
		// a load limited to one day of age. Other statuses do nothing.
		if (playlistExpandable)
		{
			AdManager.resume();
			PlaylistStatus status = Audio450418_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylistIfStale(MAX_SAVED_PLAYLIST_AGE_MILLISECS);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated for a configuration change. onPause clears
		// the flag again.
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Only a pending fetch is stored. onCreate reads its presence as the need for fresh data
		// and passes max age 0.
		if (gettingTrackInfo != null)
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		outState.putString("LastBad7Html", lastBadStatusPageUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			// find the scroll view and save its current location so that we can
			// restore it later, even if this value doesn't get updated by scrolling.
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressActive);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/* AUDIO STUFF */

	@Override
	protected void onStart()
	{
		super.onStart();
		// The player type preference is read again on each start.
		playerType = PodcastPreferences.getPlayerType(this);

		// The player is bound only when neither bound nor mid-bind, so repeated starts do not bind
		// twice. The cache service is bound on each start, and onStop unbinds it when cacheBound
		// is set.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.privoto.acc.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.privoto.acc.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		bindService(new Intent("com.privoto.acc.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// We register a BroadcastReceiver through which the audio service can communicate with us.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.privoto.acc.broadcast.STATE_CHANGED");
			filter.addAction("com.privoto.acc.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.privoto.acc.broadcast.POSITION_CHANGED");
			filter.addAction("com.privoto.acc.broadcast.TRACK_CHANGED");
			filter.addAction("com.privoto.acc.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		// We register a BroadcastReceiver through which the ringtone service can communicate with us.
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.privoto.acc.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.privoto.acc.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		// We register a BroadcastReceiver through which the playlist manager can communicate with us.
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.privoto.acc.Audio450418.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.privoto.acc.Audio450418.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.privoto.acc.Audio450418.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.privoto.acc.Audio450418.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.privoto.acc.Audio450418.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// Until the service connects, this shows the idle state with no_track.
		updateControls();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// An expandable playlist is saved unless the manager is already saving or expanding.
		if (playlistExpandable && !Audio450418_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// when we stop, we unregister our audio player.
		if (serviceBound || serviceBinding)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The cached views are dropped, so setTrackTitle and updateControls look them up again.
		// progressUpdater stops once seekBar is null.
		titleView = null;
		seekBar = null;

		stopRefreshSpin();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
		// -1 means no swatch, so the controls keep their background. The text colour always goes
		// on to applyTheme.
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
		}
		applyTheme(textColor);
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

	private static String getEventName()
	{
		// Yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Only the three RingtoneManager types have names; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type)
	{
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	private void setTrackTitle(String text)
	{
		// Stored before the view lookup, so the text survives even when the title view is missing.
		statusText = text;
		if (titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);

		if (titleView != null)
			titleView.setText(text);
	}

	// Shows the playlist in the list view, restores the scroll position and starts any pending playback.
	private void refreshPlaylistView()
	{
		if (recyclerView == null) return;
		// The adapter is created once; after that it only receives the new playlist.
		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio450418));
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}
		// listIndex comes from savePlaylistState, and is 0 when nothing was saved.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
		}
		if (playlist != null && audioService != null)
		{
			// && binds tighter than ||, so auto-play starts when the service is preparing, or when
			// it is paused on different tracks. In every case the request is used up.
			if (autoPlayTrack >= 0)
			{
				boolean sameTracks = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isPreparing() || audioService.isPaused() && !sameTracks)
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else
			{
				// Without a pending first-track request nothing more happens, and playFirstOnLoad
				// is left unchanged.
				if (!playFirstOnLoad) return;
				boolean sameTracks = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isPreparing() || audioService.isPaused() && !sameTracks)
					playTrack(0);
			}
			playFirstOnLoad = false;
		}
	}

	private void playTrack(int index)
	{
		// The current index moves first. The item is then taken from the adapter at that index,
		// and without that item or a service nothing plays.
		if (playlist != null) playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem curItem = adapter != null ? (AudioItem)adapter.getItem(index) : null;
		if (curItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startTrackIndex = 0;
			audioService.setAutoStart(false);
			Intent msgIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			msgIntent.putExtra("com.privoto.acc.extra.TRACK_INDEX", index);
			startService(msgIntent);
			// Dropped so that the next setTrackTitle looks the view up again.
			titleView = null;

			// If not yet bound, the same intent is used to bind, and onServiceConnected refreshes
			// the controls.
			if(!serviceBound)
			{
				serviceBinding = true;
				bindService(msgIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updateControls();
		}
	}

	// runs the action that starts the refresh spinner.
	private void startRefreshSpin()
	{
		// With no refresh item yet, progressActive records the request for onCreateOptionsMenu.
		// With the item, the spinner view replaces it and progressActive becomes false.
		boolean spinLater = (refreshItem == null);

		if (!spinLater)
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);

		progressActive = spinLater;
	}

	// stops the refresh action after its data is loaded and ready.
	private void stopRefreshSpin()
	{
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);

		progressActive = false;
	}

	// Only call this method from the UI thread!
	private void setCurrentTime(final String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void updateControls()
	{
		// Looks the seek bar up again each time. With no service, or another playlist playing,
		// every control returns to the idle state; otherwise the controls mirror the service's
		// duration, position and title.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService == null || isPlayingCurrentPlaylist() == false)
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// The service title replaces the shown text only when none is shown yet or it
					// is the no_track placeholder, so texts such as error messages stay.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getCurrentTitle());
					}
					int currentPosition = audioService.getPosition();
					// A position or duration of -1 is shown as 0:00.
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1)
					{
						setTotalTime(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTime("0:00");
					}
					// Starts the once-a-second progressUpdater while playing.
					if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
				}
				else
					seekBar.setProgress(0);
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags seek, and only within this playlist. The time label
						// follows the thumb either way.
						if(fromUser && audioService != null)
						{
							if (isPlayingCurrentPlaylist())
								audioService.seekTo(progress);
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar){}
					@Override
					public void onStopTrackingTouch(SeekBar seekBar){}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		// granted at install time before app release M
		return true;
	}

	private boolean hasTelephony()
	{
		TelephonyManager telephony = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// Reports telephony when no TelephonyManager is available. Only PHONE_TYPE_NONE counts as
		// having no phone.
		return (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private void expandPlaylist()
	{
		// The manager gets the unexpanded playlist, carrying the id, type and modes,
		// together with the resource ids. It saves to the JSON file after expanding. The spinner
		// runs until PLAYLIST_EXPANDED arrives or an ERROR_EXPANDING status does.
		Intent intent = new Intent("com.privoto.acc.Audio450418.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio450418_PlaylistManager.class);
		Playlist.Expander expander = new Playlist.Expander(this);
		expander.key = "Audio450418/playlist_876839_686881_450418";
		expander.playlistType = Playlist.PlaylistType.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerName = this.getClass().getName();
		expander.withResources(this, R.array.Audio450418_track_files, R.array.Audio450418_track_titles,
			R.array.Audio450418_track_descriptions, R.array.Audio450418_track_types);
		// The manager receives the playlist through setCurrentPlaylist, not through the intent.
		Audio450418_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.privoto.acc.PlaylistManager.extra.FILES_RES_ID", R.array.Audio450418_track_files);
		intent.putExtra("com.privoto.acc.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio450418_track_titles);
		intent.putExtra("com.privoto.acc.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio450418_track_descriptions);
		intent.putExtra("com.privoto.acc.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio450418_track_types);
		intent.putExtra("com.privoto.acc.PlaylistManager.extra.FILENAME", "Audio450418_playlist.json");
		intent.putExtra("com.privoto.acc.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		startRefreshSpin();
	}

	private void savePlaylist()
	{
		Intent msgIntent = new Intent("com.privoto.acc.Audio450418.PlaylistManager.action.SAVE", null, this, Audio450418_PlaylistManager.class);
		msgIntent.putExtra("com.privoto.acc.PlaylistManager.extra.FILENAME", "Audio450418_playlist.json");
		// The playlist to save is handed over before the service starts; the intent only carries
		// the file name.
		Audio450418_PlaylistManager.setCurrentPlaylist(playlist);
		startService(msgIntent);
	}

	private SharedPreferences getPrefs()
	{
		// A shared file for the shuffle and repeat modes, separate from the per-activity
		// preferences that getPreferences uses for the scroll position.
		return getSharedPreferences("com.privoto.acc.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode repeatMode = null;
		// A missing key gives OFF, and valueOf throws IllegalArgumentException for a stored name
		// that is not a RepeatMode. Because getString has a default and valueOf never returns
		// null, the playlist and service fallbacks are reached only when getPrefs returns null.
		if (prefs != null) repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		if (repeatMode == null)
		{
			if (playlist != null) repeatMode = playlist.repeatMode;
			else if (audioService != null) repeatMode = audioService.getRepeatMode();
			else repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode shuffleMode = null;
		// Same scheme as getRepeatMode, with SEQUENTIAL as the default under the PLAYLIST_MODE
		// key.
		if (prefs != null) shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		if (shuffleMode == null)
		{
			if (playlist != null) shuffleMode = playlist.shuffleMode;
			else if (audioService != null) shuffleMode = audioService.getShuffleMode();
			else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			// The first fully visible row is stored. NO_POSITION, as for an empty list, stores 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingCurrentPlaylist()
	{
		// True only when the service's playlist holds the same tracks as the local one, as
		// isSamePlaylist judges.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	// Hands the new playlist to the audio service. When the service holds the same tracks,
	// the service's current track is selected in the new playlist.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.sync();
				// When the service playlist does not match the old local one, it must at least
				// hold the same tracks as the new one; otherwise the method returns and the
				// service keeps its own playlist.
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;
					int serviceTrackIndex = servicePlaylist.getCurrentIndex();
					// Example: a service index of 3 that points at the playing item is kept. If it
					// is -1 or points elsewhere, the playing item is searched in the new playlist,
					// first by item and then by URI.
					if (serviceTrackIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(serviceTrackIndex), audioService.getCurrentItem()))
					{
						// service track was not selected or the selected track isn't the current track,
						// lets see if we can find the current track
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null)
						{
							serviceTrackIndex = newPlaylist.indexOf(currentTrack);
							if (serviceTrackIndex == -1)
								serviceTrackIndex = newPlaylist.indexOf(currentTrack.url);
						}
						else
							serviceTrackIndex = -1;
					}
					if (newPlaylist.isValidIndex(serviceTrackIndex)) newPlaylist.setCurrentIndex(serviceTrackIndex);
				}
				// The new playlist takes over the service's player state before it is handed to
				// the service.
				newPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startTrackIndex = 0;
		}
	}

	private ServiceConnection playerConnection = new ServiceConnection()
	{

		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The null checks on audioService below also cover a null result from
			// service.get().
			audioService = (AudioService)((ServiceBinder)service).service.get();
			serviceBound = true;
			updateControls();
			// A paused service on this playlist makes the current time view blink at once.
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused)
			{
				if (blinkController != null)
					blinkController.start();
			}
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A non-empty service playlist with the same tracks replaces the local one, so
				// both share one object. A different one is left alone, and an empty or missing
				// one receives the local playlist.
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// If the playlist of the Audio Service is the same that we
					// are using, we keep the service's one.
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.startTrackIndex = 0;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter= (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startTrackIndex = 0;
					audioService.setAutoStart(false);
				}

				// either use the user selection if there is one, or we play the
				// first one in the list.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstOnLoad = false;
				}
				else if (playFirstOnLoad)
				{
					playTrack(0);
				    playFirstOnLoad = false;
				}
			}
			// Icons follow the stored modes now that the service is available.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{

		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// Switches the service to audio_cache.dat, merges this activity's cache file into it,
			// then brings cache states in line with the playlist in the background.
			cacheService = (AudioCacheService)((ServiceBinder)service).service.get();
			cacheBound = true;
			cacheService.switchFile("audio_cache.dat");
			cacheService.loadAndMerge("Audio450418_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio450418.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheListener = null;
		}
	};

	// Timer used to make the current time view blink when paused.
	private BlinkController blinkController = new BlinkController(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				// While paused, each tick flips currentTimeView between visible and invisible.
				// stopTimeBlink restores VISIBLE so the view is not left hidden.
				currentTimeView.setVisibility((blinkVisible ? View.VISIBLE : View.INVISIBLE));
				blinkVisible = !blinkVisible;
			}
		}
	});

	private void stopTimeBlink()
	{
		// Stops the timer and restores VISIBLE, whatever the last tick set.
		if (blinkController != null && currentTimeView != null)
		{
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// Reschedules itself every second while playing. It stops once playback ends or once
			// onStop clears seekBar.
			if(audioService != null && seekBar != null)
			{
				int currentPosition = audioService.getPosition();
				if (currentPosition != -1)
				{
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.format(currentPosition));
				}
				else
				{
					seekBar.setProgress(currentPosition);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	// BroadcastReceiver to work with AudioServices
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts are ignored unless the service plays this activity's tracks, so the
			// screen only reflects its own playlist.
			if(!isPlayingCurrentPlaylist()) return;
			if("com.privoto.acc.broadcast.STATE_CHANGED".equals(action))
			{
				String stateText = intent.getStringExtra("com.privoto.acc.extra.STATE");
				intent.getIntExtra("com.privoto.acc.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for a state name that is not a
                // PlayerState.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateText);
				switch (state)
				{
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getCurrentTitle());
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					// Stopping resets the bar and time, and clears a real title while keeping the
					// no_track placeholder.
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopTimeBlink();
						if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
							setTrackTitle("");
						break;
					case Playing:
						updateControls();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
					// Pause starts the blinking time display; Preparing, Stopped and Playing stop
					// it.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkController != null)
							blinkController.start();
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) adapter.notifyDataSetChanged();
			}
			else if("com.privoto.acc.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int currentPosition = intent.getIntExtra("com.privoto.acc.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.format(currentPosition));
				}
			}
			else if("com.privoto.acc.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.privoto.acc.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. While the service is stopped, new text is blanked
				// unless the placeholder is showing.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.no_track);
				else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped)
				{
					if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
						nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			}
			else if("com.privoto.acc.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if("com.privoto.acc.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.privoto.acc.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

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

	// BroadcastReceiver to work with PlaylistManagerReceiver
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.privoto.acc.Audio450418.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// if the service is playing the same tracks (not the same playlist instance, the same items in the same order),
				// it keeps playing from the new playlist.
				boolean playNow = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio450418_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					// The stored modes override whatever the loaded playlist carries.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The loaded playlist is written back through the manager after the view has
					// been refreshed.
					savePlaylist();
					if (playNow)
					{
						audioService.setPlaylist(playlist);
						audioService.startTrackIndex = 0;
					}
					updateControls();
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused)
					{
						if (blinkController != null)
							blinkController.start();
					}
				}
			}
			else if ("com.privoto.acc.Audio450418.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist could be loaded, so it is built again from resources.
				expandPlaylist();
			}
			else if ("com.privoto.acc.Audio450418.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean playNow = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio450418_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (playNow)
					{
						audioService.setPlaylist(playlist);
						audioService.startTrackIndex = 0;
					}
				}
				// The spinner stops whether or not the manager returned a playlist.
				stopRefreshSpin();
			}
			else if ("com.privoto.acc.Audio450418.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) { }
			else if ("com.privoto.acc.Audio450418.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusText = intent.getStringExtra("com.privoto.acc.PlaylistManager.extra.STATUS");
				if (statusText != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshSpin();
							// With no playlist yet, the unexpanded one the expand started from is taken.
							if (playlist == null)
								onReceive(context, new Intent("com.privoto.acc.Audio450418.PlaylistManager.broadcast.PLAYLIST_EXPANDED"));
							break;
						default:
							break;
					}
				}
			}
		}
	}
	/**
	 * Walks the playlist in the background and brings each track's cache entry in line with the
	 * files on disk and with the service's playback. onPostExecute redraws the list if anything
	 * changed. It reads the activity's fields directly, so activity must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio450418 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean itemsChanged = false;
			if (activity.playlist != null && activity.cacheService != null)
			{
				// The cache only counts while isWifi holds; QUEUED entries are downloaded only
				// while prefetching is allowed.
				boolean streamCacheEnabled = NetworkPolicy.isWifi();
				boolean updateCacheEnabled = NetworkPolicy.isPrefetchAllowed();

				if (activity.audioService != null)
				{
					boolean playlistIsCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, items are compared against
					// AudioItem.none() instead of the service's item.
					AudioItem serviceTrackItem = playlistIsCurrent ? activity.audioService.getCurrentItem() : AudioItem.none();
					int nItems = activity.playlist.size();

					for (int i = 0; i < nItems && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;

						String fileName = item.url;
						boolean isCurrentItem = item.isSameAs(serviceTrackItem);

						if (activity.cacheService.hasItem(fileName))
						{
							CacheItem cacheItem = activity.cacheService.getItem(fileName);
							if (cacheItem.complete)
							{
								// A downloaded entry counts only if the cache may be used and its
								// local file exists. Example: with NetworkPolicy.isWifi()
								// false, every downloaded entry in the playlist is reset to not
								// downloaded.
								boolean fileExists = streamCacheEnabled && (activity.cacheService != null && cacheItem.path != null && cacheItem.path.length() > 0 &&
									(new File(activity.cacheService.getPath(cacheItem.path))).exists());
								if (fileExists == false)
								{
									// file is no longer available, but the service hasn't updated in our cache, so do that.
									activity.cacheService.setComplete(fileName, false);
									itemsChanged = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean fileExists = streamCacheEnabled && (activity.cacheService != null && cacheItem.path != null && cacheItem.path.length() > 0
									&& (new File(activity.cacheService.getPath(cacheItem.path))).exists());
								if (fileExists)
									activity.cacheService.setComplete(fileName, true);
								else
									activity.cacheService.setStatus(fileName, CacheItem.CacheState.NONE);
								itemsChanged = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							// Queued tracks are downloaded when prefetch is allowed, unless live
							// or not downloadable. A PLAYING or STREAMING entry that is not the
							// service's current track becomes STOPPED.
							if (updateCacheEnabled && state == CacheItem.CacheState.QUEUED)
							{
								if (item.isDownloadable() && !item.mediaType.isLive())
									activity.cacheService.download(item.url);
							}
							else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									&& (!playlistIsCurrent || !isCurrentItem))
							{
								activity.cacheService.setStatus(fileName, CacheItem.CacheState.STOPPED);
								itemsChanged = true;
							}
						}
						// The current track's entry takes the service's state: STREAMING or
						// PLAYING while playing, PAUSED while paused. In any other state, continue
						// leaves it untouched.
						if (playlistIsCurrent && isCurrentItem)
						{
							CacheItem.CacheState playState;
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
									playState = CacheItem.CacheState.STREAMING;
								else
									playState = CacheItem.CacheState.PLAYING;
							}
							else
							{
								if (!activity.audioService.isPaused()) continue;
								playState = CacheItem.CacheState.PAUSED;
							}
							activity.cacheService.setStatus(fileName, playState);
							itemsChanged = true;
						}
					}
				}
				else
				{
					// Without a service, only the file checks run; no playback states are set.
					int nItems = activity.playlist.size();

					for (int i = 0; i < nItems && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);

						if (item == null) continue;

						String fileName = item.url;
						if (activity.cacheService.hasItem(fileName))
						{
							CacheItem cacheItem = activity.cacheService.getItem(fileName);
							if (cacheItem.complete)
							{
								boolean fileExists = streamCacheEnabled && (activity.cacheService != null && cacheItem.path != null && cacheItem.path.length() > 0 &&
									(new File(activity.cacheService.getPath(cacheItem.path))).exists());
								if (fileExists == false)
								{
									// file is no longer available, but the service hasn't updated in our cache, so do that.
									activity.cacheService.setComplete(fileName, false);
									itemsChanged = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean fileExists = streamCacheEnabled && (activity.cacheService != null && cacheItem.path != null && cacheItem.path.length() > 0
									&& (new File(activity.cacheService.getPath(cacheItem.path))).exists());
								if (fileExists)
									activity.cacheService.setComplete(fileName, true);
								else
									activity.cacheService.setStatus(fileName, CacheItem.CacheState.NONE);
								itemsChanged = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.cacheService;
			}

			return (new Boolean(itemsChanged));
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// notify recycler view if the state changed.
			boolean itemsChanged = (Boolean)result;
			// The list redraws only when the task was not cancelled, something changed and the
			// list view exists.
			if (!isCancelled() && itemsChanged && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}

		}

		@Override
		protected final void onCancelled()
		{
		}
	}
}
