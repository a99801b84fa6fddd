/*
 * Holds only the listener through which a live stream's station metadata, or an error code,
 * reaches its caller.
 */
package com.privoto.acc;

final class DownloadTask
{
    /**
     * Receives the station info of a live stream. On failure onError comes first, with the
     * stream's URL, then onMetadataReceived with null.
     */
    public interface PlaylistListener
    {
        void onMetadataReceived(TrackMetadata info);

        void onError(String url, int code);
    }
}
