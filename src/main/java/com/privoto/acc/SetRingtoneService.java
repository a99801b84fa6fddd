/*
 * Handles one request at a time on the IntentService worker thread. It opens the track from the
 * app's assets, the audio cache or over HTTP, and writes it into the shared folder for the chosen
 * sound type. It then adds the track to the media store with that type's flag set. On Android Q
 * and later the media store creates the file and supplies its output stream; before Q the file is
 * written directly and its path is inserted afterwards. A missing item and every caught failure
 * end in an ACTION_ERROR broadcast.
 */
package com.privoto.acc;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies a track to the shared ringtone, notification or alarm folder, adds it to the media store
 * as that kind of sound and makes it the default one. Answers with RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService
{
    /**
     * Request extras: the track, the asset folder a local track lives in, and a RingtoneManager
     * TYPE_ constant, which defaults to TYPE_RINGTONE.
     */
    static final String EXTRA_AUDIO_ITEM = "com.privoto.acc.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.privoto.acc.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.privoto.acc.SetRingtoneService.RINGTONE_TYPE";
    /**
     * Actions of the reply broadcast, which also carries CATEGORY_DEFAULT.
     */
    static final String ACTION_RINGTONE_SET = "com.privoto.acc.SetRingtoneService.RINGTONE_SET";
    static final String ACTION_ERROR = "com.privoto.acc.SetRingtoneService.ERROR";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        // Stays ERROR unless a media store URI is obtained and then made the default.
        String result = ACTION_ERROR;
        if (item != null && item.url != null)
        {
            String name = item.url.substring(item.url.lastIndexOf('/') + 1);
            String directory = getDirectory(type);
            ContentValues values = new ContentValues();
            // Falls back to the file name when the item has no title.
            values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
            // The MIME type is looked up from the name's extension; an unknown extension gives
            // null.
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
            // For each of the three known types exactly one flag is true; any other type sets all
            // three false but is still saved in the ringtone folder.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            // try-with-resources closes the source stream after the copy or on failure; copy
            // closes only the output.
            try (InputStream in = open(item, folder))
            {
                Uri uri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                {
                    // The media store creates the file in the shared folder and hands out its stream.
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                    uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    // A null URI from insert means no row was made; nothing is copied and the
                    // result stays ERROR.
                    if (uri != null)
                        copy(in, getContentResolver().openOutputStream(uri));
                }
                else
                {
                    // directory is an Environment folder name, resolved under the public external
                    // storage root.
                    File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                    // The result of mkdirs is ignored; if the folder cannot be made, the
                    // FileOutputStream below throws FileNotFoundException, an IOException.
                    file.getParentFile().mkdirs();
                    copy(in, new FileOutputStream(file));
                    // Before Q the row points to the file by its absolute path, so the file is
                    // written before the insert.
                    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                    uri = getContentResolver().insert(
                            MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                }
                if (uri != null)
                {
                    // A SecurityException thrown here is caught below and leaves the result at
                    // ERROR.
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                    result = ACTION_RINGTONE_SET;
                }
            }
            catch (IOException | SecurityException | IllegalArgumentException e)
            {
                // These failures only print a trace; the reply then carries ACTION_ERROR.
                e.printStackTrace();
            }
        }
        Intent reply = new Intent(result);
        // Because the intent carries CATEGORY_DEFAULT, only receivers whose filter lists that
        // category get it.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * Maps a ringtone type to its public folder; TYPE_RINGTONE and any unknown type go to the
     * ringtones folder.
     */
    private static String getDirectory(int type)
    {
        switch (type)
        {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /**
     * An asset of the playlist folder, the cached file of a remote track, or else its download.
     */
    private InputStream open(AudioItem item, String folder) throws IOException
    {
        // Local tracks are assets: "bell.ogg" with folder "sounds" opens "sounds/bell.ogg", and
        // with a null or empty folder it opens just "bell.ogg".
        if (item.isLocal())
        {
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
        }
        // A track stored in the "audio_cache.dat" map is read from its cached path instead of
        // downloaded; a null map skips the cache.
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        if (cache != null && cache.isStored(item.url))
        {
            return new FileInputStream(cache.getPath(item.url));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(item.url).openConnection();
        // Ten-second limits for connecting and for each read.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        int status = connection.getResponseCode();
        // Integer division keeps only the status class: 200 and 206 give 2 and pass, while 304
        // gives 3 and 404 gives 4 and throw after disconnecting.
        if (status / 100 != 2)
        {
            connection.disconnect();
            throw new IOException("HTTP " + status + " for " + item.url);
        }
        return connection.getInputStream();
    }

    /**
     * Copies in 8 KB chunks until read returns -1, then closes the output; closing the input is
     * left to the caller.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException
    {
        try (OutputStream output = out)
        {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
                output.write(buffer, 0, count);
        }
    }
}
