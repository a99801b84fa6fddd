package com.privoto.acc;

final class Audio450423$18 implements Runnable {
	final Audio450423 owner;
	final AudioItem val$item;

	Audio450423$18(Audio450423 par1Audio450421, AudioItem item) {
		owner = par1Audio450421;
		val$item = item;
	}

	@Override
	public final void run() {
		// Same result as Audio450423$17 with no track info, but access$5500 runs here before the
		// fields are set.
		owner.removeDialog(3);
		Audio450423.access$5300(owner);
		Audio450423.access$5500(owner);
		owner.trackInfoTitle = val$item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = val$item.description;
		Audio450423.access$5100(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
