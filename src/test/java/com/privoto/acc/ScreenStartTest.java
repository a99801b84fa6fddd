/*
 * Launches each of three screens from its launcher entry with a bound player, then checks its idle
 * state. That state is the title, play shown and pause hidden, the placeholder track and zero
 * times, and four menu items. After the queued service starts run, it checks for a five-row
 * playlist whose first row reads "First track". The three tests share checkStart and differ only
 * in the screen class and the expected title.
 */
package com.privoto.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * Each screen started from its launcher entry shows its title, idle controls, its rows and its
 * options menu.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenStartTest
{
    @Test
    public void audio450415Starts() throws Exception
    {
        checkStart(Audio450415.class, "Audio450415");
    }

    @Test
    public void audio450418Starts() throws Exception
    {
        checkStart(Audio450418.class, "Audio450418");
    }

    @Test
    public void audio450421Starts() throws Exception
    {
        checkStart(Audio450421.class, "Audio450421");
    }

    private static void checkStart(Class<? extends AppCompatActivity> screen, String title) throws Exception
    {
        // The player is wired before launch so the screen's bind of it is answered; launch itself
        // wires only the cache service.
        TestHost.audioService();
        AppCompatActivity activity = TestHost.launch(screen).get();

        assertEquals(title, activity.getSupportActionBar().getTitle().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals("No track", TestHost.text(activity, R.id.track_title));
        assertEquals("0:00", TestHost.text(activity, R.id.time_current));
        assertEquals("0:00", TestHost.text(activity, R.id.time_total));

        Menu menu = Shadows.shadowOf(activity).getOptionsMenu();
        assertNotNull(menu.findItem(R.id.share));
        assertNotNull(menu.findItem(R.id.refresh));
        assertNotNull(menu.findItem(R.id.shuffle_mode));
        assertNotNull(menu.findItem(R.id.repeat_mode));

        // The manager expands the playlist; the remote list is not reachable here, so the rows stay
        // unexpanded.
        TestHost.runStartedServices();
        // Besides printing, show measures and lays out the whole window, and the RecyclerView has
        // no child rows until that happens, so getChildAt(0) below depends on this call.
        TestHost.show(activity);
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // Five is the count of the unexpanded rows: expansion needs the remote list, which no
        // TestServer provides in this test.
        assertEquals(5, recycler.getAdapter().getItemCount());
        TextView firstTitle = recycler.getChildAt(0).findViewById(R.id.row_title);
        assertEquals("First track", firstTitle.getText().toString());
    }
}
