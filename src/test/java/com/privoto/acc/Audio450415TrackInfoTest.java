package com.privoto.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class Audio450415TrackInfoTest
{
    private static final int FIRST_TRACK = 0;
    private static final int LIVE_STREAM = 2;

    private TestServer server;
    private ActivityController<Audio450415> controller;

    @Before
    public void start() throws Exception
    {
        server = new TestServer();
        TestHost.audioService();
        controller = TestHost.launch(Audio450415.class);
        TestHost.runStartedServices();
    }

    @After
    public void stop()
    {
        server.close();
    }

    /**
     * Picks "track info" in the row's context menu.
     */
    private Dialog trackInfo(int row)
    {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(6);
        assertTrue(controller.get().onContextItemSelected(item));
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Waits for the fetch to end in the info dialog.
     */
    private static AlertDialog infoDialog() throws InterruptedException
    {
        for (int i = 0; i < 1000; i++)
        {
            ShadowLooper.idleMainLooper();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof AlertDialog && dialog.isShowing())
                return (AlertDialog) dialog;
            Thread.sleep(10);
        }
        throw new AssertionError("no track info dialog");
    }

    private static String text(Dialog dialog, int id)
    {
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void assetShowsItsTags() throws Exception
    {
        // The tags of the file; the retriever stand-in knows an asset by its place in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        AssetFileDescriptor afd = controller.get().getAssets().openFd("Audio450415/track1.ogg");
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sample Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sample Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DATE, "2020");

        Dialog progress = trackInfo(FIRST_TRACK);
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        AlertDialog info = infoDialog();
        assertNull(shadowOf(controller.get()).getDialogById(3));
        assertEquals("First track", text(info, R.id.title_text));
        assertEquals("Sample Artist", text(info, R.id.artist_text));
        assertEquals("Sample Album", text(info, R.id.album_text));
        assertEquals("2020", text(info, R.id.year_text));
        assertNull(text(info, R.id.shoutcast_text));
        assertEquals("A short tone in A", text(info, R.id.description_text));
    }

    @Test
    public void streamShowsItsStationAndSong() throws Exception
    {
        server.serve("/7.html", "text/html",
                "<html><body>3,1,10,100,2,128,Song title</body></html>".getBytes(StandardCharsets.UTF_8));

        assertTrue(trackInfo(LIVE_STREAM) instanceof ProgressDialog);
        AlertDialog info = infoDialog();
        assertEquals("Live stream\n\nSong title", text(info, R.id.title_text));
        assertEquals("Stream is online\nListeners: 3 (2 unique)\nPeak listeners: 10\n"
                + "Max listeners: 100\nBitrate: 128 kbps", text(info, R.id.shoutcast_text));
        assertNull(text(info, R.id.artist_text));
        assertEquals("A live radio stream", text(info, R.id.description_text));
    }

    @Test
    public void failedStatusPageShowsTheTitleAndAMissingOneIsNotAskedAgain() throws Exception
    {
        // A server error first (worth asking again), then no status page at all.
        AtomicInteger requests = new AtomicInteger();
        server.server.createContext("/7.html", exchange ->
        {
            exchange.sendResponseHeaders(requests.incrementAndGet() == 1 ? 500 : 404, -1);
            exchange.close();
        });

        for (int expectedRequests = 1; expectedRequests <= 3; expectedRequests++)
        {
            trackInfo(LIVE_STREAM);
            AlertDialog info = infoDialog();
            assertEquals("Live stream", text(info, R.id.title_text));
            assertNull(text(info, R.id.shoutcast_text));
            assertEquals("A live radio stream", text(info, R.id.description_text));
            assertEquals(Math.min(expectedRequests, 2), requests.get());
            info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void cancellingTheProgressDialogDropsTheFetch() throws Exception
    {
        CountDownLatch answer = new CountDownLatch(1);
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
            byte[] body = "3,1,10,100,2,128,Song title".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });

        Dialog progress = trackInfo(LIVE_STREAM);
        AsyncTask<?, ?, ?> task = controller.get().trackInfoTask;
        try
        {
            progress.cancel();
            ShadowLooper.idleMainLooper();
        }
        finally
        {
            answer.countDown();
        }
        while (task.getStatus() != AsyncTask.Status.FINISHED)
        {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(task.isCancelled());
        assertFalse(progress.isShowing());
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void dialogsComeBackAfterRotation() throws Exception
    {
        // The background queue is held, so the rotation comes while the tags are being read;
        // the restored progress dialog starts again before the playlist is back.
        CountDownLatch held = new CountDownLatch(1);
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
        trackInfo(FIRST_TRACK);
        controller.recreate();
        // Robolectric's Activity keeps no dialog across a recreation; the framework then creates
        // and prepares again each dialog that was showing.
        controller.get().showDialog(3);
        held.countDown();
        AlertDialog before = infoDialog();
        assertEquals("First track", text(before, R.id.title_text));
        assertEquals("A short tone in A", text(before, R.id.description_text));

        controller.recreate();
        controller.get().showDialog(2);
        AlertDialog after = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(before, after);
        assertTrue(after.isShowing());
        assertEquals("First track", text(after, R.id.title_text));
        assertEquals("A short tone in A", text(after, R.id.description_text));
    }
}
