/*
 * Stand-in for the ad service that the screens' banner slot belongs to. Ads are not part of this
 * program; this class shows none and lets the screens run.
 */
package com.privoto.acc;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdManager
{
    /**
     * Would place a banner into the container; the container stays empty.
     */
    static void attachBanner(Activity activity, LinearLayout container)
    {
    }

    /**
     * Would resume the banners after the screen restarts.
     */
    static void resume()
    {
    }
}
