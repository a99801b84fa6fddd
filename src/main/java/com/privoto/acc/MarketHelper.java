/*
 * Turns a "details?id=<package>" sub-link into store links for Amazon and Samsung devices, which
 * are told apart by the build manufacturer, and opens a link with a web fallback. getAppId and
 * resolveStoreLink both rest on getPackageName, which yields "" for anything else, so callers can
 * test for an empty result. openLinks tries each link through view and shows a toast only when
 * neither link has a handler.
 */
package com.privoto.acc;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

/**
 * Store links for the device's app store.
 */
final class MarketHelper
{
    private static final String DETAILS_PREFIX = "details?id=";

    static boolean isAmazonDevice()
    {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    static boolean isSamsungDevice()
    {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * The Amazon app id of a "details?id=<package>" sub-link, "android?p=<package>", or "" for any
     * other sub-link.
     */
    static String getAppId(String sublink)
    {
        String packageName = getPackageName(sublink);
        return packageName.length() > 0 ? "android?p=" + packageName : "";
    }

    /**
     * The Samsung store link of a "details?id=<package>" sub-link, or "" for any other sub-link.
     */
    static String resolveStoreLink(Context context, String sublink)
    {
        String packageName = getPackageName(sublink);
        return packageName.length() > 0 ? "samsungapps://ProductDetail/" + packageName : "";
    }

    private static String getPackageName(String sublink)
    {
        if (sublink == null || !sublink.startsWith(DETAILS_PREFIX))
            return "";
        // Example: "details?id=com.example.app&hl=en" gives "com.example.app", which is everything
        // after the prefix up to the first '&'; "details?id=" alone gives "".
        String packageName = sublink.substring(DETAILS_PREFIX.length());
        int end = packageName.indexOf('&');
        return end >= 0 ? packageName.substring(0, end) : packageName;
    }

    /**
     * Opens the store link, or the web link when no app takes the store link.
     */
    static void openLinks(Context context, String url, String fallbackUrl)
    {
        try
        {
            view(context, url);
        }
        catch (ActivityNotFoundException e)
        {
            try
            {
                view(context, fallbackUrl);
            }
            catch (ActivityNotFoundException e2)
            {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private static void view(Context context, String url)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Needed because the context may be an application or service context, which cannot start
        // an activity outside a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
