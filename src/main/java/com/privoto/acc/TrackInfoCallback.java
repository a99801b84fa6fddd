package com.privoto.acc;

final class TrackInfoCallback implements TrackCallback {
	final Audio450415 activity;
	final AudioItem item;
	TrackInfoCallback(Audio450415 a, AudioItem i) {
		activity = a;
		item = i;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// The progress dialog is dismissed first, and the info dialog is shown last, only after
		// every trackInfo field is set.
		activity.removeDialog(Audio450415.DIALOG_GETTING_TRACK_INFO);
		activity.clearGettingTrackInfo();
		activity.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year blank.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.scrollTrackInfoToTop();
		activity.showingTrackInfo = true;
		activity.hideTrackInfoLoading();
		activity.showDialog(Audio450415.DIALOG_TRACK_INFO);
	}
}
