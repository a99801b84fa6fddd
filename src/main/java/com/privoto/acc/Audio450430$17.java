package com.privoto.acc;

final class Audio450430$17 implements TrackInfoListener {

    final Audio450430 outer;
    final AudioItem audioItem;

    Audio450430$17(final Audio450430 outer, final AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // The progress dialog is dismissed before the info dialog is shown.
        outer.removeDialog(R.id.progress_dialog);
        Audio450430.access$5300(outer);

        outer.trackInfoTitle = audioItem.title;

        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        }
        else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The Shoutcast field is always blank for this item.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = audioItem.description;
        Audio450430.access$5100(outer);
        outer.showingTrackInfo = true;
        Audio450430.access$5500(outer);
        outer.showDialog(R.id.track_info_dialog);
    }
}
