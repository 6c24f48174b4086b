package com.GarvoNex.tamer;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Sizes of the display, against the reference layout: the portrait one.
 */
public final class DisplayUtils
{
    private DisplayUtils()
    {
    }


    /**
     * @return True when the display is wider than the reference layout
     */
    public static boolean shouldAdaptColumns( Context context )
    {
        return context.getResources().getDisplayMetrics().widthPixels > getReferenceWidth( context );
    }


    /**
     * @return The width of the portrait layout, in pixels: the display's shorter side
     */
    public static int getReferenceWidth( Context context )
    {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        return Math.min( metrics.widthPixels, metrics.heightPixels );
    }
}
