package com.privoto.acc;

final class Audio450430$18 implements Runnable {

    final Audio450430 outer;
    final AudioItem   audioItem;

    Audio450430$18(final Audio450430 outer, final AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    /**
     * Shows the info dialog with only the title and description. The other fields are blanked so
     * earlier values do not show.
     */
    @Override
    public final void run() {
        outer.removeDialog(R.id.progress_dialog);
        Audio450430.access$5300(outer);
        Audio450430.access$5500(outer);

        outer.trackInfoTitle = audioItem.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = audioItem.description;
        Audio450430.access$5100(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(R.id.track_info_dialog);
    }
}
