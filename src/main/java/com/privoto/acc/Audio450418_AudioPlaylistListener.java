package com.privoto.acc;

/**
 * Forwards the playlist download results for one item to the activity.
 */
final class Audio450418_AudioPlaylistListener implements DownloadTask.PlaylistListener {

	final Audio450418 activity;
	final AudioItem item;
    
    Audio450418_AudioPlaylistListener(final Audio450418 activity, final AudioItem item){
        
		this.activity = activity;
		this.item = item;
        
	}
	
    @Override
    public final void onMetadataReceived(final TrackMetadata metadata){
		this.activity.showTrackInfo(this.item, metadata);
    }
    
    @Override
    public final void onError(final String html, final int code){
        
        // Only codes -1 and -3 keep the returned HTML in lastBadHtml. Any other code is ignored.
        switch(code){
			case -1:
			case -3:
				this.activity.lastBadHtml = html;
            	break;
			default:
				break;
        }
	}
    
}
