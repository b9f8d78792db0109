/*
 * Grid layout manager that picks its column count from the attached RecyclerView's measured width.
 * On attach it keeps a weak reference to the view and recalculates from the count last passed to
 * setSpanCount. If the view has no width yet, a one-shot global-layout listener repeats the
 * calculation after layout. Adjusted counts go straight to the parent's setSpanCount, so the
 * requested count stays the base of every recalculation.
 */
package com.dalravik.djpiyekabarmusayangviraltiktok;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{

    protected int spanCount;
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<RecyclerView>(null);

    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
    {

        private RecyclerView recyclerView = null;

        public SpanCountLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout()
        {
            // Removes itself before recalculating so it fires only once per registration; below
            // Jelly Bean only the older removal method exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            //Trigger a change of span count.
            ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));
        }
    }

    public ColumnGridLayoutManager(Context context, int columns)
    {
        super(context, columns);
    }

    protected final int calculateSpanCount(int spanCountDefault)
    {
        RecyclerView recyclerView = this.recyclerView.get();
        if( recyclerView == null ) {
            return spanCountDefault;
        }
        // Zero width means the view is not laid out yet; each such call registers a new listener
        // and keeps the default meanwhile.
        if( recyclerView.getWidth() == 0 )
        {
            // Not laid out yet: recalculate once the width is known.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener( new SpanCountLayoutListener(recyclerView) );

            // return preliminary estimate:
            return spanCountDefault;
        }

        final Context ctx = recyclerView.getContext();
        if( ScreenUtils.shouldAdjustColumns(ctx) )
        {
            final int desiredWidth = recyclerView.getWidth();
            // The target is the column width the default count would give across the full screen.
            final int targetWidth = ScreenUtils.getScreenWidth(ctx) / spanCountDefault;

            // Only counts from the default up to default+8 are tried, so the result never drops
            // below the default. Example: screen 1080, default 3, view 2000 gives target 360;
            // spans 3 to 6 give deltas 306, 140, 40, 27, then span 7 gives 75, which is larger
            // than 27, so 6 is returned.
            int count = spanCountDefault;
            int minDelta = Integer.MAX_VALUE;
            int previousDelta = Integer.MAX_VALUE;

            // Try the next span counts and stop once the difference grows again.
            for(int span = spanCountDefault; span < spanCountDefault + 9; ++span)
            {
                int itemWidth = desiredWidth / span;
                int delta = Math.abs(itemWidth - targetWidth);

                if (delta < minDelta)
                {
                    minDelta = delta;
                    count = span;
                }
                else if (delta > previousDelta)
                {
                    break;
                }
                previousDelta = delta;
            }

            return count;
        }
        else
        {
            // return preliminary estimate:
            return spanCountDefault;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view)
    {
        super.onAttachedToWindow(view);

        recyclerView = new WeakReference<RecyclerView>(view);
        int spanCount = calculateSpanCount(this.spanCount);
        // Calls the parent directly so the spanCount field keeps the requested value rather than
        // the adjusted one.
        super.setSpanCount(spanCount);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler rec)
    {
        super.onDetachedFromWindow(view, rec);
        // With the reference cleared, later calculations fall back to the requested count.
        recyclerView = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int sc)
    {
        super.setSpanCount(sc);
        // Records the count asked for, so each recalculation starts from it and not from the last
        // adjusted one.
        spanCount = sc;
    }
}
