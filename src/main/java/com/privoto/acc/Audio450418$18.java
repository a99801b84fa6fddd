package com.privoto.acc;

/**
 * Shows the item's title and description with all other fields blank. It follows the same steps as
 * the callback: clear, fill, update the display, then show dialog 2.
 */
final class Audio450418$18 implements Runnable {

	final Audio450418 this$0;
	final AudioItem item;
    
    Audio450418$18(final Audio450418 this$0, final AudioItem p_item){
        
		super();
		this.this$0 = this$0;
		this.item = p_item;
        
	}/*end constructor*/
	
    @Override
    public final void run(){
            
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        this.this$0.hideTrackInfoLoading();
        this.this$0.trackInfoTitle = this.item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        this.this$0.updateTrackInfoDisplay();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
        
		return /*void*/;
    }/*end method*/
	
}/*end class*/
