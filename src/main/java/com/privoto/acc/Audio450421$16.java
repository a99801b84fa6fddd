package com.privoto.acc;

/**
 * Forwards the playlist download results for one item to the activity.
 */
final class Audio450421$16 implements DownloadTask.PlaylistListener {

	final Audio450421 this$0;
	final AudioItem item;
    
    Audio450421$16(final Audio450421 this$0, final AudioItem p_item){
        
		super();
		this.this$0 = this$0;
		this.item = p_item;
        
	}/*end constructor*/
	
    @Override
    public final void onMetadataReceived(final TrackMetadata p_metadata){
		this.this$0.showTrackInfo(this.item, p_metadata);
		return /*void*/;
    }/*end method*/
    
    @Override
    public final void onError(final String p_html, final int p_code){
        
        // Only codes -1 and -3 keep the returned HTML in lastBadHtml. Any other code is ignored.
        switch(p_code){
			case -1:
			case -3:
				this.this$0.lastBadHtml = p_html;
            	return /*void*/;
			default:
				return /*void*/;
        }/*endswitch*/
	}/*end method*/
    
}/*end class*/
