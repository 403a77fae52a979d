/*
 * A RecyclerView that clears its adapter whenever it is detached from its window. swapAdapter with
 * true also removes and recycles the item views it shows, so after reattaching it shows nothing
 * until a new adapter is set.
 */
package com.mivorio.dev614544.app620622;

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

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        swapAdapter(null, true); // Drop the adapter once the view leaves the window
    }
}
