/*
 * Closes the track-info progress dialog and opens the track-info dialog for an item, filling in
 * only its title and description and blanking the other fields before the dialog is shown.
 */
package com.privoto.acc;

final class TrackReadyRunnable implements Runnable {
	final Audio450415 activity;
	final AudioItem item;
	TrackReadyRunnable(Audio450415 a, AudioItem i) {
		activity = a;
		item = i;
	}
	@Override
	public final void run() {
		activity.removeDialog(Audio450415.DIALOG_GETTING_TRACK_INFO);
		activity.clearGettingTrackInfo();
		activity.hideTrackInfoLoading();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.scrollTrackInfoToTop();
		activity.showingTrackInfo = true;
		activity.showDialog(Audio450415.DIALOG_TRACK_INFO);
	}
}
