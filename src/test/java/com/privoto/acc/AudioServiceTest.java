/*
 * Launches Audio450415 on top of the real AudioService and drives it with clicks and row taps,
 * with every media source reporting 90000 ms. Playback time passes only when play() advances the
 * main looper's clock. The autoplay test destroys the screen first and starts the service with a
 * play intent alone.
 */
package com.privoto.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The player's rules that every screen rests on (track end, list order, autoplay from the cache),
 * driven through Audio450415 and the real AudioService; each track lasts 1:30.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
    private AudioService service;
    private ActivityController<Audio450415> controller;
    private Audio450415 screen;

    @Before
    public void launch() throws Exception
    {
        // 90000 ms is 1:30, so a 91 s advance always crosses the end of one track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
        service = TestHost.audioService();
        controller = TestHost.launch(Audio450415.class);
        screen = controller.get();
        TestHost.runStartedServices();
    }

    private static void play(Duration duration)
    {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    @Test
    public void trackEndFollowsTheRepeatMode() throws Exception
    {
        // Index of the last row, whose end shows whether playback wraps.
        int last = TestHost.list(screen).getAdapter().getItemCount() - 1;
        // The repeat indicator steps one mode per click. After one click, row 1 ("Second track")
        // plays again after its end; after two, the end of the last row wraps to "First track".
        // After three, the last track ends in Stopped with the play button shown.
        TestHost.click(screen, R.id.indicator_repeat);
        TestHost.tapRow(screen, 1);
        play(Duration.ofSeconds(91));
        assertTrue(service.isPlaying());
        assertEquals("Second track", service.getCurrentTitle());

        TestHost.click(screen, R.id.indicator_repeat);
        TestHost.tapRow(screen, last);
        play(Duration.ofSeconds(91));
        assertEquals("First track", service.getCurrentTitle());

        TestHost.click(screen, R.id.indicator_repeat);
        TestHost.tapRow(screen, last);
        play(Duration.ofSeconds(91));
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void turningShuffleOffRestoresTheListOrder() throws Exception
    {
        // Shuffle is turned on and straight off again before any track plays.
        TestHost.click(screen, R.id.indicator_shuffle);
        TestHost.click(screen, R.id.indicator_shuffle);
        TestHost.tapRow(screen, 0);
        // The whole order, so that a shuffled one can hardly pass.
        List<String> played = new ArrayList<>();
        for (int i = 0; i < 3; i++)
        {
            TestHost.click(screen, R.id.next);
            played.add(service.getCurrentTitle());
        }
        assertEquals(Arrays.asList("Second track", "Live stream", "Remote track"), played);
    }

    @Test
    public void autoplayFromTheCacheLoadsItsPlaylistFirst() throws Exception
    {
        // The screen is torn down, so only the service and the play intent's extras are left.
        controller.pause().stop().destroy();
        service = TestHost.audioService();
        Context app = TestHost.app();
        // Asks for track index 1 of the named playlist, with a PendingIntent that starts the
        // playlist manager's load of Audio450415_playlist.json.
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra("com.privoto.acc.extra.TRACK_INDEX", 1)
                .putExtra("com.privoto.acc.extra.PLAYLIST_ID", "Audio450415/playlist_876839_686881_450415")
                .putExtra("com.privoto.acc.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                        Audio450415_PlaylistManager.createLoadIntent(app, "Audio450415_playlist.json"), 0));
        service.onStartCommand(play, 0, 1);
        // Right after the start command the playlist is still null; the track starts only once the
        // load it requested has run.
        assertNull(service.getPlaylist());

        // Running the started services performs the load, after which the service plays index 1,
        // "Second track".
        TestHost.runStartedServices();
        assertTrue(service.isPlaying());
        assertEquals("Second track", service.getCurrentTitle());
    }
}
