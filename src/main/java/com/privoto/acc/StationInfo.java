/*
 * Holds the counts, bitrate and current title a stream's server reports. empty() hands out one
 * shared default instance, so every caller sees any change made to its fields.
 */
package com.privoto.acc;

/**
 * What a live stream's server reports about it.
 */
public class StationInfo
{
    private static final StationInfo EMPTY = new StationInfo();

    /**
     * Not 0 while the stream is up.
     */
    int online;
    int listeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    String title = "";

    static StationInfo empty()
    {
        return EMPTY;
    }

    /**
     * The song now playing, or "" when unknown.
     */
    String getTitle()
    {
        return title != null ? title : "";
    }
}
