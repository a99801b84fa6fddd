/*
 * Holds one Audio450415 screen and one AudioItem for a playlist download. Metadata is passed to
 * showTrackInfo, and only the two status-page errors change the screen's state.
 */
package com.privoto.acc;

final class Audio450430_AudioPlaylistListener implements DownloadTask.PlaylistListener {

    final Audio450415 outer;
    final AudioItem audioItem;

    Audio450430_AudioPlaylistListener(final Audio450415 outer, final AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    @Override
    public final void onMetadataReceived(TrackMetadata station) {
        outer.showTrackInfo(audioItem, station);
    }

    /**
     * Only a missing status page, or one that does not parse, keeps the stream's URL as
     * lastBadStatusPageUrl. Other codes are ignored.
     */
    @Override
    public final void onError(String url, int code) {
        switch (code) {
            case HtmlLoadTask.ERROR_NOT_A_STATUS_PAGE:
            case HtmlLoadTask.ERROR_NO_STATUS_PAGE:
                // The most recent qualifying URL replaces any earlier one.
                outer.lastBadStatusPageUrl = url;
                break;

        }
    }
}
