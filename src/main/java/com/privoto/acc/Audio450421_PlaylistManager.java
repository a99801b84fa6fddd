/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast whose action starts with the shared
 * prefix. Each step records a PlaylistStatus both in a volatile field and in a private preferences
 * file, so the static readStatus helpers can check progress from any component. A loaded or
 * expanded playlist is kept in a static field that EXPAND reads and SAVE writes out, so both
 * expect an earlier LOAD or setCurrentPlaylist. CANCEL is handled in onStartCommand on the main
 * thread, where it flags the worker and the active loader or expander.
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

public class Audio450421_PlaylistManager extends IntentService {

	// Prefix of the actions, broadcasts and the preferences file name
	private static final String actionPrefix = "com.privoto.acc.Audio450421.PlaylistManager";
	// Prefix of the intent extras
	private static final String extraPrefix = "com.privoto.acc.PlaylistManager.extra";

	/**
	 * Set on the main thread by CANCEL and read on the worker thread, hence volatile; nothing in
	 * this class clears it again.
	 */
	private volatile boolean cancelled;
	/**
	 * The loader or saver in use; onStartCommand and onDestroy mark it CANCELLED from the main
	 * thread while the worker may still be using it.
	 */
	private volatile Playlist.Loader loader;
	private volatile Playlist.Expander expander;

	/**
	 * The most recently set status; broadcastError and the PLAYLIST_NOT_LOADED broadcast send its
	 * name as the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it outlives this service instance and is what getCurrentPlaylist returns to other
	 * components.
	 */
	private static Playlist loadedPlaylist;

