/*
 * Checks each screen's player controls, mode indicators, share, auto-play and playlist jobs
 * through the screen's own code, once per screen class. setUp readies the audio service and gives
 * every track 90 s. Each test sets up any conditions it needs (a preparation delay, a failing
 * source, a list server) and only then launches. The playlist tests listen for the PlaylistManager
 * broadcasts under a prefix built from the screen's name. They also check the saved list file,
 * named from the same name, across starts, refreshes and restarts.
 */
package com.privoto.acc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * The player and list jobs of each screen, through the screen's own code; each track lasts 1:30.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenPlayerJobsTest
{
    /**
     * Row 3. A failing source for it is registered under this URL, and the share text ends with
     * it.
     */
    private static final String REMOTE = "http://localhost:18089/remote.ogg";
    /**
     * An M3U list of two entries, served as /list.m3u. When it is expanded it replaces the remote
     * playlist row with "Remote one" and "Remote two".
     */
    private static final byte[] LIST = ("#EXTM3U\n#EXTINF:3,Remote one\nhttp://localhost:18089/one.ogg\n"
            + "#EXTINF:4,Remote two\nhttp://localhost:18089/two.ogg\n").getBytes();

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens()
    {
        // The name builds both the broadcast prefix and the saved list's file name.
        return Arrays.asList(new Object[][] {{"Audio450415", Audio450415.class}, {"Audio450418", Audio450418.class},
                {"Audio450421", Audio450421.class}});
    }

    private final String name;
    private final Class<? extends AppCompatActivity> screenClass;
    private AudioService service;
    private ActivityController<? extends AppCompatActivity> controller;
    private AppCompatActivity screen;

    public ScreenPlayerJobsTest(String name, Class<? extends AppCompatActivity> screenClass)
    {
        this.name = name;
        this.screenClass = screenClass;
    }

    @Before
    public void setUp()
    {
        // 90000 ms gives the 1:30 that the total time shows.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
        service = TestHost.audioService();
    }

    /**
     * Tests call this themselves, after setting up the conditions the start must see.
     */
    private void launch() throws Exception
    {
        controller = TestHost.launch(screenClass);
        screen = controller.get();
        TestHost.runStartedServices();
    }

    private int visibility(int id)
    {
        return screen.findViewById(id).getVisibility();
    }

    /**
     * An indicator shows its mode as on when it has the play button's (active) colour.
     */
    private boolean isOn(int indicatorId)
    {
        // The indicator counts as on when its filter equals the play button's. Comparing filters
        // avoids depending on the colour value.
        return ((ImageView) screen.findViewById(indicatorId)).getColorFilter()
                .equals(((ImageView) screen.findViewById(R.id.play)).getColorFilter());
    }

    private List<String> rowTitles()
    {
        // Only rows attached to the list are read, which is enough for these short lists.
        RecyclerView list = TestHost.list(screen);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        return titles;
    }

    @Test
    public void tappingARowPlaysItInTheForeground() throws Exception
    {
        launch();
        TestHost.tapRow(screen, 1);

        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals(View.GONE, visibility(R.id.play));
        assertEquals("Second track", TestHost.text(screen, R.id.track_title));
        assertEquals("1:30", TestHost.text(screen, R.id.time_total));
        assertTrue(screen.findViewById(R.id.seekbar).isEnabled());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlayerState.Playing, service.getPlaylist().playerState);
        // Playing must move the service to the foreground with the track in the notification. The
        // notification's tap must open this same screen class.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Second track", shadowOf(notification).getContentTitle().toString());
        assertEquals(screenClass.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void pauseBlinksTheTimeAndPlayNextPrevAndStopChangeTheState() throws Exception
    {
        launch();
        TestHost.tapRow(screen, 1);
        // After 5 s of play, the pause has a position to keep.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        TestHost.click(screen, R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        // Half a second into the pause, the current time is hidden for the blink.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));

        TestHost.click(screen, R.id.play);
        assertTrue(service.isPlaying());
        assertTrue(service.getPosition() >= 5000);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));

        // Next from row 1 moves to row 2, the live stream, which plays by streaming.
        TestHost.click(screen, R.id.next);
        assertEquals("Live stream", TestHost.text(screen, R.id.track_title));
        assertTrue(service.isPlaying() && service.isStreaming());

        TestHost.click(screen, R.id.prev);
        assertEquals("Second track", TestHost.text(screen, R.id.track_title));
        assertFalse(service.isStreaming());

        // Stop clears the title, resets the time to 0:00 and leaves the foreground.
        TestHost.clickMenu(screen, R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals("", TestHost.text(screen, R.id.track_title));
        assertEquals("0:00", TestHost.text(screen, R.id.time_current));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void pauseWhileTheTrackIsPreparedHoldsItUntilPlay() throws Exception
    {
        // A 3000 ms preparation delay keeps the remote track preparing, so the pause lands before
        // playback begins.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 3000));
        launch();
        TestHost.tapRow(screen, 3);
        assertEquals(View.VISIBLE, visibility(R.id.pause));

        TestHost.click(screen, R.id.pause);
        // The 5 s are well past preparation, and the track still stays paused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(AudioService.PlayerState.Paused, service.getPlayerState());
        assertEquals(View.VISIBLE, visibility(R.id.play));

        TestHost.click(screen, R.id.play);
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
    }

    @Test
    public void aTrackThatCannotBePlayedShowsItsErrorAsTheTitle() throws Exception
    {
        // Setting the remote source throws, so playback stops and the error replaces the title.
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("refused"));
        launch();
        TestHost.tapRow(screen, 3);

        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
        assertEquals("Unable to play Remote track", TestHost.text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, visibility(R.id.play));
    }

    @Test
    public void seekBarFollowsAndSeeks() throws Exception
    {
        launch();
        TestHost.tapRow(screen, 1);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // After 3 s the bar follows the service position, and the time reads 0:03.
        assertEquals(service.getPosition(), seekBar.getProgress());
        assertEquals("0:03", TestHost.text(screen, R.id.time_current));

        // Simulates a user drag (fromUser true) to 30000 ms. The service seeks there and the time
        // reads 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        ShadowLooper.idleMainLooper();
        assertEquals(30000, service.getPosition());
        assertEquals("0:30", TestHost.text(screen, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatCycleWithToastsAndStayAfterARestart() throws Exception
    {
        launch();
        TestHost.click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertTrue(isOn(R.id.indicator_shuffle));
        TestHost.click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertFalse(isOn(R.id.indicator_shuffle));
        // Repeat cycles through off, one track, all tracks and back to off, with one toast per
        // step.
        TestHost.click(screen, R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        TestHost.click(screen, R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        assertTrue(isOn(R.id.indicator_repeat));
        TestHost.click(screen, R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertFalse(isOn(R.id.indicator_repeat));
        TestHost.clickMenu(screen, R.id.shuffle_mode_on);
        TestHost.clickMenu(screen, R.id.repeat_mode_single);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

        // The screen is destroyed and launched again. The service keeps the modes set from the
        // menu, so the new screen shows them.
        controller.pause().stop().destroy();
        launch();
        assertTrue(isOn(R.id.indicator_shuffle));
        assertTrue(isOn(R.id.indicator_repeat));
        Menu menu = shadowOf(screen).getOptionsMenu();
        // Preparing the menu must check the items that match the service's current modes.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void shareSendsTheNowPlayingText() throws Exception
    {
        launch();
        TestHost.tapRow(screen, 3);

        TestHost.clickMenu(screen, R.id.share);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Remote track " + REMOTE, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void gotoCurrentTrackAndNextWithoutPlaylistShowToasts() throws Exception
    {
        // The started services are not run, so no playlist is loaded when next and goto current
        // track are asked for.
        controller = TestHost.launch(screenClass);
        screen = controller.get();
        TestHost.click(screen, R.id.next);
        assertEquals("No playlist", ShadowToast.getTextOfLatestToast());

        TestHost.clickMenu(screen, R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void autoPlayTrackExtraPlaysThatTrack() throws Exception
    {
        // A launcher intent carrying AutoPlayTrack 1 starts the second track as soon as the screen
        // starts.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(TestHost.app(), screenClass.getName()).putExtra("AutoPlayTrack", 1);
        screen = Robolectric.buildActivity(screenClass, launcher).setup().get();
        TestHost.runStartedServices();

        assertTrue(service.isPlaying());
        assertEquals("Second track", TestHost.text(screen, R.id.track_title));
    }

    @Test
    public void firstStartExpandsThroughItsManagerAndRefreshExpandsAgainWithTheSpinner() throws Exception
    {
        List<String> heard = TestHost.listen("com.privoto.acc." + name + ".PlaylistManager.");
        // With the list served, the first start finds no saved file. It then expands the remote
        // list and saves the result.
        try (TestServer server = new TestServer().serve("/list.m3u", "audio/x-mpegurl", LIST))
        {
            launch();
            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"),
                    heard);
            assertEquals(Arrays.asList("First track", "Second track", "Live stream", "Remote track", "Remote one",
                    "Remote two"), rowTitles());
            assertTrue(TestHost.app().getFileStreamPath(name + "_playlist.json").exists());

            heard.clear();
            MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
            assertTrue(screen.onOptionsItemSelected(refresh));
            // While the refresh runs, the item shows an action view as its spinner. The spinner is
            // removed when the refresh ends.
            assertNotNull(MenuItemCompat.getActionView(refresh));
            TestHost.runStartedServices();
            assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
            assertNull(MenuItemCompat.getActionView(refresh));
        }
    }

    @Test
    public void refreshWithoutTheListsServerKeepsTheRowsAndTheFile() throws Exception
    {
        List<String> heard = TestHost.listen("com.privoto.acc." + name + ".PlaylistManager.");
        launch();
        // With no server, expanding fails and the unexpanded "Remote playlist" row stays.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "ERROR ERROR_EXPANDING"), heard);
        assertEquals(Arrays.asList("First track", "Second track", "Live stream", "Remote track", "Remote playlist"),
                rowTitles());
        File file = TestHost.app().getFileStreamPath(name + "_playlist.json");
        controller.pause().stop().destroy();
        TestHost.runStartedServices();
        // Launching again with the server fills the file with six rows. The server closes before
        // the refresh below.
        try (TestServer server = new TestServer().serve("/list.m3u", "audio/x-mpegurl", LIST))
        {
            launch();
        }
        assertEquals("Remote two", rowTitles().get(5));
        byte[] saved = Files.readAllBytes(file.toPath());

        heard.clear();
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        assertTrue(screen.onOptionsItemSelected(refresh));
        TestHost.runStartedServices();
        // The failed refresh changes neither the rows nor a single byte of the saved file.
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), heard);
        assertNull(MenuItemCompat.getActionView(refresh));
        assertEquals(6, rowTitles().size());
        assertArrayEquals(saved, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void stopSavesTheListAndRestartLoadsIt() throws Exception
    {
        List<String> heard = TestHost.listen("com.privoto.acc." + name + ".PlaylistManager.");
        try (TestServer server = new TestServer().serve("/list.m3u", "audio/x-mpegurl", LIST))
        {
            launch();
        }
        heard.clear();
        // Stopping saves the list. The restart loads it from the file and saves again, since the
        // server is gone.
        controller.stop();
        controller.restart();
        TestHost.runStartedServices();
        // The list is no longer served: its rows come from the file.
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_SAVED"), heard);
        assertEquals(6, rowTitles().size());
    }
}
