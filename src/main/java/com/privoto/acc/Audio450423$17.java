package com.privoto.acc;

final class Audio450423$17 implements TrackCallback {
	final Audio450423 owner;
	final AudioItem val$item;

	Audio450423$17(Audio450423 par1Audio450421, AudioItem item) {
		owner = par1Audio450421;
		val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo par1TrackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);
		Audio450423.access$5300(owner);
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
		Audio450423.access$5100(owner);
		// Set after access$5100 and before access$5500; in Audio450423$18, access$5500 runs before
		// the fields are filled.
		owner.showingTrackInfo = true;
		Audio450423.access$5500(owner);
		owner.showDialog(2);
	}

}
