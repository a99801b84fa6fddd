package com.privoto.acc;

final class Audio450423$17 implements TrackCallback {
	final Audio450421 owner;
	final AudioItem val$item;

	Audio450423$17(Audio450421 par1Audio450421, AudioItem item) {
		owner = par1Audio450421;
		val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo par1TrackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackInfoTitle = val$item.title;
		if(par1TrackInfo != null) {
			owner.trackInfoArtist = par1TrackInfo.artist;
			owner.trackInfoAlbum = par1TrackInfo.album;
			owner.trackInfoYear = par1TrackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Always cleared here; this path never supplies a value.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = val$item.description;
		owner.updateTrackInfoDisplay();
		// Set after updateTrackInfoDisplay and before hideTrackInfoLoading; in Audio450423$18, hideTrackInfoLoading runs before
		// the fields are filled.
		owner.showingTrackInfo = true;
		owner.hideTrackInfoLoading();
		owner.showDialog(2);
	}

}
