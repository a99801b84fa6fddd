package com.privoto.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

/**
 * The player jobs of Audio450415, with the real AudioService on the framework's MediaPlayer; each
 * track lasts 1:30.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio450415PlaybackTest
{
    private static final String REMOTE = "http://localhost:18089/remote.ogg";

    private AudioService service;
    private ActivityController<Audio450415> controller;
    private Audio450415 screen;

    @Before
    public void setUp()
    {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
        service = TestHost.audioService();
    }

    private void launch() throws Exception
    {
        controller = TestHost.launch(Audio450415.class);
        screen = controller.get();
        TestHost.runStartedServices();
    }

    private RecyclerView list()
    {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    private void tapRow(int position) throws Exception
    {
        list().findViewHolderForAdapterPosition(position).itemView.performClick();
        TestHost.runStartedServices();
    }

    private void click(int id) throws Exception
    {
        screen.findViewById(id).performClick();
        TestHost.runStartedServices();
    }

    private void clickMenu(int id) throws Exception
    {
        shadowOf(screen).clickMenuItem(id);
        TestHost.runStartedServices();
    }

    private String text(int id)
    {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void play(Duration duration)
    {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /**
     * An indicator shows its mode as on when it has the play button's (active) colour.
     */
    private boolean isOn(int indicatorId)
    {
        return ((ImageView) screen.findViewById(indicatorId)).getColorFilter()
                .equals(((ImageView) screen.findViewById(R.id.play)).getColorFilter());
    }

    @Test
    public void tappingRowTwoPlaysTrackTwoInTheForeground() throws Exception
    {
        launch();
        tapRow(1);

        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("Second track", text(R.id.track_title));
        assertEquals("1:30", text(R.id.time_total));
        assertTrue(screen.findViewById(R.id.seekbar).isEnabled());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlayerState.Playing, service.getPlaylist().playerState);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Second track", shadowOf(notification).getContentTitle().toString());
        // Tapping the notification opens this screen.
        assertEquals(Audio450415.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void pausePlayNextPrevAndStopChangeTheState() throws Exception
    {
        launch();
        tapRow(1);
        play(Duration.ofSeconds(5));

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        play(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        click(R.id.play);
        assertTrue(service.isPlaying());
        assertTrue(service.getPosition() >= 5000);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        click(R.id.next);
        assertEquals("Live stream", text(R.id.track_title));
        assertTrue(service.isPlaying() && service.isStreaming());

        click(R.id.prev);
        assertEquals("Second track", text(R.id.track_title));
        assertFalse(service.isStreaming());

        clickMenu(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("", text(R.id.track_title));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void seekBarFollowsAndSeeks() throws Exception
    {
        launch();
        tapRow(1);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);

        play(Duration.ofSeconds(3));
        assertEquals(service.getPosition(), seekBar.getProgress());
        assertEquals("0:03", text(R.id.time_current));

        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        ShadowLooper.idleMainLooper();
        assertEquals(30000, service.getPosition());
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatCycleWithToastsAndStayAfterARestart() throws Exception
    {
        launch();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertTrue(isOn(R.id.indicator_shuffle));
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        assertTrue(isOn(R.id.indicator_repeat));
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertFalse(isOn(R.id.indicator_repeat));
        clickMenu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

        controller.pause().stop().destroy();
        launch();
        assertTrue(isOn(R.id.indicator_shuffle));
        assertTrue(isOn(R.id.indicator_repeat));
        Menu menu = shadowOf(screen).getOptionsMenu();
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void shareSendsTheNowPlayingText() throws Exception
    {
        launch();
        tapRow(3);
        clickMenu(R.id.stop);

        clickMenu(R.id.share);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Remote track " + REMOTE, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void gotoCurrentTrackAndNextWithoutPlaylistShowToasts() throws Exception
    {
        controller = TestHost.launch(Audio450415.class);
        screen = controller.get();
        click(R.id.next);
        assertEquals("No playlist", ShadowToast.getTextOfLatestToast());

        clickMenu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void autoPlayTrackExtraPlaysThatTrack() throws Exception
    {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(TestHost.app(), Audio450415.class.getName()).putExtra("AutoPlayTrack", 1);
        screen = Robolectric.buildActivity(Audio450415.class, launcher).setup().get();
        TestHost.runStartedServices();

        assertTrue(service.isPlaying());
        assertEquals("Second track", text(R.id.track_title));
    }

    @Test
    public void trackEndFollowsTheRepeatMode() throws Exception
    {
        launch();
        int last = list().getAdapter().getItemCount() - 1;
        click(R.id.indicator_repeat);
        tapRow(1);
        play(Duration.ofSeconds(91));
        assertTrue(service.isPlaying());
        assertEquals("Second track", service.getCurrentTitle());

        click(R.id.indicator_repeat);
        tapRow(last);
        play(Duration.ofSeconds(91));
        assertEquals("First track", service.getCurrentTitle());

        click(R.id.indicator_repeat);
        tapRow(last);
        play(Duration.ofSeconds(91));
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void nextFollowsTheListOrderOnceShuffleIsOff() throws Exception
    {
        launch();
        click(R.id.indicator_shuffle);
        click(R.id.indicator_shuffle);
        tapRow(0);
        click(R.id.next);
        assertEquals("Second track", service.getCurrentTitle());
        click(R.id.next);
        assertEquals("Live stream", service.getCurrentTitle());
        click(R.id.next);
        assertEquals("Remote track", service.getCurrentTitle());
    }

    @Test
    public void aTrackThatCannotBePlayedStopsWithItsError() throws Exception
    {
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("refused"));
        launch();
        tapRow(3);

        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
        assertEquals("Unable to play Remote track", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void autoplayFromTheCacheLoadsItsPlaylistFirst() throws Exception
    {
        launch();
        controller.pause().stop().destroy();
        service = TestHost.audioService();
        Context app = TestHost.app();
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra("com.privoto.acc.extra.TRACK_INDEX", 1)
                .putExtra("com.privoto.acc.extra.PLAYLIST_ID", "Audio450415/playlist_876839_686881_450415")
                .putExtra("com.privoto.acc.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                        Audio450415_PlaylistManager.createLoadIntent(app, "Audio450415_playlist.json"), 0));
        service.onStartCommand(play, 0, 1);
        assertNull(service.getPlaylist());

        TestHost.runStartedServices();
        assertTrue(service.isPlaying());
        assertEquals("Second track", service.getCurrentTitle());
    }
}
