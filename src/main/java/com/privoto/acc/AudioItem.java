/*
 * Describes one playlist track and classifies it by type and URL scheme, so the player can choose
 * between a cached copy, an app asset and the network. Items travel between components as
 * Parcelables, written and read field by field in the same order. A shared empty item stands for
 * no track and never matches any item.
 */
package com.privoto.acc;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The url is an asset name, relative to the playlist's folder, or the
 * address of a remote file, stream or list.
 */
public class AudioItem implements Parcelable
{
    /**
     * One constant for each track type of the resource arrays.
     */
    public enum MediaType
    {
        ASSET, REMOTE, STREAM, PLAYLIST;

        /**
         * Only a STREAM counts as live; a REMOTE file at the same URL does not.
         */
        boolean isLive()
        {
            return this == STREAM;
        }

        /**
         * A type string of the track arrays, such as "stream"; an unknown type is an asset.
         */
        static MediaType fromType(String type)
        {
            // Compares without case, so "Stream" and "STREAM" both give STREAM; a null type
            // matches nothing and falls through to ASSET.
            for (MediaType mediaType : values())
            {
                if (mediaType.name().equalsIgnoreCase(type))
                    return mediaType;
            }
            return ASSET;
        }
    }

    /**
     * Shared sentinel returned by none(); all its strings are null and its type is ASSET.
     */
    private static final AudioItem NONE = new AudioItem();

    String title;
    String artist;
    String album;
    String genre;
    String description;
    String url;
    MediaType mediaType = MediaType.ASSET;

    AudioItem()
    {
    }

    AudioItem(String url, String title, String description, MediaType mediaType)
    {
        this.url = url;
        this.title = title;
        this.description = description;
        this.mediaType = mediaType;
    }

    static AudioItem none()
    {
        return NONE;
    }

    boolean hasUrl()
    {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    boolean isDownloadable()
    {
        return mediaType == MediaType.REMOTE && hasUrl();
    }

    /**
     * An ASSET whose url is an http(s) address is neither local nor downloadable, so AudioService
     * plays it as a stream.
     */
    boolean isLocal()
    {
        return mediaType == MediaType.ASSET && !hasUrl();
    }

    /**
     * Items match only by equal, non-null urls, and neither may be the NONE sentinel; titles and
     * types are ignored.
     */
    boolean isSameAs(AudioItem other)
    {
        return other != null && this != NONE && other != NONE && url != null && url.equals(other.url);
    }

    static boolean isSameTrack(AudioItem a, AudioItem b)
    {
        // A null a gives false, and isSameAs already handles a null b.
        return a != null && a.isSameAs(b);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // The order of these writes must match the reads in createFromParcel, since a parcel
        // carries no field names.
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(genre);
        out.writeString(description);
        out.writeString(url);
        // mediaType must not be null here, or name() throws.
        out.writeString(mediaType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.genre = in.readString();
            item.description = in.readString();
            item.url = in.readString();
            item.mediaType = MediaType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
