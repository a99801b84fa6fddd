/*
 * Used when an item has no tags to read. It sets the same activity fields as the callback does for
 * a null result, but calls hideTrackInfoLoading before the fields are filled rather than just
 * before the dialog opens.
 */
package com.privoto.acc;

/**
 * Shows the item's title and description with all other fields blank. It follows the same steps as
 * the callback: clear, fill, update the display, then show the track info dialog.
 */
final class Audio450418_TrackReadyRunnable implements Runnable {

	final Audio450418 activity;
	final AudioItem item;
    
    Audio450418_TrackReadyRunnable(final Audio450418 activity, final AudioItem item){
        
		this.activity = activity;
		this.item = item;
        
	}
	
    @Override
    public final void run(){
            
        this.activity.removeDialog(Audio450418.DIALOG_GETTING_TRACK_INFO);
        // The reset comes first, so the values assigned below are the only ones left.
        this.activity.resetTrackInfo();
        this.activity.hideTrackInfoLoading();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.scrollTrackInfoToTop();
        this.activity.showingTrackInfo = true;
        // showingTrackInfo is already true by the time the dialog is built.
        this.activity.showDialog(Audio450418.DIALOG_TRACK_INFO);
        
    }
	
}
