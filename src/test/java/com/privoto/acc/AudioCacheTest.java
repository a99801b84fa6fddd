/*
 * Runs the cache service, the downloader and the screen together under Robolectric against a local
 * TestServer, with AsyncTask bodies executed inline. launch() builds the cache and audio services
 * before the screen and then runs what they started. download() serves the track and picks it, so
 * later steps read the finished CacheItem. The cancel and restart tests drive FileDownloader and
 * AudioCacheSaver by hand to place events between the steps of a running download or save. The
 * last test uses AudioCacheMap directly, with no service.
 */
package com.privoto.acc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The rules of the audio cache under the screens' cache entries (ScreenMenuJobsTest), reached
 * through Audio450415's remote track (row 3): the download's progress and notification, a cancel
 * during a slow download, a refused content type, requests that end without their download, a
 * restart of the service, and AudioCacheMap.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{
    /**
     * The key every assertion looks up; it has to equal the remote track's URL, since getItem(URL)
     * must find the item the screen's choice created.
     */
    private static final String URL = "http://localhost:18089/remote.ogg";
    /**
     * 5000 bytes of 'a', compared byte for byte with the stored file and matched against the
     * notification's progress values.
     */
    private static final byte[] AUDIO = new byte[5000];

    static
    {
        Arrays.fill(AUDIO, (byte) 'a');
    }

    private TestServer server;
    private AudioCacheService cacheService;
    private Audio450415 screen;

    /**
     * Runs before and after every test; each test gets a new instance whose server starts as null,
     * so the close only acts in the after-run.
     */
    @Before
    @After
    public void newProcess()
    {
        if (server != null)
            server.close();
        // The cache tasks run at once; their results still come through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Can run twice in one test: the server made by the first call stays, while the services and
     * the screen are made anew.
     */
    private void launch() throws Exception
    {
        if (server == null)
            server = new TestServer();
        cacheService = TestHost.bindable(AudioCacheService.class, "com.privoto.acc.AudioCache.action.START");
        TestHost.audioService();
        screen = TestHost.launch(Audio450415.class).get();
        TestHost.runStartedServices();
    }

    private void download() throws Exception
    {
        server.serve("/remote.ogg", "audio/ogg", AUDIO);
        // This choice starts the remote track's download; runStartedServices then runs the
        // downloader it started.
        TestHost.choose(screen, 12, 3);
        TestHost.runStartedServices();
    }

    @Test
    public void downloadStoresTheFileAndShowsItsProgress() throws Exception
    {
        launch();
        NotificationManager notifications = (NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Integer> progress = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.privoto.acc.FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered after the cache service, so it sees the notification the service has just posted.
        LocalBroadcastManager.getInstance(screen).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Each progress broadcast records the notification's current progress and its
                // maximum as a pair.
                Notification notification = shadowOf(notifications).getNotification(R.id.audio_download_notification);
                progress.add(notification.extras.getInt(Notification.EXTRA_PROGRESS));
                progress.add(notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
            }
        }, filter);

        download();

        CacheItem item = cacheService.getItem(URL);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.complete);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(item.path).toPath()));
        // Exactly one broadcast arrives, with progress already at its maximum of 5000 bytes, and
        // afterwards no notification is left.
        assertEquals(Arrays.asList(AUDIO.length, AUDIO.length), progress);
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void cancelDuringASlowDownloadLeavesNoFile() throws Exception
    {
        launch();
        CountDownLatch sending = new CountDownLatch(1);
        CountDownLatch resume = new CountDownLatch(1);
        // The handler sends the first 1000 of the 5000 bytes, signals sending, then blocks until
        // resume, at most 10 s, before sending the rest.
        server.server.createContext("/remote.ogg", exchange ->
        {
            exchange.getResponseHeaders().add("Content-Type", "audio/ogg");
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(AUDIO, 0, 1000);
                out.flush();
                sending.countDown();
                resume.await(10, TimeUnit.SECONDS);
                out.write(AUDIO, 1000, AUDIO.length - 1000);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        });
        TestHost.choose(screen, 12, 3);
        // The downloader works on its own thread, as on a device, and gets the cancel meanwhile.
        Intent request = shadowOf(TestHost.app()).getNextStartedService();
        // The downloader is built from the intent the choice started and receives it directly as
        // start id 1, not through runStartedServices.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, request).create().get();
        downloader.onStartCommand(request, 0, 1);
        // Waits until the server has flushed the first 1000 bytes, so the download is under way.
        assertTrue(sending.await(10, TimeUnit.SECONDS));
        // Delivers what the download has posted to the main thread so far, before the cancel
        // choice is made.
        ShadowLooper.idleMainLooper();
        TestHost.choose(screen, 13, 3);
        // The cancel request reaches the same downloader as start id 2 while its first request
        // still waits for data.
        downloader.onStartCommand(shadowOf(TestHost.app()).getNextStartedService(), 0, 2);
        resume.countDown();
        // Idles the downloader's own service looper, read from its mServiceLooper field, so the
        // work queued there runs; the main looper is idled afterwards to deliver the results.
        shadowOf((Looper) ReflectionHelpers.getField(downloader, "mServiceLooper")).idle();
        ShadowLooper.idleMainLooper();

        String path = cacheService.getPath(URL);
        // The cancelled download leaves neither the file nor its ".part" companion.
        assertEquals(CacheItem.CacheState.CANCELLED, cacheService.getItem(URL).state);
        assertFalse(new File(path).exists());
        assertFalse(new File(path + ".part").exists());
    }

    @Test
    public void refusedContentTypeEndsInError() throws Exception
    {
        launch();
        // A text/html body must be refused: the state ends in ERROR and no file is stored.
        server.serve("/remote.ogg", "text/html", "<html></html>".getBytes("UTF-8"));
        TestHost.choose(screen, 12, 3);
        TestHost.runStartedServices();

        assertEquals(CacheItem.CacheState.ERROR, cacheService.getItem(URL).state);
        assertFalse(new File(cacheService.getPath(URL)).exists());
    }

    @Test
    public void downloadRequestsThatEndWithoutTheirDownloadLeaveNoNotification() throws Exception
    {
        launch();
        NotificationManager notifications = (NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE);
        ConnectivityManager connectivity = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the choice must end without its download or a notification; the
        // saved network info is restored afterwards.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        TestHost.choose(screen, 12, 3);
        TestHost.runStartedServices();
        assertEquals(0, shadowOf(notifications).size());

        // A download that fails after a switch to a cache file without its URL.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        server.serve("/remote.ogg", "text/html", "<html></html>".getBytes("UTF-8"));
        TestHost.choose(screen, 12, 3);
        cacheService.switchFile("other_cache.dat");
        TestHost.runStartedServices();
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void cacheFileSurvivesARestartOfTheService() throws Exception
    {
        launch();
        download();
        String path = cacheService.getPath(URL);
        // A change made after a save has written the file, before its SAVED arrives, is saved next.
        cacheService.onStartCommand(new Intent(AudioCacheService.AudioCacheService_Action_SAVE_CACHE), 0, 1);
        Intent save = shadowOf(TestHost.app()).getNextStartedService();
        AudioCacheSaver saver = Robolectric.buildService(AudioCacheSaver.class, save).create().get();
        // onHandleIntent is protected, so it is called by reflection, and the save runs at once on
        // this thread.
        ReflectionHelpers.callInstanceMethod(saver, "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, save));
        // The 2 ms pause puts the following status change strictly after the save in time.
        Thread.sleep(2);
        cacheService.setStatus(URL, CacheItem.CacheState.STOPPED);
        // Idling the main looper lets the save's answer arrive after the change, the case the
        // comment above describes.
        ShadowLooper.idleMainLooper();
        // Destroying the service and then running what it started saves the pending change before
        // the restart.
        cacheService.onDestroy();
        TestHost.runStartedServices();
        // Clears the in-memory map under that name, so the relaunch has to read the cache file.
        AudioCacheService.putCacheMap("audio_cache.dat", null);

        launch();

        // After the restart, the stored flag, the path and the STOPPED state all come back.
        assertTrue(cacheService.isStored(URL));
        assertEquals(path, cacheService.getPath(URL));
        assertEquals(CacheItem.CacheState.STOPPED, cacheService.getItem(URL).state);
    }

    @Test
    public void cacheMapHearsRealChangesOnlyTakesKeysOrPathsAndMergeKeepsTheStoredFile()
    {
        List<String> changes = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(null);
        map.statusCallback = (key, status) -> changes.add(status.name());
        // The second, identical PLAYING does not reach the callback; only real changes do.
        map.setStatus(URL, CacheItem.CacheState.PLAYING);
        map.setStatus(URL, CacheItem.CacheState.PLAYING);
        map.setStatus(URL, CacheItem.CacheState.PAUSED);
        assertEquals(Arrays.asList("PLAYING", "PAUSED"), changes);

        map.setPath(URL, "/music/a.ogg");
        // A key that is already a path is returned unchanged.
        assertEquals("/music/b.ogg", map.getPath("/music/b.ogg"));
        // After init, a bare file name resolves into the app's external Music folder.
        AudioCacheMap.init(TestHost.app());
        assertEquals(new File(TestHost.app().getExternalFilesDir(Environment.DIRECTORY_MUSIC), "c.ogg").getAbsolutePath(),
                map.getPath("c.ogg"));

        map.setStored(URL, true);
        AudioCacheMap other = new AudioCacheMap(null);
        other.setStatus(URL, CacheItem.CacheState.STOPPED);
        other.setProgress(URL, 1200);
        // merge takes the other map's state and progress but keeps this map's path and stored
        // file, which complete shows.
        map.merge(other);
        CacheItem item = map.getItem(URL);
        assertEquals(CacheItem.CacheState.STOPPED, item.state);
        assertEquals(1200, item.progress);
        assertEquals("/music/a.ogg", item.path);
        assertTrue(item.complete);
    }
}
