/*
 * Drives each of the five playlist managers through the same script of intents under its own
 * action prefix, runs each one through startService and TestHost.runStartedServices, and compares
 * the broadcasts that TestHost.listen collected. MANAGERS and PREFIXES are parallel arrays: index
 * i of one goes with index i of the other. The first test also serves an M3U list from a local
 * TestServer; the second writes a file that holds a timestamp and nothing else.
 */
package com.privoto.acc;

import static org.junit.Assert.assertEquals;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

/**
 * The rules of the playlist managers that the screens start: each screen's own use of its manager
 * is tested in ScreenPlayerJobsTest.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Two M3U entries, "Remote one" and "Remote two", with durations 3 and 4.
     */
    private static final byte[] LIST = ("#EXTM3U\n#EXTINF:3,Remote one\nhttp://localhost:18089/one.ogg\n"
            + "#EXTINF:4,Remote two\nhttp://localhost:18089/two.ogg\n").getBytes();
    private static final String FILE = "Audio450415_playlist.json";
    private static final String EXTRA = "com.privoto.acc.PlaylistManager.extra.";
    private static final Class<?>[] MANAGERS = {Audio450415_PlaylistManager.class, Audio450418_PlaylistManager.class,
            Audio450421_PlaylistManager.class, Audio450423_PlaylistManager.class, Audio450430_PlaylistManager.class};
    /**
     * Audio450430's manager names its prefix getter getPrefix; the others use getActionPrefix.
     */
    private static final String[] PREFIXES = {Audio450415_PlaylistManager.getActionPrefix(),
            Audio450418_PlaylistManager.getActionPrefix(), Audio450421_PlaylistManager.getActionPrefix(),
            Audio450423_PlaylistManager.getActionPrefix(), Audio450430_PlaylistManager.getPrefix()};

    /**
     * Every request names the file and allows one day, 86400000 ms, as the maximum age.
     */
    private static Intent request(Class<?> manager, String prefix, String action, String file)
    {
        return new Intent(prefix + "action." + action, null, TestHost.app(), manager)
                .putExtra(EXTRA + "FILENAME", file)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
    }

    private static void run(Intent intent) throws Exception
    {
        TestHost.app().startService(intent);
        TestHost.runStartedServices();
    }

    @Test
    public void eachManagerLoadsExpandsSavesAndCancelsUnderItsPrefix() throws Exception
    {
        try (TestServer server = new TestServer().serve("/list.m3u", "audio/x-mpegurl", LIST))
        {
            for (int i = 0; i < MANAGERS.length; i++)
            {
                Class<?> manager = MANAGERS[i];
                String prefix = PREFIXES[i];
                // Each manager gets its own file; for example, Audio450418_PlaylistManager becomes
                // "Audio450418_playlist.json".
                String file = manager.getSimpleName().replace("PlaylistManager", "playlist.json");
                List<String> heard = TestHost.listen(prefix);

                // Nothing has been saved under that file yet, hence PLAYLIST_NOT_LOADED NOT_FOUND.
                run(request(manager, prefix, "LOAD", file));
                // An Expander with only its key set builds the playlist made current, and EXPAND
                // then fills it from Audio450415's track arrays.
                Playlist.Expander header = new Playlist.Expander(TestHost.app());
                header.key = "Audio450415/list";
                manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, header.build());
                // SAVE_AFTER_EXPANDING makes EXPAND save as well, which is why PLAYLIST_SAVED is
                // heard twice, once here and once for the SAVE that follows.
                run(request(manager, prefix, "EXPAND", file)
                        .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio450415_track_files)
                        .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio450415_track_titles)
                        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio450415_track_descriptions)
                        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio450415_track_types)
                        .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
                run(request(manager, prefix, "SAVE", file));
                // Clearing the current playlist means the next load can come only from the saved
                // file, giving PLAYLIST_LOADED.
                manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, (Playlist) null);
                run((Intent) manager.getDeclaredMethod("createLoadIntent", Context.class, String.class)
                        .invoke(null, TestHost.app(), file));
                Playlist loaded = (Playlist) manager.getDeclaredMethod("getCurrentPlaylist").invoke(null);
                // The 2 ms pause makes the file older than the 1 ms maximum age of the next LOAD,
                // which therefore reports STALE.
                Thread.sleep(2);
                run(request(manager, prefix, "LOAD", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));

                // A CANCEL that arrives while a LOAD waits: the LOAD reports the cancel.
                IntentService service = Robolectric.buildService(manager.asSubclass(IntentService.class))
                        .create().get();
                // The CANCEL goes in through onStartCommand, and the LOAD is then handled directly
                // on this thread with the cancel pending, ending in ERROR CANCELLED_LOADING.
                service.onStartCommand(request(manager, prefix, "CANCEL", file), 0, 1);
                Method handle = manager.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, request(manager, prefix, "LOAD", file));
                ShadowLooper.idleMainLooper();

                assertEquals(manager.getSimpleName(), Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND",
                        "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_SAVED", "PLAYLIST_LOADED",
                        "PLAYLIST_NOT_LOADED STALE", "ERROR CANCELLED_LOADING"), heard);
                // The reloaded playlist has six items, with the M3U's first entry at index 4.
                assertEquals(6, loaded.size());
                assertEquals("Remote one", loaded.getItem(4).title);
            }
        }
    }

    @Test
    public void aFileWhoseContentDoesNotParseIsNotLoaded() throws Exception
    {
        try (FileOutputStream out = TestHost.app().openFileOutput(FILE, Context.MODE_PRIVATE))
        {
            // The timestamp is current, so the file is not stale, but it holds no playlist, and
            // every manager reports ERROR_LOADING.
            out.write(("{\"timestamp\":" + System.currentTimeMillis() + "}").getBytes());
        }
        // All managers read the same FILE here, so each one meets the unparsable content.
        for (int i = 0; i < MANAGERS.length; i++)
        {
            List<String> heard = TestHost.listen(PREFIXES[i]);
            run(request(MANAGERS[i], PREFIXES[i], "LOAD", FILE));
            assertEquals(MANAGERS[i].getSimpleName(), Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), heard);
        }
    }
}
