package com.privoto.acc;

final class Audio450423$16 implements DownloadTask.PlaylistListener {
	final Audio450421 owner;
	final AudioItem val$item;

	Audio450423$16(Audio450421 audio450423_, AudioItem audioitem) {
		owner = audio450423_;
		val$item = audioitem;
	}
	
	@Override
	public final void onMetadataReceived(TrackMetadata metadata) {
		owner.showTrackInfo(val$item, metadata);
	}

	@Override
	public final void onError(String html, int httpStatus) {
		// -3 falls through to -1, so both keep the HTML. Other codes are ignored.
		switch(httpStatus) {
			case -3:
			case -1:
				owner.lastBadHtml = html;
		}
	}

}
