/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread,
 * reporting each outcome as a local broadcast and recording a progress status. Callers start it
 * with an intent whose action is one of the Actions strings and whose extras are keyed by Extras;
 * createLoadIntent builds a LOAD request. A loaded or expanded playlist is held in a static field
 * shared by every instance and the static accessors, so EXPAND and SAVE act on whatever the last
 * LOAD or EXPAND stored there. The status goes both to a volatile field, which fills the STATUS
 * extra of error broadcasts, and to shared preferences, which the static status helpers read.
 * CANCEL is acted on in onStartCommand on the main thread, where it flags the service and cancels
 * the running loader or expander.
 */
package com.privoto.acc;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio450418_PlaylistManager extends IntentService {
	
	public static final class Actions {
		
		public static final String 
			LOAD   = "com.privoto.acc.Audio450418.PlaylistManager.action.LOAD",
			SAVE   = "com.privoto.acc.Audio450418.PlaylistManager.action.SAVE",
			EXPAND = "com.privoto.acc.Audio450418.PlaylistManager.action.EXPAND",
			CANCEL = "com.privoto.acc.Audio450418.PlaylistManager.action.CANCEL";
		
	}//end Actions
	
	public static final class Broadcasts {
		
		public static final String 
			PLAYLIST_LOADED     = "com.privoto.acc.Audio450418.PlaylistManager.broadcast.PLAYLIST_LOADED",
			PLAYLIST_NOT_LOADED = "com.privoto.acc.Audio450418.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
			PLAYLIST_EXPANDED   = "com.privoto.acc.Audio450418.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
			PLAYLIST_SAVED      = "com.privoto.acc.Audio450418.PlaylistManager.broadcast.PLAYLIST_SAVED",
			ERROR               = "com.privoto.acc.Audio450418.PlaylistManager.broadcast.ERROR";
		
	}//end Broadcasts
	
	public static final class Extras {
		
		public static final String
			STATUS                       = "com.privoto.acc.PlaylistManager.extra.STATUS",
			FILENAME                     = "com.privoto.acc.PlaylistManager.extra.FILENAME",
			FILES_RES_ID                 = "com.privoto.acc.PlaylistManager.extra.FILES_RES_ID",
			TITLES_RES_ID                = "com.privoto.acc.PlaylistManager.extra.TITLES_RES_ID",
			DESCRIPTIONS_RES_ID          = "com.privoto.acc.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			TRACK_TYPES_RES_ID           = "com.privoto.acc.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			SAVE_AFTER_EXPANDING         = "com.privoto.acc.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			MAX_AGE_MILLISECS            = "com.privoto.acc.PlaylistManager.extra.MAX_AGE_MILLISECS",
			PLAYLIST_ID                  = "com.privoto.acc.PlaylistManager.extra.PLAYLIST_ID";
		
	}//end Extras
	
	public static final class Prefs {
		
		/**
		 * NAME is the shared preferences file; STATUS is the key holding a PlaylistStatus name
		 * that setStatus writes and getStatus reads back.
		 */
		public static final String
		NAME = "com.privoto.acc.Audio450418.PlaylistManager",
		STATUS = "STATUS";
		
	}//end Prefs
	
	/**
	 * Shared by all instances and the static accessors; set by setCurrentPlaylist or after a
	 * successful load or expansion, and read by SAVE and EXPAND.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel this loader
	 * while onHandleIntent uses it on the worker thread; each load and each save replaces it.
	 */
	private volatile Playlist.Loader playlistLoader = 
		null;
	private volatile Playlist.Expander
		playlistExpander = null;
	private volatile boolean cancelled = false;
	private android.support.v4.content.LocalBroadcastManager 
		broadcastManager = null;
	/**
	 * Mirrors the last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast copy its name into the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	
	public Audio450418_PlaylistManager(){
		
		// The name labels the IntentService worker thread.
		super("Audio450418_PlaylistManager");
		
	}//end constructor
	
	
	static Intent createLoadIntent(final Context p_context, final String p_filename){
		
		Intent intent = 
			new Intent(Actions.LOAD, null, p_context, Audio450418_PlaylistManager.class);
		intent.putExtra(Extras.FILENAME, p_filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so this request accepts a
		// file of any age; without this extra, onHandleIntent would use one day.
		intent.putExtra(Extras.MAX_AGE_MILLISECS, 0L);
		
		return intent;
	
	}//end createLoadIntent
	
	
	/**
	 * Returns null for a stale, missing or unreadable file, and also when the header read fails or
	 * is cancelled. A failed header read is reported as ERROR_LOADING; a cancel leaves the status
	 * to the caller.
	 */
	private Playlist loadPlaylist(final String p_filename, final long p_maxAgeMillis){
		
		Playlist playlist = null;
		// Stored in the field before loading, so a CANCEL or onDestroy on the main thread can mark
		// this loader cancelled during the read.
		this.playlistLoader = new Playlist.Loader();
		if(this.playlistLoader == null) return null;
		try{
			
			// The age is measured from before the file is read.
			final long currentTime = System.currentTimeMillis();
			this.playlistLoader.load(this, p_filename);
			if(this.playlistLoader.isCancelled()) return null;
			if(this.playlistLoader.isFailed()){
				
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
				
			}//end if
			
			// Example: with a one-day limit of 86400000 ms, a file stamped 90000000 ms before
			// currentTime is over the limit and STALE; a timestamp after currentTime gives a
			// negative age, which is also STALE.
			final long playlistAge = currentTime - this.playlistLoader.fileTimestamp;
			if((p_maxAgeMillis > 0) && 
			   (playlistAge < 0 || playlistAge > p_maxAgeMillis)){
				
				this.setStatus(PlaylistStatus.STALE);
				return null;
				
			}//end if
			playlist = this.playlistLoader.createPlaylist(this);
			this.setStatus(PlaylistStatus.FRESH);
			// AudioService receives the playlist before onHandleIntent stores it as
			// currentPlaylist and broadcasts PLAYLIST_LOADED.
			AudioService.onPlaylistLoaded(playlist);
		
		}catch(FileNotFoundException fnfe){
			
			// A missing file is an expected outcome, so it gets its own status and no stack trace.
			this.setStatus(PlaylistStatus.NOT_FOUND);
		
		}catch(IOException ioe){
			
			ioe.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_LOADING);
			
		}//end try/catch
		
		return playlist;
		
	}//end method
	
	
	static PlaylistStatus getStatus(final ContextWrapper p_context){
	
		// UNKNOWN is returned when the key has never been written, for example before the first
		// request.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = 
			p_context.getSharedPreferences(Prefs.NAME, Context.MODE_PRIVATE);
		if(preferences != null && 
				preferences.contains(Prefs.STATUS)){
			
			// valueOf needs the stored string to be an exact PlaylistStatus constant name;
			// setStatus writes it with name().
			status = 
				PlaylistStatus.valueOf(preferences.getString(
					Prefs.STATUS, PlaylistStatus.UNKNOWN.name()));
		}//end if
		
		return status;
		
	}//end method
	
	
	/**
	 * Matches the start of every Actions and Broadcasts string, but not the Extras keys, which use
	 * a shorter prefix.
	 */
	public static String getActionPrefix(){
		
		return "com.privoto.acc.Audio450418.PlaylistManager.";
		
	}//end method
	
	
	static void setCurrentPlaylist(final Playlist p_playlist){
		
		Audio450418_PlaylistManager.currentPlaylist = p_playlist;
		
	}//end method
	
	
	private void savePlaylist(final Playlist p_playlist, final String p_filename){
	
		// This path skips SAVING: the status goes straight to ERROR_SAVING, and the error
		// broadcast carries the filename only when it is not null.
		if(p_playlist == null || p_filename == null || "".equals(p_filename)){
			
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(p_filename, null);
			return/*void*/;
		
		}//end if
		
		this.setStatus(PlaylistStatus.SAVING);
		// A new loader wrapping the playlist replaces the field; onDestroy leaves it running while
		// the status is SAVING.
		this.playlistLoader = new Playlist.Loader(p_playlist);
		if(this.playlistLoader == null) return/*void*/;
		try{
			
			this.playlistLoader.save(this, p_filename);
			this.setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(Broadcasts.PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(Extras.FILENAME, p_filename);
			// PLAYLIST_SAVED is sent only after save returns without an IOException.
			this.broadcastManager.sendBroadcast(intent);
		
		}catch(IOException ioe){
			
			ioe.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(p_filename, null);
			
		}//end try/catch
		
		return /*void*/;
		
	}//end method
	
	
	/**
	 * commit applies the change before returning, so a later getStatus call sees the new value.
	 */
	private void setStatus(final PlaylistStatus p_status){
		
		this.status = p_status;
		final SharedPreferences preferences = 
			this.getSharedPreferences(Prefs.NAME, Context.MODE_PRIVATE);
		if(preferences != null){
			
			final SharedPreferences.Editor prefsEditor = preferences.edit();
			if(prefsEditor != null){
				
				prefsEditor.putString(
					Prefs.STATUS, p_status.name());
				prefsEditor.commit();
				
			}//end if
			
		}//end if
		
	}//end method
	
	
	/**
	 * Callers must call setStatus first, because the STATUS extra is taken from the current status
	 * field.
	 */
	private void broadcastError(final String p_filename, final String p_playlistId){
		
		Intent intent = new Intent();
		intent.setAction(Broadcasts.ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(Extras.STATUS, this.status.name());
		if(p_filename != null){
			
			intent.putExtra(Extras.FILENAME, p_filename);
			
		}//end if
		if(p_playlistId != null){
			
			intent.putExtra(Extras.PLAYLIST_ID, p_playlistId);
			
		}//end if
		this.broadcastManager.sendBroadcast(intent);
		
	}//end method
	
	
	static Playlist getCurrentPlaylist(){
		
		return Audio450418_PlaylistManager.currentPlaylist;
		
	}//end method
	
	
	/**
	 * These helpers read the status from preferences rather than from the field, so they need only
	 * a context and no service instance.
	 */
	static boolean isExpanding(final ContextWrapper p_context){
		
		return (getStatus(p_context) == PlaylistStatus.EXPANDING);
		
	}//end method
	
	
	static boolean isLoadingOrExpanding(final ContextWrapper p_context){
		
		final PlaylistStatus status = getStatus(p_context);
		return (status == PlaylistStatus.LOADING || 
				status == PlaylistStatus.EXPANDING);
		
	}//end method
	
	
	static boolean isSavingOrExpanding(final ContextWrapper p_context){
		
		final PlaylistStatus status = getStatus(p_context);
		return (status == PlaylistStatus.SAVING || 
				status == PlaylistStatus.EXPANDING);
		
	}//end method
	
	@Override
	public void onCreate(){
		
		super.onCreate();
		this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
		
	}//end method
	
	@Override
	public void onDestroy(){
		
		// A save in progress is left to finish; only a loader that is still started or in progress
		// is marked cancelled.
		if(this.status != PlaylistStatus.SAVING && 
		   this.playlistLoader != null && 
		   (this.playlistLoader.isStarted() || this.playlistLoader.isInProgress())){
			
			// loadPlaylist and onHandleIntent observe this state through isCancelled.
			this.playlistLoader.state = Playlist.Loader.LoadState.CANCELLED;
		
		}//end if
		
		if(this.playlistExpander != null && 
				(this.playlistExpander.isStarted() || this.playlistExpander.isInProgress())){
			
			this.playlistExpander.cancel();
			
		}//end if
		
		super.onDestroy();
		
	}//end method
	
	
	@Override
	protected void onHandleIntent(final Intent p_intent){
		
		if(p_intent == null){
			
			return/*void*/;
			
		}//end if
		
		final String action = p_intent.getAction();
		if(Actions.LOAD.equals(action)){
			
			// LOADING is recorded before the filename is checked, so a missing name moves the
			// status from LOADING to ERROR_LOADING.
			this.setStatus(PlaylistStatus.LOADING);
			final String filename = 
				p_intent.getStringExtra(Extras.FILENAME);
			// defaults to one day
			final long maxAgeMillis = p_intent.getLongExtra(
				Extras.MAX_AGE_MILLISECS, 86400000L);
			if(filename == null || "".equals(filename)){
				
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				this.broadcastError(filename, null);
				return/*void*/;
				
			}//end if
			
			Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
			// A cancel seen here wins even over a playlist that loaded fully; the flag and the
			// loader and expander states are all checked because CANCEL may arrive before or
			// during the read.
			if(this.cancelled || 
					(this.playlistLoader != null && this.playlistLoader.isCancelled()) || 
					(this.playlistExpander != null && this.playlistExpander.isCancelled())){
				
				this.setStatus(PlaylistStatus.CANCELLED_LOADING);
				this.broadcastError(filename, null);
				return/*void*/;
				
			}//end if
			
			if(playlist != null){
				
				if(playlist != null){
					
					Intent intent = new Intent();
					intent.setAction(Broadcasts.PLAYLIST_LOADED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before broadcasting, so a receiver calling getCurrentPlaylist gets
					// this playlist.
					Audio450418_PlaylistManager.currentPlaylist = playlist;
					this.broadcastManager.sendBroadcast(intent
						.putExtra(Extras.FILENAME, filename)
						.putExtra(Extras.PLAYLIST_ID, playlist.id));
			
				}//end if
				
				return/*void*/;
				
			}//end if
			
			// STATUS tells receivers why the load failed: STALE, NOT_FOUND or ERROR_LOADING.
			Intent intent = new Intent();
			intent.setAction(Broadcasts.PLAYLIST_NOT_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(Extras.STATUS, this.status.name());
			intent.putExtra(Extras.FILENAME, filename);
			this.broadcastManager.sendBroadcast(intent);
			return/*void*/;
			
		}//end if
	
		if(!Actions.EXPAND.equals(action)){
			
			if(!Actions.SAVE.equals(action)){
				
				// CANCEL and unknown actions end here without work; CANCEL was already handled in
				// onStartCommand.
				if(!Actions.CANCEL.equals(action)){
					
					return/*void*/;
					
				}//end if
				
				return/*void*/;
				
			}//end if
			
			// Saves whatever currentPlaylist holds now; when it is null, savePlaylist reports
			// ERROR_SAVING.
			this.setStatus(PlaylistStatus.SAVING);
			this.savePlaylist(Audio450418_PlaylistManager.currentPlaylist, p_intent
					.getStringExtra(Extras.FILENAME));
			return/*void*/;
			
		}//end if
		
		this.setStatus(PlaylistStatus.EXPANDING);
		String playlistId = null;
		final Playlist playlist = Audio450418_PlaylistManager.currentPlaylist;
		// Expansion needs a current playlist; this error broadcast carries neither a filename nor
		// an id.
		if(playlist == null){
			
			this.setStatus(PlaylistStatus.ERROR_EXPANDING);
			this.broadcastError(null, null);
			return/*void*/;
			
		}//end if
		playlistId = playlist.id;
		
		// Each resource id must name a string array, because getStringArray throws
		// Resources.NotFoundException for the default 0.
		int filesResId = p_intent.getIntExtra(Extras.FILES_RES_ID, 0);
		int titlesResId = p_intent.getIntExtra(Extras.TITLES_RES_ID, 0);
		int descsResId = p_intent.getIntExtra(Extras.DESCRIPTIONS_RES_ID, 0);
		int typesResId = p_intent.getIntExtra(Extras.TRACK_TYPES_RES_ID, 0);
		String filename = p_intent.getStringExtra(Extras.FILENAME);
		// A null filename still passes this test; savePlaylist then reports ERROR_SAVING after the
		// expansion broadcast.
		boolean performSave = 
			!"".equals(filename) && p_intent.getBooleanExtra(Extras.SAVE_AFTER_EXPANDING, false);
		Playlist expandedPlaylist = null;
		
		// A CANCEL received before expansion starts stops the request here.
		if(this.cancelled){
			
			this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			this.broadcastError(null, playlist.id);
			return/*void*/;
			
		}else if(playlist != null){
			
			Resources resources = this.getResources();
			if(resources != null){
				
				// The expander receives only the id and name, so the other playlist fields are
				// copied over before expanding.
				this.playlistExpander = 
					new Playlist.Expander(playlist.id, playlist.name);
			
				if(this.playlistExpander != null){
					
					String[] files = resources.getStringArray(filesResId);
					String[] titles = resources.getStringArray(titlesResId);
					String[] descriptions = resources.getStringArray(descsResId);
					String[] types = resources.getStringArray(typesResId);
					
					this.playlistExpander.currentTrack = playlist.currentTrack;
					this.playlistExpander.shuffleMode = playlist.shuffleMode;
					this.playlistExpander.currentPosition = playlist.currentPosition;
					this.playlistExpander.repeatMode = playlist.repeatMode;
					this.playlistExpander.ownerName = playlist.ownerName;
					expandedPlaylist = this.playlistExpander
						.expand(files, titles, descriptions, types)
						.getPlaylist();
					
				}//end if
				
			}//end if
			
		}//end if
		// A cancel during expansion discards the result, even if one was produced.
		if(this.playlistExpander != null && this.playlistExpander.isCancelled()){
			
			this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			this.broadcastError(null, playlistId);
			return/*void*/;
			
		}//end if
	
		if(expandedPlaylist != null){
			
			this.setStatus(PlaylistStatus.EXPANDED);
			// AudioService receives the expanded playlist before it replaces currentPlaylist and
			// PLAYLIST_EXPANDED is sent.
			AudioService.onPlaylistExpanded(expandedPlaylist);
			
			if(expandedPlaylist != null){
				
				Intent intent = new Intent();
				intent.setAction(Broadcasts.PLAYLIST_EXPANDED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				Audio450418_PlaylistManager.currentPlaylist = expandedPlaylist;
				this.broadcastManager.sendBroadcast(intent
					.putExtra(Extras.PLAYLIST_ID, expandedPlaylist.id));
				
			}//end if
			
			// Saving comes after the broadcast, so receivers see the expansion even if the save
			// then fails; the final status becomes SAVED or ERROR_SAVING.
			if(performSave){
				
				this.savePlaylist(expandedPlaylist, filename);
				
			}//end if
			
		}else{
			
			this.setStatus(PlaylistStatus.ERROR_EXPANDING);
			this.broadcastError(null, playlistId);
			
		}//end if
	
	}//end method
	
	
	@Override
	public int onStartCommand(final Intent p_intent, final int p_flags, final int p_startId){
	
		// Runs on the main thread when the intent arrives, so a CANCEL reaches a load or expansion
		// already running on the worker thread instead of waiting in the queue.
		if(p_intent != null && Actions.CANCEL.equals(p_intent.getAction())){
			
			this.cancelled = true;
			
			if(this.playlistLoader != null){
				
				this.playlistLoader.state = Playlist.Loader.LoadState.CANCELLED;
				
			}//end if
			
			if(this.playlistExpander != null){
				
				this.playlistExpander.cancel();
				
			}//end if
			
			// After stopping, onDestroy repeats the cancellation for any loader or expander still
			// running, unless a save is in progress.
			this.stopSelf();
			
		}//end if
		
		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(p_intent, p_flags, p_startId);
		
	}//end method
	
}//end class
