/*
 * Downloads one URL into a file on the calling thread. connect follows redirects to a 2xx
 * response, and download rejects listed content types. copy then streams the body into a .part
 * file and reports progress, and the part is renamed into place at the end. Every failure deletes
 * the part before rethrowing, and the connection is always closed. A cancel comes only from the
 * listener's answer and ends the call without an exception.
 */
package com.privoto.acc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads one file over HTTP on the calling thread.
 */
final class FileDownloadTask
{
    /**
     * download calls setTotalBytes before any data and reads getUpdateThreshold once; a true
     * answer from onProgress means cancel.
     */
    public interface ProgressListener
    {
        int getUpdateThreshold();

        boolean onProgress(long bytesSoFar);

        void setTotalBytes(long totalBytes);
    }

    /**
     * Used both for connecting and for each read, so a server that stalls fails after 30 seconds.
     */
    private static final int TIMEOUT_MILLIS = 30000;
    private static final int MAX_REDIRECTS = 5;

    /**
     * Fails with IOException on an error status or a content type in unacceptableMimeTypes
     * ("audio/*" stands for every audio type). The data goes to file + ".part", which is renamed
     * to file once complete, so file never holds part of a download. The listener hears of the
     * progress after every threshold of bytes and at the end; when it answers true the part is
     * deleted and the call returns normally.
     */
    public static void download(String uri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes,
                                ProgressListener listener) throws IOException
    {
        HttpURLConnection connection = connect(uri, acceptHeader);
        try
        {
            String contentType = connection.getContentType();
            // With no list, or when the response has no content type, any response passes.
            if (unacceptableMimeTypes != null && isListed(contentType, unacceptableMimeTypes))
                throw new IOException("Unacceptable content type " + contentType + " from " + uri);

            // An unknown length (-1) counts as 0.
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
            // For example, with a threshold of 65536 the listener hears once at least 65536 new
            // bytes have arrived since the last report; with 0 or less it hears after every read.
            int threshold = listener.getUpdateThreshold();
            File part = new File(file.getPath() + ".part");
            boolean cancelled;
            try
            {
                cancelled = copy(connection.getInputStream(), part, threshold, listener);
            }
            catch (IOException e)
            {
                part.delete();
                throw e;
            }
            if (cancelled)
            {
                part.delete();
            }
            else if (!part.renameTo(file))
            {
                part.delete();
                throw new IOException("Unable to rename " + part + " to " + file);
            }
        }
        finally
        {
            // Runs on every path, including the rejection by content type.
            connection.disconnect();
        }
    }

    /**
     * Follows up to MAX_REDIRECTS redirects, also between http and https, which
     * HttpURLConnection does not do by itself.
     */
    private static HttpURLConnection connect(String uri, String acceptHeader) throws IOException
    {
        URL url = new URL(uri);
        // redirects counts the hops taken: 5 are followed, and a sixth 3xx falls into the non-2xx
        // branch and throws.
        for (int redirects = 0; ; redirects++)
        {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Turned off so that each hop is handled here, including a switch between http and
            // https.
            connection.setInstanceFollowRedirects(false);
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            // A 3xx without a Location header is an error like any other non-2xx status, e.g. a
            // 304 with no Location throws.
            if (code / 100 == 3 && location != null && redirects < MAX_REDIRECTS)
            {
                connection.disconnect();
                // Resolved against the current URL, so a relative Location such as "/b" works.
                url = new URL(url, location);
            }
            else if (code / 100 != 2)
            {
                connection.disconnect();
                throw new IOException("HTTP " + code + " from " + url);
            }
            else
            {
                return connection;
            }
        }
    }

    private static boolean isListed(String contentType, Collection<String> mimeTypes)
    {
        if (contentType == null)
            return false;
        // Parameters and case are dropped: "Audio/MPEG; charset=x" becomes "audio/mpeg".
        String type = contentType.split(";")[0].trim().toLowerCase(Locale.US);
        for (String listed : mimeTypes)
        {
            String pattern = listed.toLowerCase(Locale.US);
            if (pattern.endsWith("/*") ? type.startsWith(pattern.substring(0, pattern.length() - 1)) : type.equals(pattern))
                return true;
        }
        return false;
    }

    /**
     * Returns true when the listener cancelled.
     */
    private static boolean copy(InputStream in, File part, int threshold, ProgressListener listener) throws IOException
    {
        // Opening the stream truncates any part left by an earlier attempt.
        OutputStream out = new FileOutputStream(part);
        try
        {
            byte[] buffer = new byte[8192];
            long bytesSoFar = 0;
            long reported = 0;
            int count;
            while ((count = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, count);
                bytesSoFar += count;
                // Counts the bytes since the last report, so reads of uneven size never skip a
                // report.
                if (bytesSoFar - reported >= threshold)
                {
                    reported = bytesSoFar;
                    if (listener.onProgress(bytesSoFar))
                        return true;
                }
            }
            // A final report with the full count is always made, even when the last report gave
            // the same number, and its answer can still cancel.
            return listener.onProgress(bytesSoFar);
        }
        finally
        {
            // Both streams are closed on every way out, including a cancel.
            out.close();
            in.close();
        }
    }
}
