/*
 * Fills the owner's track info with the item's title and description only, then opens dialog 2.
 */
package com.privoto.acc;

final class Audio450423_TrackReadyRunnable implements Runnable {
	final Audio450421 owner;
	final AudioItem item;

	Audio450423_TrackReadyRunnable(Audio450421 activity, AudioItem item) {
		owner = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same result as Audio450423_TrackInfoCallback with no track info, but hideTrackInfoLoading runs here before the
		// fields are set.
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.hideTrackInfoLoading();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.scrollTrackInfoToTop();
		// Set before showDialog, so the flag is true when the dialog is built.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
