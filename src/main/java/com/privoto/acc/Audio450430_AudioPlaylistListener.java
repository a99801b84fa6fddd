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
     * Only codes -1 and -3 keep streamMeta as lastTrackHtml. Other codes are ignored.
     */
    @Override
    public final void onError(String streamMeta, int code) {
        switch (code) {
            case -1:
            case -3:
                outer.lastTrackHtml = streamMeta;
                break;

        }
    }
}
