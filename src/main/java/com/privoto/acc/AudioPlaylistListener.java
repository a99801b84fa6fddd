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
	public final void onError(final String html, int code) {
		// Only codes -3 and -1 keep the returned HTML in lastTrackHtml; other codes are ignored.
		switch (code) {
		case -3:
		case -1:
			activity.lastTrackHtml = html;
			break;
		default:
			break;
		}
	}
}
