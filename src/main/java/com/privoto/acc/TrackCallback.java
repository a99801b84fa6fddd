/*
 * Gets a file's TrackInfo, or null, once a tag read ends.
 */
package com.privoto.acc;

/**
 * Receives the tags of an audio file, or null when it has none or cannot be read.
 */
public interface TrackCallback
{
    void onTrackInfo(TrackInfo info);
}
