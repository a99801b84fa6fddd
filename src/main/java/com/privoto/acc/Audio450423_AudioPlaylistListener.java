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
	public final void onError(String html, int httpStatus) {
		// -3 falls through to -1, so both keep the HTML. Other codes are ignored.
		switch(httpStatus) {
			case -3:
			case -1:
				owner.lastBadHtml = html;
		}
	}

}
