/*
 * Fetches a stream server's status page and turns it into a TrackMetadata with listener counts,
 * bitrate and song title. doInBackground records either the parsed result or an error code.
 * onPostExecute then calls onError only when a code was set, and onMetadataReceived always.
 */
package com.privoto.acc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status page, /7.html on the stream's server, whose body is
 * "current,status,peak,max,unique,bitrate,title".
 */
class HtmlLoadTask extends MetadataTask<String, TrackMetadata>
{
    /**
     * The negative codes stay apart from HTTP statuses, which are passed on as they are, e.g. 503.
     */
    static final int ERROR_NO_STATUS_PAGE = -3;
    static final int ERROR_NOT_A_STATUS_PAGE = -1;
    static final int ERROR_NETWORK = -2;

    private final DownloadTask.PlaylistListener listener;
    private String streamUrl;
    /**
     * 0 means success; every failure path sets a non-zero code before it returns null.
     */
    private int errorCode;

    HtmlLoadTask(DownloadTask.PlaylistListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls)
    {
        streamUrl = urls[0];
        try
        {
            URL stream = new URL(streamUrl);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream, "/7.html").openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // SHOUTcast answers browsers with HTML and players with the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try
            {
                int status = connection.getResponseCode();
                // A 404 gets its own code, so the caller can tell a server without a status page
                // from other failures.
                if (status == HttpURLConnection.HTTP_NOT_FOUND)
                {
                    errorCode = ERROR_NO_STATUS_PAGE;
                    return null;
                }
                if (status / 100 != 2)
                {
                    errorCode = status;
                    return null;
                }
                // A 2xx body that does not parse is reported as not being a status page.
                TrackMetadata info = parse(read(connection.getInputStream()));
                if (info == null)
                    errorCode = ERROR_NOT_A_STATUS_PAGE;
                return info;
            }
            finally
            {
                connection.disconnect();
            }
        }
        catch (IOException e)
        {
            // Also covers a malformed stream URL, since MalformedURLException is an IOException.
            errorCode = ERROR_NETWORK;
            return null;
        }
    }

    private static String read(InputStream in) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1)
            bytes.write(buffer, 0, count);
        in.close();
        // Decoded as UTF-8 whatever charset the server declares.
        return bytes.toString("UTF-8");
    }

    static TrackMetadata parse(String html)
    {
        // Tags are stripped before splitting, and the limit of 7 keeps commas inside the title:
        // "5,1,9,100,4,128,Me, Myself" gives the title "Me, Myself".
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Six numbers are required; the title is optional and empty when it is missing.
        if (fields.length < 6)
            return null;
        try
        {
            TrackMetadata info = new TrackMetadata();
            info.listeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.title = fields.length > 6 ? fields[6].trim() : "";
            return info;
        }
        catch (NumberFormatException e)
        {
            // A field among the first six that is not a number rejects the whole page.
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata info)
    {
        // HTTP statuses are non-zero too, so every failure reaches onError before the null result.
        if (errorCode != 0)
            listener.onError(streamUrl, errorCode);
        listener.onMetadataReceived(info);
    }
}
