/*
 * Drives screens and services under Robolectric as the device would. bindable and audioService
 * create real service instances and register their binders so the screens' bindService calls are
 * answered. The static fields cacheService and audioService keep these for one test, and reset
 * clears them. launch starts a screen through its launcher resolution, and the click helpers then
 * call runStartedServices. That method runs every queued startService intent synchronously and
 * idles the main looper so posted work and local broadcasts are delivered. list and show lay views
 * out at 480 x 1600 pixels so RecyclerView rows exist to inspect.
 */
package com.privoto.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Does for the tests what the device does for the app: hands the real services to the screens
 * that bind them.
 */
final class TestHost
{
    static Application app()
    {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Creates the service and answers every bind of it with its own binder; a bind with another
     * intent also gets it, as the screens bind the player with its play intent too.
     */
    static <T extends Service> T bindable(Class<T> serviceClass, String bindAction)
    {
        // create() runs onCreate; onBind is then called here directly rather than by the
        // framework, and its binder is what the shadow hands to binding screens.
        T service = Robolectric.buildService(serviceClass).create().get();
        ComponentName name = new ComponentName(app(), serviceClass);
        Intent intent = new Intent(bindAction, null, app(), serviceClass);
        // This mapping answers only a bind whose intent matches this one, with the given action
        // and the service class as component.
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent, name, service.onBind(intent));
        // For the player, the component-wide mapping also answers binds with other intents naming
        // this component, such as the play intent; onBind is called a second time for it.
        if (serviceClass == AudioService.class)
            shadowOf(app()).setComponentNameAndServiceForBindService(name, service.onBind(intent));
        // Remembering the cache service lets wireCacheService skip creating a second one when the
        // test has already wired its own.
        if (serviceClass == AudioCacheService.class)
            cacheService = (AudioCacheService) service;
        return service;
    }

    /**
     * The cache service wired in this test, or null; only bindable sets it and only reset clears
     * it.
     */
    private static AudioCacheService cacheService;

    /**
     * Forgets the services of the test before; TestApplication calls it as each test starts.
     */
    static void reset()
    {
        // Both fields are static, so without this a later test would feed commands to the previous
        // test's service instances.
        cacheService = null;
        audioService = null;
    }

