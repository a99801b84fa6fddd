/*
 * Every screen shares one start-up order. onCreate first calls the subclass's setContentView()
 * hook. It then shows or hides the support action bar, turning on Up only when isParentReachable()
 * says so, and posts a task to the decor view. That task calls onToolbarSwatchReady and then
 * onDelayedAdLoad, unless the screen is finishing. Pressing Up finishes the screen. ParentChecker
 * loads the class names a screen reports and answers whether any of them is an Activity.
 */
package com.privoto.acc;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: lays out the content through the setContentView() hook, then sets up
 * the toolbar, and after the first layout hands the toolbar palette and the ad slot to the screen.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /**
     * Tells whether one of a screen's parent classes exists, so that Up can lead to it.
     */
    public static class ParentChecker
    {
        public ParentChecker()
        {
        }

        /**
         * Returns true at the first name in getParentClassNamesArray() that loads as an Activity
         * subclass. It returns false for any activity that is not an AndromoActivity, for an empty
         * array, and when no name qualifies.
         */
        boolean isReachable(Activity activity, String themeName)
        {
            if (activity instanceof AndromoActivity)
            {
                for (String name : ((AndromoActivity) activity).getParentClassNamesArray())
                {
                    try
                    {
                        // Class.forName also initialises the class it loads. A class that loads
                        // but is not an Activity is passed over without error.
                        if (Activity.class.isAssignableFrom(Class.forName(name)))
                            return true;
                    }
                    catch (ClassNotFoundException e)
                    {
                        // Not part of this program
                    }
                }
            }
            return false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // This is the subclass's no-argument hook, not the framework overload. It runs before
        // getSupportActionBar, so the bar set up below is the one present after the content is
        // laid out.
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        // A theme without an action bar gives null, and then neither Up nor hiding is applied.
        if (actionBar != null)
        {
            if (isToolbarEnabled())
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            else
                actionBar.hide();
        }

        // Runs once the subclass's onCreate has finished and the first layout is done. -1 means
        // no palette, so the screen takes its colours from the toolbar theme.
        getWindow().getDecorView().post(new Runnable()
        {
            @Override
            public void run()
            {
                // The posted task can run after the screen has begun to close. Skipping it then
                // means no palette work and no ad load for a finishing screen.
                if (!isFinishing())
                {
                    onToolbarSwatchReady(-1, -1);
                    onDelayedAdLoad();
                }
            }
        });
    }

    protected abstract void setContentView();

    /**
     * Falls back to the activity's own title when there is no support action bar, so the title is
     * set either way.
     */
    protected void setToolbarTitle(int titleResId)
    {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle(titleResId);
        else
            setTitle(titleResId);
    }

    protected abstract void onToolbarSwatchReady(int color, int textColor);

    /**
     * Called once from the posted task, right after onToolbarSwatchReady. It does nothing unless a
     * subclass overrides it.
     */
    public void onDelayedAdLoad()
    {
    }

    /**
     * The screens inflate their own items; no items are shared by all screens.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag)
    {
        // Only the menu is passed on to the framework; the inflater and the flag go no further.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The home button finishes the screen, so the user returns to whatever lies below it in
        // the back stack. All other items go to the framework.
        if (item.getItemId() == android.R.id.home)
        {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();
}
