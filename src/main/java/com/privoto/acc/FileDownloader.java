/*
 * Runs download requests one at a time on the IntentService worker thread, taking the source URI,
 * target path and options from each intent's extras. onStartCommand runs on the main thread before
 * a request is queued, so a CANCEL can set the volatile cancelled flags on the service and on the
 * current ProgressReporter while a download is running. The reporter gives that flag back to
 * FileDownloadTask on each progress callback. Each stage is announced through
 * LocalBroadcastManager as DOWNLOADING, PROGRESS, then CANCELLED, DOWNLOADED or ERROR, and every
 * broadcast carries a copy of the request's extras. broadcastManager is set in onCreate, and every
 * broadcast needs it.
 */
package com.privoto.acc;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	LocalBroadcastManager broadcastManager;
	/**
	 * Written on the main thread by onStartCommand and onDestroy and read on the worker after
	 * downloadFile returns, so it is volatile for visibility across threads.
	 */
	private volatile boolean cancelled;
	private volatile long timestamp;
	/**
	 * currentUri and timestamp identify the request being handled so that onStartCommand can match
	 * a CANCEL against it; they are not cleared after a request ends.
	 */
	private volatile String currentUri;
	/**
	 * Replaced by each download; cancelling sets this reporter's own flag so the transfer already
	 * running sees it.
	 */
	volatile ProgressReporter progressListener;
	
	public FileDownloader() {
		super("FileDownloader");
	}
	private final class ProgressReporter implements FileDownloadTask.ProgressListener {
		private Intent intent;
		private long totalBytes;
		private String uri;
		volatile boolean cancelled;
		
		/**
		 * For example, a total of 100 MB gives 5 MB, which beats 2 MB, while an unknown total of 0
		 * gives the 2 MB floor.
		 */
		@Override
		public final int getUpdateThreshold() {
			// 5% / 2MB, whichever is more
			return Math.max((int) (totalBytes * 0.05), 2097152);
		}
		
		ProgressReporter(String uri, Intent intent) {
			this.uri = uri;
			this.intent = intent;
		}
		
		/**
		 * Returns the flag to FileDownloadTask, and stops sending PROGRESS broadcasts once
		 * cancellation is set.
		 */
		@Override
		public final boolean onProgress(long bytesSoFar) {
			if (!cancelled)
				broadcastProgress(uri, bytesSoFar, totalBytes, intent);
			return cancelled;
		}

		/**
		 * Until this is called, totalBytes is 0, so the threshold is the 2 MB floor and PROGRESS
		 * reports a total of 0.
		 */
		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}
	}
	
	/**
	 * Returns the target file after a download or when the download is skipped. Returns null on a
	 * null argument or an IOException. An unguessable file name throws IllegalArgumentException
	 * before the try block.
	 */
	private File downloadFile(String uri, String to, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
		if (uri == null || to == null)
			return null;
		
		File file = new File(to);
		if (file.isDirectory()) {
			String downloadFilename = URLUtil.guessFileName(uri, null, null);
			if (downloadFilename == null)
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));

			file = new File(file, downloadFilename);
		}
		// An existing file with overwrite off is returned without any download or DOWNLOADING
		// broadcast, so onHandleIntent still reports it as DOWNLOADED.
		if (!overwrite && file.exists())
			return file;
		
		// Initialize the wi-fi lock
		WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiManager.WifiLock wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
		
		try {
			if (wifiLock != null) {
				// With reference counting off, the single release in the finally block frees the
				// lock however acquire was reached.
				wifiLock.setReferenceCounted(false);
	            try {
	                wifiLock.acquire();	
	            } catch (UnsupportedOperationException e) {
	                e.printStackTrace();
	            }
			}
			
			to = file.getAbsolutePath();
			broadcastDownloading(uri, to, originalIntent);
			// The reporter gets its own copy of the request intent.
			progressListener = new ProgressReporter(uri, new Intent(originalIntent));
			FileDownloadTask.download(uri, file, acceptHeader, unacceptableMimeTypes, progressListener);
			
		} catch (IOException e) {
			e.printStackTrace();
			broadcastError(uri, e.getMessage(), originalIntent);
			file = null;
			
		} finally {
			// Release the wi-fi lock
		    if (wifiLock != null && wifiLock.isHeld())
		        wifiLock.release();
			
		}
		
		return file;
	}
	
    /**
     * In every broadcast helper, the request's extras are copied first, so the keys set after them
     * override any extras with the same name.
     */
    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
    	Intent intent = new Intent();
    	intent.setAction("com.privoto.acc.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
        	intent.putExtras(originalIntent.getExtras());
        intent.putExtra("com.privoto.acc.extra.FROM_URI", fromUri);
        intent.putExtra("com.privoto.acc.extra.PROGRESS_BYTES", progressBytes);
        intent.putExtra("com.privoto.acc.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(intent);
    }
    private void broadcastDownloading(String fromUri, String toPath, Intent originalIntent) {
    	Intent intent = new Intent();
    	intent.setAction("com.privoto.acc.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
        	intent.putExtras(originalIntent.getExtras());
        intent.putExtra("com.privoto.acc.extra.FROM_URI", fromUri);
        intent.putExtra("com.privoto.acc.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }
    private void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent) {
    	Intent intent = new Intent();
    	intent.setAction("com.privoto.acc.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
        	intent.putExtras(originalIntent.getExtras());
        intent.putExtra("com.privoto.acc.extra.FROM_URI", fromUri);
        intent.putExtra("com.privoto.acc.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }
    private void broadcastCancelled(String fromUri, Intent originalIntent) {
    	Intent intent = new Intent();
    	intent.setAction("com.privoto.acc.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
        	intent.putExtras(originalIntent.getExtras());
        intent.putExtra("com.privoto.acc.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }
    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
    	Intent intent = new Intent();
    	intent.setAction("com.privoto.acc.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
        	intent.putExtras(originalIntent.getExtras());
        intent.putExtra("com.privoto.acc.extra.FROM_URI", fromUri);
        intent.putExtra("com.privoto.acc.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    	
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
		// Sets both flags so that a running download's next onProgress returns true.
		this.cancelled = true;
		if (this.progressListener != null)
			this.progressListener.cancelled = true;
    	
    	super.onDestroy();
    }

    @Override
	protected void onHandleIntent(Intent intent) {
		// A CANCEL is queued here too by super.onStartCommand; onStartCommand has already handled it.
		if ("com.privoto.acc.FileDownloader.action.CANCEL".equals(intent.getAction()))
			return;
		// Reset for each request, because a cancel aimed at an earlier one may have left it set.
		cancelled = false;
		currentUri = intent.getStringExtra("com.privoto.acc.extra.FROM_URI");
		// A timestamp of 0 means none was given, and it then matches any cancel.
		timestamp = intent.getLongExtra("com.privoto.acc.extra.TIMESTAMP", 0);
		String toFileOrDirectory = intent.getStringExtra("com.privoto.acc.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.privoto.acc.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.privoto.acc.extra.UNACCEPTABLE_MIME_TYPES");
		boolean overwrite = intent.getBooleanExtra("com.privoto.acc.extra.OVERWRITE", true);
		// If either the URI or the path is missing, an ERROR is sent, possibly with a null URI.
		if (currentUri != null && toFileOrDirectory != null) {
			File file = downloadFile(currentUri, toFileOrDirectory, acceptHeader, unacceptableMimeTypes, overwrite, intent);
			// Cancellation is checked first, so a cancelled download reports CANCELLED even when a
			// file came back.
			if (cancelled) {
				broadcastCancelled(currentUri, intent);
			} else if (file != null) {
				broadcastDownloaded(currentUri, file.getAbsolutePath(), intent);
			}
		} else {
			broadcastError(currentUri, getString(R.string.error_invalid_parameters), intent);
		}
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// This method has been overridden to handle CANCEL requests while we're still on the UI thread
        if (intent != null) {
	        String action = intent.getAction();
	        if (action != null) {
	        	if (action.equals("com.privoto.acc.FileDownloader.action.CANCEL")) {
	        		String fromUri = intent.getStringExtra("com.privoto.acc.extra.FROM_URI");
	        		long originalTimestamp = intent.getLongExtra("com.privoto.acc.extra.TIMESTAMP", 0);
	        		// For example, with a running timestamp of 500, a cancel stamped 400 is
	        		// ignored as older, while 500, 600 or 0 matches.
	        		boolean timestampMatch = originalTimestamp == 0 || timestamp == 0 || originalTimestamp >= timestamp;
	        		// Because && binds tighter than ||, a null URI cancels whatever is running;
	        		// otherwise the URI must be non-empty, equal currentUri and match on
	        		// timestamp. A cancel for a request that has not started yet has no effect on
	        		// that request.
	        		if (fromUri == null || fromUri.length() > 0 && fromUri.equals(currentUri) && timestampMatch) {
		        		this.cancelled = true;
		        		if (this.progressListener != null)
		        			this.progressListener.cancelled = true;
	        		}
	        	}
	        }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
