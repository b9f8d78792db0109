/*
 * A RecyclerView that drops its adapter once it is detached from its window, so the detached view
 * no longer holds the adapter or its item views.
 */
package com.dalravik.djpiyekabarmusayangviraltiktok;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true also removes and recycles the current child views while the adapter is set
        // to null.
        swapAdapter(null, true);
    }
}
