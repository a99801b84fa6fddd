/*
 * Applies a tag lookup result for one item to an Audio450415 screen. It removes the progress
 * dialog, clears the screen's pending state, fills the track info fields, then shows the info
 * dialog.
 */
package com.privoto.acc;

final class Audio450430_TrackInfoCallback implements TrackCallback {

    final Audio450415 outer;
    final AudioItem audioItem;

    Audio450430_TrackInfoCallback(final Audio450415 outer, final AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // The progress dialog is dismissed before the info dialog is shown.
        outer.removeDialog(Audio450415.DIALOG_GETTING_TRACK_INFO);
        // This screen calls clearGettingTrackInfo here, where the other screens' callbacks call
        // resetTrackInfo.
        outer.clearGettingTrackInfo();

        outer.trackInfoTitle = audioItem.title;

        if (info != null) {
            // Copied unchanged, so a missing tag stays null instead of becoming blank.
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
        outer.scrollTrackInfoToTop();
        // Set before showDialog, so the flag is already true while the dialog is built.
        outer.showingTrackInfo = true;
        outer.hideTrackInfoLoading();
        outer.showDialog(Audio450415.DIALOG_TRACK_INFO);
    }
}
