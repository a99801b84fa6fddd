package com.privoto.acc;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

// SKELETON: replaced by the cache issue.
final class FileDownloadTask
{
    public interface ProgressListener
    {
        int getUpdateThreshold();

        boolean onProgress(long bytesSoFar);

        void setTotalBytes(long totalBytes);
    }

    public static void download(String uri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes,
                                ProgressListener listener) throws IOException
    {
        throw new IOException("not yet");
    }
}
