package com.privoto.acc;

final class Audio450423$18 implements Runnable {
	final Audio450421 owner;
	final AudioItem val$item;

	Audio450423$18(Audio450421 par1Audio450421, AudioItem item) {
		owner = par1Audio450421;
		val$item = item;
	}

	@Override
	public final void run() {
		// Same result as Audio450423$17 with no track info, but hideTrackInfoLoading runs here before the
		// fields are set.
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.hideTrackInfoLoading();
		owner.trackInfoTitle = val$item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = val$item.description;
		owner.updateTrackInfoDisplay();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
