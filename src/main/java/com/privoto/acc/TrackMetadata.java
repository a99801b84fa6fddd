package com.privoto.acc;

/**
 * Station info as read from the stream's status page.
 */
public class TrackMetadata extends StationInfo
{
}
