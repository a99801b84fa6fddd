package com.privoto.acc;

/**
 * Fills the track info fields for one item from a lookup result, then shows dialog 2.
 */
final class Audio450421$17 implements TrackCallback {

	final Audio450421 this$0;
	final AudioItem item;
    
    Audio450421$17(final Audio450421 this$0, final AudioItem p_item){
        
		super();
		this.this$0 = this$0;
		this.item = p_item;
        
	}/*end constructor*/
	
    @Override
    public final void onTrackInfo(final TrackInfo p_trackInfo){
        
        this.this$0.removeDialog(3);
        // Reset runs first and every field is then set, so nothing from an earlier track remains.
        this.this$0.resetTrackInfo();
            
        this.this$0.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with the item's title and description and blank
        // artist, album and year.
        if(p_trackInfo != null){
            
            this.this$0.trackInfoArtist = p_trackInfo.artist;
            this.this$0.trackInfoAlbum = p_trackInfo.album;
            this.this$0.trackInfoYear = p_trackInfo.year;
            
        }else{
            
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
            
        }//end if
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        this.this$0.updateTrackInfoDisplay();
        this.this$0.showingTrackInfo = true;
        this.this$0.hideTrackInfoLoading();
        this.this$0.showDialog(2);
        
		return /*void*/;
    }/*end method*/
	
}/*end class*/
