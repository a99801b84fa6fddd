/*
 * Reads colours and resource ids from a context's theme; the colour helpers expect a themed
 * context, such as one from getThemedContext. Each TypedArray is recycled right after its one
 * value is read.
 */
package com.privoto.acc;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

final class ThemeUtils
{
    /**
     * The resource id an attribute of the context's theme refers to, or 0 when the theme does not
     * set it.
     */
    static int resolveThemeAttr(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        // resolveRefs is true, so an attribute that points at another attribute is followed to the
        // final resource.
        if (context.getTheme().resolveAttribute(attr, value, true))
            return value.resourceId;
        return 0;
    }

    static Context getThemedContext(Context context, int themeResId)
    {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The colour of titles and icons on the toolbar.
     */
    static int getToolbarColor(Context themed)
    {
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }

    /**
     * The colour with the theme's disabled alpha applied, for icons of inactive modes.
     */
    static int adjustColor(Context themed, int color)
    {
        TypedArray a = themed.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        // Uses 0.5 when the theme gives no disabledAlpha.
        float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        // Only alpha is scaled: opaque 255 with a disabledAlpha of 0.3 gives round(76.5) = 77, and
        // red, green and blue stay as they were.
        return Color.argb(Math.round(Color.alpha(color) * alpha),
                Color.red(color), Color.green(color), Color.blue(color));
    }

    static int resolveColor(Context context, int attr)
    {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        // Black when the attribute is unset.
        int color = a.getColor(0, Color.BLACK);
        a.recycle();
        return color;
    }
}
