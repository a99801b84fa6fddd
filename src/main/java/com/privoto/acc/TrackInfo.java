/*
 * Holds the artist, album and year tags as plain strings.
 */
package com.privoto.acc;

/**
 * Tags of an audio file; a tag the file lacks is null.
 */
public class TrackInfo
{
    String artist;
    String album;
    String year;
}