	public Audio450421_PlaylistManager() {
		super("Audio450421_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check, because loadPlaylist tests it only when it is
	 * above 0; an intent without this extra gets the one-day default instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio450421_PlaylistManager.actionPrefix + ".action.LOAD",
				null, context, Audio450421_PlaylistManager.class);
		intent.putExtra(Audio450421_PlaylistManager.extraPrefix + ".FILENAME", filename);
		intent.putExtra(Audio450421_PlaylistManager.extraPrefix + ".MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns a playlist only on a fresh, successful load; it returns null on cancel, failure,
	 * staleness, a missing file or an I/O error, and sets the matching status in every case but
	 * cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.Loader();
		if(loader != null) {
			try {
				// Taken before the load, so time spent reading the file does not count toward the
				// file's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if(loader.isCancelled()) {
					// Loading was cancelled, nothing to return
				} else if(loader.isFailed()) {
					// Loading failed, nothing to return
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					// With the one-day default of 86400000 ms and a file saved 90000000 ms before
					// now, elapsed exceeds the limit and the load is reported as STALE.
					long elapsed = now - loader.fileTimestamp;
					// A negative elapsed time means fileTimestamp is ahead of the clock.
					if(maxAgeMillis > 0L && (elapsed < 0L || elapsed > maxAgeMillis)) {
						// Too old (or saved in the future): report it as stale.
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before onHandleIntent broadcasts
						// PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch(FileNotFoundException err) {
				// FileNotFoundException is an IOException, so this catch must come first or a
				// missing file would be reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException err) {
				err.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the stored status, so it works even when the service is not running; it returns false
	 * while no status has ever been stored.
	 */
	static boolean isBusy(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Counts EXPANDING as loading too, so an expansion in progress reads as both busy and loading.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * With no STATUS key it returns UNKNOWN; a stored name that matches no constant makes valueOf
	 * throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(
				Audio450421_PlaylistManager.actionPrefix, Context.MODE_PRIVATE);
		if(preferences != null && preferences.contains("STATUS")) {
			String statusText = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusText);
		}
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * The trailing dot lets receivers append a suffix such as "broadcast.PLAYLIST_LOADED" to build
	 * the full action.
	 */
	public static String getActionPrefix() {
		return Audio450421_PlaylistManager.actionPrefix + ".";
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast in this class goes through this manager, so it must be set before any
		// intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread while the worker may be inside onHandleIntent, so a cancel
		// reaches running work at once instead of waiting behind it in the queue.
		if(intent != null && Audio450421_PlaylistManager.actionPrefix.concat(".action.CANCEL").equals(
				intent.getAction())) {
			this.cancelled = true;
			if(this.loader != null) {
				this.loader.state = Playlist.Loader.LoadState.CANCELLED;
			}
			if(this.expander != null) {
				this.expander.cancel();
			}
			// Stopping the service also brings onDestroy, which cancels whatever is still running.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// The expander is cancelled either way, while the loader is left running during a save so
		// the file is not left half written.
		if(this.status != PlaylistStatus.SAVING) {
			// Don't cancel a save in progress.
			if(this.loader != null &&
					(this.loader.isInProgress() || this.loader.isStarted())) {
				this.loader.state = Playlist.Loader.LoadState.CANCELLED;
			}
		}
		if(this.expander != null && (this.expander.isInProgress() || this.expander.isStarted())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;
		String filename = null;
		if(intent != null) {
			final String action = intent.getAction();
			if(Audio450421_PlaylistManager.actionPrefix.concat(".action.LOAD").equals(action)) {
				// Stored before the filename is checked, so isLoading reports true from here until
				// a final status replaces it.
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(
						Audio450421_PlaylistManager.extraPrefix + ".FILENAME");
				// The max age defaults to one day.
				long maxAgeMillis = intent.getLongExtra(
						Audio450421_PlaylistManager.extraPrefix + ".MAX_AGE_MILLISECS",
						86400000L);
				if(filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Any of the three cancel signals overrides the outcome of loadPlaylist: the
					// status becomes CANCELLED_LOADING and an ERROR broadcast is sent instead of
					// LOADED or NOT_LOADED.
					if(!this.cancelled && (this.loader == null || !this.loader.isCancelled()) &&
							(this.expander == null || !this.expander.isCancelled())) {
						if(playlist != null) {
							if(playlist != null) {
								Intent localIntent =
									new Intent().setAction(
											Audio450421_PlaylistManager.actionPrefix +
											".broadcast.PLAYLIST_LOADED")
											.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast, so a receiver that calls
								// getCurrentPlaylist gets the new playlist.
								loadedPlaylist = playlist;
								localIntent.putExtra(
										Audio450421_PlaylistManager.extraPrefix + ".FILENAME",
										filename);
								localIntent.putExtra(
										Audio450421_PlaylistManager.extraPrefix +
										".PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(localIntent);
							}
						} else {
							// The STATUS extra, such as STALE or NOT_FOUND, tells receivers why
							// nothing was loaded.
							Intent localIntent =
									new Intent().setAction(
											Audio450421_PlaylistManager.actionPrefix +
											".broadcast.PLAYLIST_NOT_LOADED")
											.addCategory(Intent.CATEGORY_DEFAULT);
							localIntent.putExtra(
									Audio450421_PlaylistManager.extraPrefix + ".STATUS",
									status.name());
							localIntent.putExtra(
									Audio450421_PlaylistManager.extraPrefix + ".FILENAME",
									filename);
							broadcastManager.sendBroadcast(localIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// A null or empty filename fails without any file being read.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if(Audio450421_PlaylistManager.actionPrefix.concat(".action.EXPAND").equals(
					action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist currentPlaylist = getCurrentPlaylist();
				if(currentPlaylist != null) {
					// Kept so that the error broadcasts below can still name the playlist when
					// expansion yields nothing.
					String playlistId = currentPlaylist.id;
					boolean saveAfterExpanding = false;
					int filesResId = intent.getIntExtra(
							Audio450421_PlaylistManager.extraPrefix + ".FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra(
							Audio450421_PlaylistManager.extraPrefix + ".TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra(
							Audio450421_PlaylistManager.extraPrefix + ".DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra(
							Audio450421_PlaylistManager.extraPrefix + ".TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra(
							Audio450421_PlaylistManager.extraPrefix + ".FILENAME");
					// A null filename still passes this check; savePlaylist then rejects it and
					// reports ERROR_SAVING.
					if(!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(
								Audio450421_PlaylistManager.extraPrefix +
								".SAVE_AFTER_EXPANDING", false);
					}
					// A cancel that arrives before the expander exists ends the request here,
					// before any resources are read.
					if(this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						playlist = null;
						return;
					} else {
						Resources resources = getResources();
						if(resources != null) {
							this.expander =
								new Playlist.Expander(currentPlaylist.id,
										currentPlaylist.name);
							if(this.expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions =
										resources.getStringArray(descriptionsResId);
								String[] trackTypes =
										resources.getStringArray(trackTypesResId);
								// The expander gets the current track, position, shuffle and
								// repeat modes and owner of the playlist being expanded.
								this.expander.currentTrack =
										currentPlaylist.currentTrack;
								this.expander.shuffleMode =
										currentPlaylist.shuffleMode;
								this.expander.currentPosition =
										currentPlaylist.currentPosition;
								this.expander.repeatMode =
										currentPlaylist.repeatMode;
								this.expander.ownerName = currentPlaylist.ownerName;
								playlist =
										this.expander.expand(files, titles, descriptions,
												trackTypes).getPlaylist();
							}
						}
					}
					// Cancellation wins even when the expander has already returned a playlist.
					if(this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if(playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if(playlist != null) {
							Intent localIntent =
									new Intent().setAction(
											Audio450421_PlaylistManager.actionPrefix +
											".broadcast.PLAYLIST_EXPANDED")
											.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = playlist;
							localIntent.putExtra(
									Audio450421_PlaylistManager.extraPrefix +
									".PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(localIntent);
						}
						// The save runs after the EXPANDED broadcast, so the status moves on from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if(saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// The playlist should have been loaded already
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if(Audio450421_PlaylistManager.actionPrefix.concat(".action.SAVE").equals(
					action)) {
				setStatus(PlaylistStatus.SAVING);
				// With no current playlist, savePlaylist reports ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(
						Audio450421_PlaylistManager.extraPrefix + ".FILENAME"));
			} else if(Audio450421_PlaylistManager.actionPrefix.concat(".action.CANCEL").equals(
					action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * saver stays non-null only when a save succeeds; missing input or an IOException leads to
	 * ERROR_SAVING and an ERROR broadcast. The saver is also stored in the loader field, but the
	 * SAVING status keeps onDestroy from cancelling it.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		Playlist.Loader saver = null;
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			saver = loader = new Playlist.Loader(playlist);
			if(saver != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent localIntent =
							new Intent().setAction(
									Audio450421_PlaylistManager.actionPrefix +
									".broadcast.PLAYLIST_SAVED")
									.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra(
							Audio450421_PlaylistManager.extraPrefix + ".FILENAME", filename);
					broadcastManager.sendBroadcast(localIntent);
				} catch(IOException err) {
					saver = null;
					err.printStackTrace();
				}
			}
		}
		if(saver == null) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(
				Audio450421_PlaylistManager.actionPrefix, Context.MODE_PRIVATE);
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so readStatus in another component sees the new
				// status once this returns.
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status, so each caller sets the failure status first; filename and
	 * playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent localIntent =
				new Intent().setAction(Audio450421_PlaylistManager.actionPrefix +
						".broadcast.ERROR")
						.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(
				Audio450421_PlaylistManager.extraPrefix + ".STATUS", status.name());
		if(filename != null) {
			localIntent.putExtra(Audio450421_PlaylistManager.extraPrefix +
					".FILENAME", filename);
		}
		if(playlistId != null) {
			localIntent.putExtra(Audio450421_PlaylistManager.extraPrefix +
					".PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(localIntent);
	}

}
