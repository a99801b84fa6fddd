/*
 * Reads the tags of a remote audio file in doInBackground with a MediaMetadataRetriever and
 * AssetInfoTask's tag reading. It passes the TrackInfo to the callback in onPostExecute, or null
 * when the read throws.
 */
package com.privoto.acc;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of an audio file on a server.
 */
class RemoteInfoTask extends MetadataTask<String, TrackInfo>
{
    private final TrackCallback callback;

    RemoteInfoTask(TrackCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // Only the first URL is used.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return AssetInfoTask.readTags(retriever);
        }
        catch (RuntimeException e)
        {
            return null;
        }
        finally
        {
            // Runs on both the returning path and the failing one, so the retriever is released
            // every time.
            AssetInfoTask.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info)
    {
        callback.onTrackInfo(info);
    }
}
