/*
 * Routes one item's download callbacks to an Audio450421 owner: metadata goes to showTrackInfo,
 * and qualifying errors set lastBadStatusPageUrl.
 */
package com.privoto.acc;

final class Audio450423_AudioPlaylistListener implements DownloadTask.PlaylistListener {
	final Audio450421 owner;
	final AudioItem item;

	Audio450423_AudioPlaylistListener(Audio450421 activity, AudioItem item) {
		owner = activity;
		this.item = item;
	}
	
	@Override
	public final void onMetadataReceived(TrackMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String url, int code) {
		// A missing status page falls through to one that does not parse, so both keep the URL.
		// Other codes are ignored.
		switch(code) {
			case HtmlLoadTask.ERROR_NO_STATUS_PAGE:
			case HtmlLoadTask.ERROR_NOT_A_STATUS_PAGE:
				// Each qualifying error overwrites any earlier URL.
				owner.lastBadStatusPageUrl = url;
		}
	}

}
