/*
 * Fills an Audio450415 screen's track info for an item with no tags to read. It clears the pending
 * state and the loading display before the fields are set.
 */
package com.privoto.acc;

final class Audio450430_TrackReadyRunnable implements Runnable {

    final Audio450415 outer;
    final AudioItem   audioItem;

    Audio450430_TrackReadyRunnable(final Audio450415 outer, final AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    /**
     * Shows the info dialog with only the title and description. The other fields are blanked so
     * earlier values do not show.
     */
    @Override
    public final void run() {
        outer.removeDialog(Audio450415.DIALOG_GETTING_TRACK_INFO);
        // clearGettingTrackInfo is called here, as in this screen's callback.
        outer.clearGettingTrackInfo();
        outer.hideTrackInfoLoading();

        outer.trackInfoTitle = audioItem.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = audioItem.description;
        outer.scrollTrackInfoToTop();
        // The flag is true before showDialog runs.
        outer.showingTrackInfo = true;
        outer.showDialog(Audio450415.DIALOG_TRACK_INFO);
    }
}
