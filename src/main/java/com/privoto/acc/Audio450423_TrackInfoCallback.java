/*
 * Applies a tag lookup result to the owner's track info fields and then opens dialog 2. A null
 * result leaves artist, album and year blank while keeping the item's title and description.
 */
package com.privoto.acc;

final class Audio450423_TrackInfoCallback implements TrackCallback {
	final Audio450421 owner;
	final AudioItem item;

	Audio450423_TrackInfoCallback(Audio450421 activity, AudioItem item) {
		owner = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		if(trackInfo != null) {
			// Values are copied as given, so a tag the lookup lacked stays null here rather than
			// blank.
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Always cleared here; this path never supplies a value.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.scrollTrackInfoToTop();
		// Set after scrollTrackInfoToTop and before hideTrackInfoLoading; in Audio450423_TrackReadyRunnable, hideTrackInfoLoading runs before
		// the fields are filled.
		owner.showingTrackInfo = true;
		owner.hideTrackInfoLoading();
		owner.showDialog(2);
	}

}
