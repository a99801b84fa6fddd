/*
 * Checks each screen's context-menu jobs by running them through the screen's own menu handling,
 * once for each of the three screen classes. The before-method does the shared setup: it serves
 * the remote track from a local server, makes every track last 90 s, mounts storage, grants the
 * write permission, readies the cache and audio services, launches the screen and records the
 * SetRingtoneService broadcasts in `replies`. The tests then pick context entries through TestHost
 * and check the results. For track info they check the dialogs. For ringtone, notification and
 * alarm they check the broadcasts and the stored default sounds. For the cache entries they check
 * the cache service and the player. The mapping of entries to jobs follows from what each test
 * asserts.
 */
package com.privoto.acc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.common.io.ByteStreams;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The context-menu jobs of each screen, through the screen's own code: track info, ringtone /
 * notification / alarm sound, share of a row and the cache entries 11 to 19.
 * Rows 0 and 1 are assets, row 2 the live stream, row 3 the remote track.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenMenuJobsTest
{
    /**
     * Served by the TestServer made in launch(). It is the remote track of row 3, the key the
     * cache service stores it under, and part of the expected share text.
     */
    private static final String URL = "http://localhost:18089/remote.ogg";
    /**
     * Body served for the remote track. The alarm test expects the stored alarm file to hold
     * exactly these bytes.
     */
    private static final byte[] AUDIO = "OggS remote track".getBytes(StandardCharsets.UTF_8);

    /**
     * Runs every test once per screen class. {0} puts the class in the test name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens()
    {
        return Arrays.asList(new Object[][]{{Audio450415.class}, {Audio450418.class}, {Audio450421.class}});
    }

    private final Class<? extends AppCompatActivity> screenClass;
    /**
     * Actions of the SetRingtoneService broadcasts, in arrival order. JUnit makes a new instance
     * per test, so the list starts empty each time.
     */
    private final List<String> replies = new ArrayList<>();
    private TestServer server;
    private ActivityController<? extends AppCompatActivity> controller;
    private AppCompatActivity screen;
    private AudioService player;
    private AudioCacheService cacheService;

    public ScreenMenuJobsTest(Class<? extends AppCompatActivity> screenClass)
    {
        this.screenClass = screenClass;
    }

    @Before
    public void launch() throws Exception
    {
        server = new TestServer().serve("/remote.ogg", "audio/ogg", AUDIO);
        // The duration is 90000 ms and the preparation delay is 0, so a chosen track is prepared
        // and playing at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With storage mounted and the permission granted, ringtone jobs reach the service unless
        // a test withdraws one of them.
        shadowOf(TestHost.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        cacheService = TestHost.bindable(AudioCacheService.class, "com.privoto.acc.AudioCache.action.START");
        player = TestHost.audioService();
        // The services are readied before the launch. runStartedServices then runs whatever the
        // launch started, so the screen is settled before any test step.
        controller = TestHost.launch(screenClass);
        screen = controller.get();
        TestHost.runStartedServices();
        // This can only run after the launch, because the app-ops mode is set for the screen's
        // package through the screen's own service.
        allowWriteSettings(true);
        IntentFilter filter = new IntentFilter("com.privoto.acc.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.privoto.acc.SetRingtoneService.ERROR");
        // A filter matches an intent only if it lists every category the intent carries. Adding
        // the default category lets broadcasts that carry it still be recorded.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The screen serves as the context. LocalBroadcastManager keeps one instance per
        // application, so this sees what the service sends.
        LocalBroadcastManager.getInstance(screen).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                replies.add(intent.getAction());
            }
        }, filter);
    }

    @After
    public void stop()
    {
        // Frees the fixed port so the next test can serve on it again.
        server.close();
    }

    private void allowWriteSettings(boolean allowed)
    {
        // MODE_ERRORED stands for the user refusing the write-settings page, and MODE_ALLOWED for
        // granting it.
        shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private Dialog trackInfo(int row)
    {
        // Entry 6 is track info. Right after the choice the latest dialog is the progress dialog,
        // which the tests check before waiting for the info dialog.
        TestHost.choose(screen, 6, row);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Waits for the fetch to end in the info dialog.
     */
    private static AlertDialog infoDialog() throws InterruptedException
    {
        // Polls up to 1000 times, 10 ms apart, for about 10 s. Idling the main looper delivers the
        // result that the background fetch posts there.
        for (int i = 0; i < 1000; i++)
        {
            ShadowLooper.idleMainLooper();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The check uses the support AlertDialog. ProgressDialog derives from the framework
            // AlertDialog instead, so a showing progress dialog is not mistaken for the info
            // dialog.
            if (dialog instanceof AlertDialog && dialog.isShowing())
                return (AlertDialog) dialog;
            Thread.sleep(10);
        }
        throw new AssertionError("no track info dialog");
    }

    private static String text(Dialog dialog, int id)
    {
        TextView view = dialog.findViewById(id);
        // Hidden fields read as null, so assertNull on this means the dialog hides that field. The
        // view itself must exist in the dialog.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /**
     * Each screen class keeps its running track-info task in its own field. Audio450418 names it
     * metadataTask. Tests read it to follow or check the task.
     */
    private AsyncTask<?, ?, ?> trackInfoTask()
    {
        if (screen instanceof Audio450415)
            return ((Audio450415) screen).trackInfoTask;
        return screen instanceof Audio450418 ? ((Audio450418) screen).metadataTask : ((Audio450421) screen).trackInfoTask;
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception
    {
        // The key ignores which descriptor object is used and depends only on the offset. The
        // descriptor opened here and the one the screen opens on the same asset therefore map to
        // the same DataSource, and the metadata below is found.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        AssetFileDescriptor afd = screen.getAssets().openFd(screenClass.getSimpleName() + "/track1.ogg");
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        // Only the DataSource key is needed afterwards, so the descriptor can be closed.
        afd.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sample Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sample Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DATE, "2020");

        Dialog progress = trackInfo(0);
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        AlertDialog info = infoDialog();
        // Dialog 3 is the progress dialog. Once the info dialog shows it has been removed, not
        // just hidden.
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals("First track", text(info, R.id.title_text));
        assertEquals("Sample Artist", text(info, R.id.artist_text));
        assertEquals("Sample Album", text(info, R.id.album_text));
        assertEquals("2020", text(info, R.id.year_text));
        // Only the stream shows a station field. For an asset it stays hidden.
        assertNull(text(info, R.id.shoutcast_text));
        assertEquals("A short tone in A", text(info, R.id.description_text));
    }

    @Test
    public void trackInfoOfARemoteFileShowsItsTags() throws Exception
    {
        // Remote tracks are read by URL, so the metadata is keyed by the same URL the screen
        // passes.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(URL),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote Artist");

        assertTrue(trackInfo(3) instanceof ProgressDialog);
        AlertDialog info = infoDialog();
        assertEquals("Remote track", text(info, R.id.title_text));
        assertEquals("Remote Artist", text(info, R.id.artist_text));
        assertEquals("A track on a server", text(info, R.id.description_text));
    }

    @Test
    public void trackInfoOfTheStreamShowsItsStation() throws Exception
    {
        // Comma fields of the status page, traced through the expected text below. The first
        // field, 3, is the listeners. The second field is 1, and the expected text reads "Stream
        // is online". Then come peak 10, max 100, unique 2, bitrate 128 and the song title.
        server.serve("/7.html", "text/html",
                "<html><body>3,1,10,100,2,128,Song title</body></html>".getBytes(StandardCharsets.UTF_8));

        assertTrue(trackInfo(2) instanceof ProgressDialog);
        AlertDialog info = infoDialog();
        // The song title from the page is joined under the row title with a blank line between
        // them.
        assertEquals("Live stream\n\nSong title", text(info, R.id.title_text));
        assertEquals("Stream is online\nListeners: 3 (2 unique)\nPeak listeners: 10\n"
                + "Max listeners: 100\nBitrate: 128 kbps", text(info, R.id.shoutcast_text));
        assertNull(text(info, R.id.artist_text));
        assertEquals("A live radio stream", text(info, R.id.description_text));
    }

    @Test
    public void failedTrackInfoShowsTheTitleOrSaysSo() throws Exception
    {
        // A server error is asked again, a missing status page is not. A device prepares the info
        // dialog each time it shows; Robolectric only a new one, so each pass drops the old one.
        AtomicInteger requests = new AtomicInteger();
        // The first request gets 500 and every later one gets 404. Passes 1, 2 and 3 therefore see
        // 1, 2 and 2 requests: the 404 on pass 2 is remembered, so pass 3 sends nothing.
        server.server.createContext("/7.html", exchange ->
        {
            exchange.sendResponseHeaders(requests.incrementAndGet() == 1 ? 500 : 404, -1);
            exchange.close();
        });
        for (int expectedRequests = 1; expectedRequests <= 3; expectedRequests++)
        {
            trackInfo(2);
            AlertDialog info = infoDialog();
            assertEquals("Live stream", text(info, R.id.title_text));
            assertNull(text(info, R.id.shoutcast_text));
            assertEquals("A live radio stream", text(info, R.id.description_text));
            assertEquals(Math.min(expectedRequests, 2), requests.get());
            // OK closes the info dialog before the next pass chooses the entry again.
            info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            // Removing dialog 2 forces a fresh creation, so Robolectric prepares it on the next
            // pass the way a device would.
            screen.removeDialog(2);
        }
    }

    @Test
    public void cancellingTheProgressDialogDropsTheFetch() throws Exception
    {
        CountDownLatch answer = new CountDownLatch(1);
        // The handler holds the response until the latch opens. This keeps the fetch in flight
        // while the progress dialog is cancelled.
        server.server.createContext("/7.html", exchange ->
        {
            try
            {
                answer.await();
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });

        Dialog progress = trackInfo(2);
        AsyncTask<?, ?, ?> task = trackInfoTask();
        // Cancelling the progress dialog must cancel the task. The task was captured first because
        // the screen clears its field.
        progress.cancel();
        ShadowLooper.idleMainLooper();
        // Releasing the server lets the background work end, so the task can reach FINISHED.
        answer.countDown();
        // Idling on each pass delivers the task's cancellation callback on the main looper.
        while (task.getStatus() != AsyncTask.Status.FINISHED)
        {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(task.isCancelled());
        // The screen forgets the task, so a later request starts a new one.
        assertNull(trackInfoTask());
        assertFalse(progress.isShowing());
        // No info dialog appeared after the cancel: the progress dialog is still the latest one.
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void trackInfoDialogsComeBackAfterRotation() throws Exception
    {
        // The background queue is held, so the rotation comes while the tags are being read;
        // the restored progress dialog starts again before the playlist is back.
        CountDownLatch held = new CountDownLatch(1);
        // This runnable takes the serial executor first. The track-info task queues behind it and
        // cannot read tags until the latch opens.
        AsyncTask.SERIAL_EXECUTOR.execute(() ->
        {
            try
            {
                held.await();
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        });
        // Dialog 3 is the progress dialog and dialog 2 is the info dialog. The recreations below
        // show them again by those ids.
        trackInfo(0);
        // Robolectric's Activity keeps no dialog across a recreation; the framework then creates
        // and prepares again each dialog that was showing.
        controller.recreate().get().showDialog(3);
        // The task is released only after the recreation. Its result must then reach the new
        // screen instance.
        held.countDown();
        AlertDialog before = infoDialog();
        assertEquals("First track", text(before, R.id.title_text));
        assertEquals("A short tone in A", text(before, R.id.description_text));

        // This second recreation comes after the info is known, so showing dialog 2 again must
        // refill it without a new fetch.
        controller.recreate().get().showDialog(2);
        AlertDialog after = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("First track", text(after, R.id.title_text));
        assertEquals("A short tone in A", text(after, R.id.description_text));
    }

    private String defaultSound(int type)
    {
        // Follows the URI the system holds as the default for the type and returns the display
        // name of that media row.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(screen, type);
        try (Cursor row = screen.getContentResolver().query(uri, null, null, null, null))
        {
            assertTrue(row.moveToFirst());
            return row.getString(row.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
        }
    }

    /**
     * The content of the default sound of the type, which must be stored in the type's folder with
     * the type's flag set.
     */
    private byte[] stored(int type, String directory, String flag) throws Exception
    {
        // The same row serves two checks. Its metadata checks where and how the sound was filed,
        // and its stream gives the stored bytes.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(screen, type);
        try (Cursor row = screen.getContentResolver().query(uri, null, null, null, null);
             InputStream in = screen.getContentResolver().openInputStream(uri))
        {
            assertTrue(row.moveToFirst());
            assertTrue(row.getString(row.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH)).startsWith(directory));
            assertEquals(1, row.getInt(row.getColumnIndex(flag)));
            return ByteStreams.toByteArray(in);
        }
    }

    private byte[] asset(String file) throws Exception
    {
        // Each screen class keeps its tracks in an asset folder named after the class.
        try (InputStream in = screen.getAssets().open(screenClass.getSimpleName() + "/" + file))
        {
            return ByteStreams.toByteArray(in);
        }
    }

    @Test
    public void setsTracksAsRingtoneNotificationAndAlarm() throws Exception
    {
        // Entries 1, 2 and 3 set a row as ringtone, notification and alarm, for rows 0, 1 and 3.
        TestHost.choose(screen, 1, 0);
        TestHost.choose(screen, 2, 1);
        TestHost.choose(screen, 3, 3);
        // The jobs run in a started service. Nothing is stored or broadcast until the started
        // services are run.
        TestHost.runStartedServices();

        assertEquals(Arrays.asList("com.privoto.acc.SetRingtoneService.RINGTONE_SET",
                "com.privoto.acc.SetRingtoneService.RINGTONE_SET",
                "com.privoto.acc.SetRingtoneService.RINGTONE_SET"), replies);
        assertEquals("track1.ogg", defaultSound(RingtoneManager.TYPE_RINGTONE));
        assertEquals("track2.ogg", defaultSound(RingtoneManager.TYPE_NOTIFICATION));
        assertEquals("remote.ogg", defaultSound(RingtoneManager.TYPE_ALARM));
        // The assets' bytes must reach storage unchanged. The remote track's bytes come from the
        // server, so its alarm file must equal AUDIO.
        assertArrayEquals(asset("track1.ogg"), stored(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES,
                MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertArrayEquals(asset("track2.ogg"), stored(RingtoneManager.TYPE_NOTIFICATION,
                Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertArrayEquals(AUDIO, stored(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS,
                MediaStore.Audio.AudioColumns.IS_ALARM));
    }

    @Test
    public void liveStreamNoTelephonyAndNoStorageAreRefused() throws Exception
    {
        // Row 2 is the live stream. It is refused with a toast before any service is started.
        TestHost.choose(screen, 1, 2);
        assertEquals("Unable to set a live stream as the ringtone", ShadowToast.getTextOfLatestToast());
        // Without telephony the entry is no longer offered; one picked from a menu opened before is refused.
        MenuItem ringtone = TestHost.contextEntry(screen, 1, 0);
        // The entry is captured before telephony goes away, so a stale menu item can still be
        // picked below.
        shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(TestHost.contextEntry(screen, 1, 0));
        // The screen still handles the stale item (it returns true) but refuses it with a toast.
        assertTrue(screen.onContextItemSelected(ringtone));
        assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        // With storage removed, even an asset row is refused as an alarm.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        TestHost.choose(screen, 3, 0);
        assertEquals("Unable to set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
        TestHost.runStartedServices();
        // None of the refusals reached the service, so no broadcast was sent.
        assertTrue(replies.isEmpty());
    }

    @Test
    public void withoutStoragePermissionItIsRequestedFirst() throws Exception
    {
        // Denying the permission makes the job ask for it instead of starting the service.
        shadowOf(TestHost.app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TestHost.choose(screen, 2, 1);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // The request code is 2 here, for the notification entry that was chosen.
        assertEquals(2, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
        // Granting through the result callback must resume the pending notification job for row 1.
        screen.onRequestPermissionsResult(2, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        TestHost.runStartedServices();
        assertEquals(Arrays.asList("com.privoto.acc.SetRingtoneService.RINGTONE_SET"), replies);
        assertEquals("track2.ogg", defaultSound(RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void withoutWriteSettingsTheConfirmDialogAsksFirst() throws Exception
    {
        // Without write-settings access, the job first shows a confirm dialog.
        allowWriteSettings(false);
        // OK opens the system page; once allowed there, the request goes on.
        TestHost.choose(screen, 3, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // OK sends the user to the system page for this package.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.privoto.acc", settings.getDataString());
        allowWriteSettings(true);
        // Returning from the settings page with access now allowed resumes the alarm job for row
        // 0.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        TestHost.runStartedServices();
        assertEquals(Arrays.asList("com.privoto.acc.SetRingtoneService.RINGTONE_SET"), replies);
        assertEquals("track1.ogg", defaultSound(RingtoneManager.TYPE_ALARM));

        // Cancel drops the request: a later return from the settings page resumes nothing.
        allowWriteSettings(false);
        // The job is asked again with access refused, but this time it is cancelled.
        TestHost.choose(screen, 2, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        allowWriteSettings(true);
        // The same settings result comes back, but the cancelled request was dropped, so no
        // service is started.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertNull(shadowOf(TestHost.app()).getNextStartedService());
    }

    @Test
    public void shareSendsTheRowText()
    {
        // Entry 4 shares row 3. The text is the row title followed by its URL.
        TestHost.choose(screen, 4, 3);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Remote track " + URL, sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Downloads row 3 into the cache and checks that it is stored before the caller goes on.
     */
    private void download() throws Exception
    {
        // The cache tasks run at once; their results still come through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Entry 12 only downloads. Entry 11 downloads and then plays.
        TestHost.choose(screen, 12, 3);
        TestHost.runStartedServices();
        assertTrue(cacheService.isStored(URL));
    }

    @Test
    public void downloadThenPlayTheStoredFileThenDeleteIt() throws Exception
    {
        download();
        // Once the file is stored, entry 11 is no longer offered for the row.
        assertNull(TestHost.contextEntry(screen, 11, 3));
        // Entry 14 plays the stored file. It must play from the file, not stream.
        TestHost.choose(screen, 14, 3);
        TestHost.runStartedServices();
        assertEquals(3, player.getPlaylist().getCurrentIndex());
        assertTrue(player.isPlaying() && !player.isStreaming());

        // The path is read before the delete, because the cache forgets it afterwards.
        String path = cacheService.getPath(URL);
        // Entry 19 deletes both the file and the cache entry.
        TestHost.choose(screen, 19, 3);
        ShadowLooper.idleMainLooper();
        assertFalse(new File(path).exists());
        assertFalse(cacheService.isStored(URL));
    }

    @Test
    public void downloadAndPlayPlaysTheTrackOnceStored() throws Exception
    {
        TestHost.choose(screen, 11, 3);
        TestHost.runStartedServices();
        assertTrue(cacheService.isStored(URL));
        assertEquals(3, player.getPlaylist().getCurrentIndex());
        assertTrue(player.isPlaying() && !player.isStreaming());
    }

    @Test
    public void cancelDownloadAsksTheDownloaderToStop()
    {
        // Idling lets the first request be started before entry 13 asks to cancel it.
        TestHost.choose(screen, 12, 3);
        ShadowLooper.idleMainLooper();
        TestHost.choose(screen, 13, 3);
        // The started services come out in order: the download request first, then the cancel for
        // the same URL.
        Intent request = shadowOf(TestHost.app()).getNextStartedService();
        Intent cancel = shadowOf(TestHost.app()).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), request.getComponent().getClassName());
        assertEquals("com.privoto.acc.FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(URL, cancel.getStringExtra("com.privoto.acc.extra.FROM_URI"));
    }

    @Test
    public void playPauseAndStopFromTheMenu() throws Exception
    {
        TestHost.choose(screen, 15, 0);
        TestHost.runStartedServices();
        assertTrue(player.isPlaying());
        // Entry 16 pauses. Once paused, the pause entry is no longer offered.
        TestHost.choose(screen, 16, 0);
        TestHost.runStartedServices();
        assertTrue(player.isPaused());
        assertNull(TestHost.contextEntry(screen, 16, 0));
        // Entry 17 stops.
        TestHost.choose(screen, 17, 0);
        TestHost.runStartedServices();
        assertEquals(AudioService.PlayerState.Stopped, player.getPlayerState());
    }

    @Test
    public void resetPositionRewindsThePlayingTrack() throws Exception
    {
        TestHost.tapRow(screen, 3);
        // Advances the looper's clock by 5 s, so the playing track's position reaches at least
        // 5000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(player.getPosition() >= 5000);
        // Entry 18 resets the position of the playing row to 0.
        TestHost.choose(screen, 18, 3);
        ShadowLooper.idleMainLooper();
        assertEquals(0, player.getPosition());
    }

    @Test
    public void aStoredFileGoneWhileAwayIsForgottenOnReturn() throws Exception
    {
        download();
        // The file is removed behind the cache's back while the screen still runs.
        assertTrue(new File(cacheService.getPath(URL)).delete());
        // Stopping and restarting the screen makes it look again. It finds the file gone and marks
        // the item incomplete.
        controller.stop();
        controller.restart();
        ShadowLooper.idleMainLooper();

        assertFalse(cacheService.getItem(URL).complete);
        assertNull(TestHost.contextEntry(screen, 19, 3));
        // The row now offers download again and no longer offers delete.
        assertNotNull(TestHost.contextEntry(screen, 12, 3));
    }
}
