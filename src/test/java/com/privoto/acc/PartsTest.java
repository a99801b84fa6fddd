/*
 * Tests separate parts against the TestHost application. It covers Market286487's store links,
 * chosen by device maker and by which activities resolve, and AspectRatioImageView's measuring. It
 * also checks that the playlist RecyclerView drops its adapter, and that Glide takes its decode
 * format from the app's module. Robolectric resets Build values between tests, so setManufacturer
 * holds only within its own test.
 */
package com.privoto.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;

/**
 * The store link, the custom views and the Glide module; AspectRatioImageView, which no layout
 * of this part uses, is measured on its own.
 */
@RunWith(RobolectricTestRunner.class)
public class PartsTest
{
    @Test
    public void storeLinkOpensPlayStoreOrItsWebPage()
    {
        // Without checkActivities any activity start succeeds, so the market: link is taken; it
        // carries FLAG_ACTIVITY_NEW_TASK, which a start from an application context needs.
        new Market286487().runIntent(TestHost.app());
        Intent started = shadowOf(TestHost.app()).getNextStartedActivity();
        assertEquals("market://details?id=com.privoto.acc", started.getDataString());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

        // No store app: only a browser takes the link.
        shadowOf(TestHost.app()).checkActivities(true);
        // A browser activity with an http VIEW filter is the only one that resolves, so the
        // market: link finds no activity and the http page is opened instead.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        shadowOf(TestHost.app().getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        shadowOf(TestHost.app().getPackageManager()).addIntentFilterForActivity(browser, web);
        new Market286487().runIntent(TestHost.app());
        assertEquals("http://play.google.com/store/apps/details?id=com.privoto.acc",
                shadowOf(TestHost.app()).getNextStartedActivity().getDataString());
    }

    @Test
    public void amazonDeviceOpensAmazonLinkOrToastsWithoutAppId()
    {
        ShadowBuild.setManufacturer("Amazon");
        new Market286487().runIntent(TestHost.app());
        assertEquals("amzn://apps/android?p=com.privoto.acc",
                shadowOf(TestHost.app()).getNextStartedActivity().getDataString());

        // The sub-link resource cannot change here, so the app's context hands out a developer page.
        final Resources res = TestHost.app().getResources();
        final Resources developerPage = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration())
        {
            @Override
            public String getString(int id)
            {
                // Only the sub-link id is answered differently; every other string comes from the
                // real resources.
                return id == R.string.Market286487_sublink ? "developer?id=Privoto" : super.getString(id);
            }
        };
        Context context = new ContextWrapper(TestHost.app())
        {
            @Override
            public Context getApplicationContext()
            {
                return new ContextWrapper(getBaseContext())
                {
                    @Override
                    public Resources getResources()
                    {
                        return developerPage;
                    }
                };
            }
        };
        new Market286487().runIntent(context);
        // With that sub-link nothing is started, and the unable-to-open toast is shown instead.
        assertNull(shadowOf(TestHost.app()).getNextStartedActivity());
        assertEquals(TestHost.app().getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aspectRatioImageViewDerivesHeightFromWidth()
    {
        AspectRatioImageView view = new AspectRatioImageView(TestHost.app(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width").build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(100);
        drawable.setIntrinsicHeight(50);
        view.setImageDrawable(drawable);
        view.setPadding(10, 5, 10, 5);
        // The exact width of 220, less 10 + 10 padding, leaves 200; the 100x50 drawable's 2:1
        // ratio gives 100, and adding 5 + 5 padding makes 110, under the 400 limit.
        view.measure(View.MeasureSpec.makeMeasureSpec(220, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST));
        assertEquals(220, view.getMeasuredWidth());
        assertEquals(110, view.getMeasuredHeight());
    }

    @Test
    public void playlistDropsItsAdapterWhenDetached() throws Exception
    {
        TestHost.audioService();
        Audio450415 activity = TestHost.launch(Audio450415.class).get();
        TestHost.runStartedServices();
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        assertNotNull(recycler.getAdapter());
        ((ViewGroup) recycler.getParent()).removeView(recycler);
        assertNull(recycler.getAdapter());
    }

    @Test
    public void glideTakesTheModulesDecodeFormatFromTheManifest() throws Exception
    {
        // getDecodeFormat is not public, so it is read by reflection; PREFER_ARGB_8888 is the
        // value the app's Glide module sets.
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(Glide.get(TestHost.app())));
    }
}
