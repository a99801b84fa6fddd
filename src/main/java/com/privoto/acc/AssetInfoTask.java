/*
 * A MetadataTask that opens a MediaMetadataRetriever on the single descriptor passed to execute
 * and reads the tags through readTags. It always releases the retriever and closes the descriptor.
 * onPostExecute then hands the result, which may be null, to the callback given at construction.
 */
package com.privoto.acc;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio file packed in the app's assets.
 */
class AssetInfoTask extends MetadataTask<AssetFileDescriptor, TrackInfo>
{
    private final TrackCallback callback;

    AssetInfoTask(TrackCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files)
    {
        // Only the first descriptor is used. Calling with none throws here, before any retriever
        // exists.
        AssetFileDescriptor afd = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // The offset and length pick out this asset's bytes inside the larger file the
            // descriptor points into.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        }
        catch (RuntimeException e)
        {
            // A source the retriever rejects gives null, the same result as a file with no tags.
            return null;
        }
        finally
        {
            // This runs on both the return path and the failure path, so neither the retriever nor
            // the descriptor outlives the task.
            release(retriever);
            try
            {
                afd.close();
            }
            catch (IOException e)
            {
                // Nothing was written
            }
        }
    }

    /**
     * The artist, album and year of the retriever's source, or null when it has none of them.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever)
    {
        TrackInfo info = new TrackInfo();
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // The date key is read only when there is no year tag. For example, a file with a date but
        // no year gets the date string as its year.
        if (info.year == null)
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
        if (info.artist == null && info.album == null && info.year == null)
            return null;
        return info;
    }

    static void release(MediaMetadataRetriever retriever)
    {
        try
        {
            // Any exception is swallowed so that doInBackground's finally block still goes on to
            // close the descriptor.
            retriever.release();
        }
        catch (Exception e)
        {
            // Already released
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info)
    {
        callback.onTrackInfo(info);
    }
}
