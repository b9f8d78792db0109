/*
 * Both helpers read the given Context's resources on every call, so they follow the current
 * configuration; the width is in pixels, not dp.
 */
package com.dalravik.djpiyekabarmusayangviraltiktok;

import android.content.Context;

/**
 * Screen measures for ColumnGridLayoutManager: the screen's width, and whether to fit the column
 * count to the list's width (the bool resource adjust_columns).
 */
final class ScreenUtils
{
    private ScreenUtils()
    {
    }

    static boolean shouldAdjustColumns(Context context)
    {
        return context.getResources().getBoolean(R.bool.adjust_columns);
    }

    static int getScreenWidth(Context context)
    {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
