/*
 * Turns the tag lookup result for one item into the activity's track info state. It removes the
 * progress dialog, resets the fields, then copies in the title, the tags or blanks, and the
 * description. Finally it marks the info as showing and opens the info dialog. The activity and
 * item are captured at construction, so the callback can run later without other context.
 */
package com.privoto.acc;

/**
 * Fills the track info fields for one item from a lookup result, then shows the track info dialog.
 */
final class Audio450418_TrackInfoCallback implements TrackCallback {

	final Audio450418 activity;
	final AudioItem item;
    
    Audio450418_TrackInfoCallback(final Audio450418 activity, final AudioItem item){
        
		this.activity = activity;
		this.item = item;
        
	}
	
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo){
        
        // removeDialog drops the managed dialog entirely, so the progress dialog is built afresh
        // the next time it is shown.
        this.activity.removeDialog(Audio450418.DIALOG_GETTING_TRACK_INFO);
        // Reset runs first and every field is then set, so nothing from an earlier track remains.
        this.activity.resetTrackInfo();
            
        this.activity.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with the item's title and description and blank
        // artist, album and year.
        if(trackInfo != null){
            
            // Tag values are copied as they are. A tag the lookup left null stays null, unlike the
            // blanks set in the other branch.
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
            
        }else{
            
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
            
        }//end if
        // Set to blank whatever the lookup returned.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.scrollTrackInfoToTop();
        // The flag is set before showDialog, so it is already true when the dialog is created.
        this.activity.showingTrackInfo = true;
        this.activity.hideTrackInfoLoading();
        this.activity.showDialog(Audio450418.DIALOG_TRACK_INFO);
        
    }
	
}
