package com.privoto.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio450415StartTest
{
    @Test
    public void startShowsTitleControlsRowsAndMenu() throws Exception
    {
        TestHost.audioService();
        Audio450415 activity = TestHost.launch(Audio450415.class).get();

        assertEquals("Audio450415", activity.getSupportActionBar().getTitle().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals("No track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_total)).getText().toString());

        Menu menu = org.robolectric.Shadows.shadowOf(activity).getOptionsMenu();
        assertNotNull(menu);
        assertNotNull(menu.findItem(R.id.share));
        assertNotNull(menu.findItem(R.id.refresh));
        assertNotNull(menu.findItem(R.id.shuffle_mode));
        assertNotNull(menu.findItem(R.id.repeat_mode));
        // The remote list is not reachable here, so its entry is left out of the rows.
        TestHost.runStartedServices();
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        TestHost.show(activity);
        assertEquals(4, recycler.getAdapter().getItemCount());
        TextView firstTitle = (TextView) recycler.getChildAt(0).findViewById(R.id.row_title);
        assertEquals("First track", firstTitle.getText().toString());
    }
}
