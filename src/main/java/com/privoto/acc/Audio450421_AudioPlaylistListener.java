/*
 * Holds one Audio450421 screen and one AudioItem, so the download's callbacks reach the right
 * entry. Received metadata is handed to showTrackInfo. Errors do nothing except record a URL on
 * the activity.
 */
package com.privoto.acc;

/**
 * Forwards the playlist download results for one item to the activity.
 */
final class Audio450421_AudioPlaylistListener implements DownloadTask.PlaylistListener {

	final Audio450421 activity;
	final AudioItem item;
    
    Audio450421_AudioPlaylistListener(final Audio450421 activity, final AudioItem item){
        
		this.activity = activity;
		this.item = item;
        
	}
	
    @Override
    public final void onMetadataReceived(final TrackMetadata metadata){
		this.activity.showTrackInfo(this.item, metadata);
    }
    
    @Override
    public final void onError(final String url, final int code){
        
        // Only a missing status page, or one that does not parse, keeps the stream's URL in
        // lastBadStatusPageUrl. Any other code is ignored.
        switch(code){
			case HtmlLoadTask.ERROR_NOT_A_STATUS_PAGE:
			case HtmlLoadTask.ERROR_NO_STATUS_PAGE:
				// Each qualifying failure replaces the URL stored before it.
				this.activity.lastBadStatusPageUrl = url;
            	break;
			default:
				break;
        }
	}
    
}
