package com.privoto.acc;

final class Audio450430$16 implements HtmlLoadTask.PlaylistListener {

    final Audio450430 outer;
    final AudioItem audioItem;

    Audio450430$16(final Audio450430 outer, final AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    @Override
    public final void onLoaded(StationInfo station) {
        Audio450430.access$3300(outer, audioItem, station);
    }

    /**
     * Only codes -1 and -3 keep streamMeta as lastBadHtml. Other codes are ignored.
     */
    @Override
    public final void onLoadError(String streamMeta, int errorResId) {
        switch (errorResId) {
            case -1:
            case -3:
                outer.lastBadHtml = streamMeta;
                break;

        }
    }
}
