/*
 * Runs when a track info lookup for this screen fails. It needs only the activity, because no item
 * fields change.
 */
package com.privoto.acc;

import android.widget.Toast;

/**
 * Closes the getting-track-info dialog and shows a long toast saying the track info could not be fetched.
 */
final class Audio450418_TrackInfoErrorRunnable implements Runnable {

	final Audio450418 activity;
    
    Audio450418_TrackInfoErrorRunnable(final Audio450418 activity){
        
		this.activity = activity;
        
	}
	
    @Override
    public final void run(){
        
        this.activity.removeDialog(Audio450418.DIALOG_GETTING_TRACK_INFO);
        // LENGTH_LONG keeps the message on screen longer than the default short toast.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        
    }
	
}