    /**
     * Starts a screen with the intent of its launcher entry, as the launcher would.
     */
    static <T extends Activity> ActivityController<T> launch(Class<T> screen)
    {
        // Wiring has to come first because setup() below runs the screen's create, start and
        // resume, where it binds the services.
        wireCacheService();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app().getPackageName());
        // Only screens the manifest declares for MAIN with LAUNCHER in this package are found; any
        // other screen reaches the AssertionError below rather than being started by class.
        for (ResolveInfo info : app().getPackageManager().queryIntentActivities(launcher, 0))
        {
            if (info.activityInfo.name.equals(screen.getName()))
            {
                launcher.setClassName(app(), screen.getName());
                // setup() takes the screen through create, start, postCreate, resume and visible;
                // idling the main looper then runs what the screen posted while starting.
                ActivityController<T> controller = Robolectric.buildActivity(screen, launcher).setup();
                ShadowLooper.idleMainLooper();
                return controller;
            }
        }
        throw new AssertionError(screen.getName() + " has no launcher entry");
    }

    /**
     * Prints the screen's title and the texts it shows, top to bottom.
     */
    static void show(AppCompatActivity screen)
    {
        View root = screen.getWindow().getDecorView();
        // The size is fixed at 480 x 1600 pixels, exactly, so the layout, and with it the
        // RecyclerView's set of created rows, is the same on every run.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 1600);
        StringBuilder text = new StringBuilder("== " + screen.getSupportActionBar().getTitle() + "\n");
        // Starting at the content view leaves out the action bar, whose title is printed on the
        // first line instead.
        collectTexts(screen.findViewById(android.R.id.content), text);
        System.out.print(text);
    }

    private static void collectTexts(View view, StringBuilder text)
    {
        // Views that are invisible or gone are skipped together with their whole subtree.
        if (view == null || view.getVisibility() != View.VISIBLE)
            return;
        // A TextView with text prints its text; otherwise a content description prints in
        // brackets. A view with neither prints nothing, but its children are still visited.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            text.append("  ").append(((TextView) view).getText()).append('\n');
        else if (view.getContentDescription() != null)
            text.append("  [").append(view.getContentDescription()).append("]\n");
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectTexts(((ViewGroup) view).getChildAt(i), text);
        }
    }

    /**
     * The screen's playlist, laid out on a 480 x 1600 screen.
     */
    static RecyclerView list(Activity screen)
    {
        // A row lying beyond the 1600 pixels laid out here gets no view holder, so
        // findViewHolderForAdapterPosition returns null for it and tapRow and contextEntry then
        // fail on that null.
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    static void tapRow(Activity screen, int position) throws Exception
    {
        list(screen).findViewHolderForAdapterPosition(position).itemView.performClick();
        // A click may ask for service starts; running them here lets the test see their effects as
        // soon as the call returns.
        runStartedServices();
    }

    static void click(Activity screen, int id) throws Exception
    {
        screen.findViewById(id).performClick();
        runStartedServices();
    }

    static void clickMenu(Activity screen, int id) throws Exception
    {
        shadowOf(screen).clickMenuItem(id);
        runStartedServices();
    }

    static String text(Activity screen, int id)
    {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * The entry of the group in the context menu that a long press on the row opens, or null when
     * it is not offered; its item id is the row.
     */
    static MenuItem contextEntry(Activity screen, int group, int row)
    {
        // Creating the context menu on the row's view fills this menu as a long press would,
        // without a press being performed.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list(screen).findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++)
        {
            if (menu.getItem(i).getGroupId() == group)
            {
                // The first item of the group is returned, and its id must equal the row position,
                // so a mismatch fails the test here instead of returning null.
                assertEquals(row, menu.getItem(i).getItemId());
                return menu.getItem(i);
            }
        }
        return null;
    }

    /**
     * Long-presses the row and picks the entry of the group, which must be offered.
     */
    static void choose(Activity screen, int group, int row)
    {
        MenuItem item = contextEntry(screen, group, row);
        assertNotNull("group " + group + " not offered", item);
        // The screen must report the entry as handled by returning true.
        assertTrue(screen.onContextItemSelected(item));
    }

    /**
     * Records the broadcasts of the playlist manager of the action prefix as "NAME" or "NAME STATUS".
     */
    static List<String> listen(String prefix)
    {
        // Actions are named prefix + "broadcast." + NAME, and the substring below strips that part
        // back off. For example, prefix "p." gives action "p.broadcast.ERROR", recorded as
        // "ERROR", or as "ERROR x" when the STATUS extra is "x".
        final String broadcast = prefix + "broadcast.";
        final List<String> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(broadcast + name);
        // An intent matches only if all its categories are in the filter, so listing DEFAULT lets
        // broadcasts that carry it through; intents with no category match anyway.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is never unregistered; it stops hearing only when TestApplication drops the
        // manager instance at the next test.
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String status = intent.getStringExtra("com.privoto.acc.PlaylistManager.extra.STATUS");
                // Delivery is posted to the main looper, so entries appear only after the looper
                // is idled, as runStartedServices does.
                heard.add(intent.getAction().substring(broadcast.length()) + (status != null ? " " + status : ""));
            }
        }, filter);
        return heard;
    }

    /**
     * The player wired by audioService(); while it is null, runStartedServices builds a fresh
     * AudioService for each start instead.
     */
    private static AudioService audioService;

    /**
     * Every screen binds the cache service: one is wired unless the test has done so.
     */
    private static void wireCacheService()
    {
        if (cacheService == null)
            bindable(AudioCacheService.class, "com.privoto.acc.AudioCache.action.START");
    }

    static AudioService audioService()
    {
        // Each call creates a new player and replaces the stored one, so starts go only to the
        // latest instance.
        audioService = bindable(AudioService.class, "com.privoto.acc.audio.action.START");
        wireCacheService();
        return audioService;
    }

    /**
     * Runs every service start the app has asked for, as the system would, until none is left,
     * delivering the local broadcasts after each. Player commands go to the bound player.
     */
    static void runStartedServices() throws Exception
    {
        Intent intent;
        // Idling first lets work already posted queue its service starts before the loop reads the
        // queue.
        ShadowLooper.idleMainLooper();
        while ((intent = shadowOf(app()).getNextStartedService()) != null)
        {
            // The service class is loaded from the intent's component name, so each queued intent
            // is expected to name a component.
            Class<?> serviceClass = Class.forName(intent.getComponent().getClassName());
            if (serviceClass == AudioService.class && audioService != null)
            {
                // The bound player receives the start as a command with flags 0 and start id 1, so
                // bound calls and started commands reach the same instance.
                audioService.onStartCommand(intent, 0, 1);
            }
            else if (IntentService.class.isAssignableFrom(serviceClass))
            {
                // onHandleIntent is invoked by reflection on this thread instead of on the
                // service's worker thread, so its work is done when the call returns.
                Service service = Robolectric.buildService(serviceClass.asSubclass(Service.class), intent).create().get();
                Method handle = serviceClass.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            }
            else
            {
                // Other services get a new instance for each start, which runs onCreate and
                // onStartCommand and is never destroyed.
                Robolectric.buildService(serviceClass.asSubclass(Service.class), intent).create().startCommand(0, 1);
            }
            // Idling after each start delivers that service's broadcasts and lets them queue
            // further starts, which this loop picks up before it returns.
            ShadowLooper.idleMainLooper();
        }
    }
}
