/*
 * Finds the app's display name. resolveId gives the label's resource id, and resolve reads that
 * string when the id is positive; otherwise it asks the package manager for the application label.
 */
package com.privoto.acc;

import android.content.Context;

final class AppNameResolver
{
    /**
     * The string resource id of the app's label, or 0 when the label is not a resource.
     */
    static int resolveId(Context context)
    {
        return context.getApplicationInfo().labelRes;
    }

    static String resolve(Context context, int id)
    {
        if (id > 0)
            return context.getString(id);
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }
}
