package com.privoto.acc;

final class AudioPlaylistListener implements DownloadTask.PlaylistListener {
	final Audio450415 activity;
	final AudioItem item;
	AudioPlaylistListener(Audio450415 a, AudioItem i) {
		activity = a;
		item = i;
	}
	@Override
	public final void onMetadataReceived(final TrackMetadata info) {
		activity.showTrackInfo(item, info);
	}
	@Override
	public final void onError(final String url, int code) {
		// Only a missing status page, or one that does not parse, keeps the stream's URL in
		// lastBadStatusPageUrl; other codes are ignored.
		switch (code) {
		case HtmlLoadTask.ERROR_NO_STATUS_PAGE:
		case HtmlLoadTask.ERROR_NOT_A_STATUS_PAGE:
			activity.lastBadStatusPageUrl = url;
			break;
		default:
			break;
		}
	}
}
