/*
 * Runs when a track info lookup for an Audio450421 screen fails. No item is needed, since nothing
 * but the dialog and the toast is touched.
 */
package com.privoto.acc;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
final class Audio450421_TrackInfoErrorRunnable implements Runnable {

	final Audio450421 activity;
    
    Audio450421_TrackInfoErrorRunnable(final Audio450421 activity){
        
		this.activity = activity;
        
	}
	
    @Override
    public final void run(){
        
        this.activity.removeDialog(3);
        // A long toast, because there is no dialog left to carry the message.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
	
}
