/*
 * Applies one item's tag lookup result to an Audio450421 screen. It removes the progress dialog,
 * resets and refills the track info fields, then shows the info dialog. The dialog ids here are
 * the literals 3 and 2, not named constants.
 */
package com.privoto.acc;

/**
 * Fills the track info fields for one item from a lookup result, then shows dialog 2.
 */
final class Audio450421_TrackInfoCallback implements TrackCallback {

	final Audio450421 activity;
	final AudioItem item;
    
    Audio450421_TrackInfoCallback(final Audio450421 activity, final AudioItem item){
        
		this.activity = activity;
		this.item = item;
        
	}
	
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo){
        
        // Removing dialog 3, rather than just dismissing it, means it is created afresh the next
        // time it is shown.
        this.activity.removeDialog(3);
        // Reset runs first and every field is then set, so nothing from an earlier track remains.
        this.activity.resetTrackInfo();
            
        this.activity.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with the item's title and description and blank
        // artist, album and year.
        if(trackInfo != null){
            
            // Copied unchanged, so a tag the lookup did not find stays null instead of becoming
            // blank.
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
            
        }else{
            
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
            
        }//end if
        // Cleared on both branches.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.scrollTrackInfoToTop();
        this.activity.showingTrackInfo = true;
        this.activity.hideTrackInfoLoading();
        this.activity.showDialog(2);
    }
	
}
