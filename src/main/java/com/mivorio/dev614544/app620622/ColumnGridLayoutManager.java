/*
 * Grid layout manager that widens its column count on large screens so each column stays near the
 * width the default count would give across the full screen. The span count passed to setSpanCount
 * is kept as the default, and attaching to a RecyclerView replaces the applied count with one
 * computed from it. If the view has no width yet, a one-shot global layout listener repeats the
 * computation after layout. The attached view is held only through a weak reference, which is
 * cleared on detach.
 */
package com.mivorio.dev614544.app620622;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Holds the last count given to setSpanCount, used as the starting point for each computation,
     * while the count actually applied may be larger.
     */
    protected int spanCount;
    /**
     * Weak so the manager does not keep the view alive; an empty reference makes computeSpanCount
     * return the default unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
    
    public ColumnGridLayoutManager(Context context, int defaultSpanCount) {
        super(context, defaultSpanCount);
    }

    // Recomputes the span count once the RecyclerView has been laid out and has a width.
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;
        public SpanCountUpdater(RecyclerView rv) {
            super();
            recyclerView = rv;
        }
        
        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first so it runs once per registration; the removal
            // method was renamed in Jelly Bean.
            View observableView = recyclerView;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                observableView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            else
                observableView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            GridLayoutManager lm = (GridLayoutManager)recyclerView.getLayoutManager();
            // setSpanCount on this manager would overwrite spanCount with the computed value, so
            // the default is saved and restored to keep later computations starting from it.
            int defaultSpanCount = spanCount;
            lm.setSpanCount(computeSpanCount(defaultSpanCount));
            spanCount = defaultSpanCount;
        }
    }

    // On large screens, picks the span count (from the default up to 8 more) whose column width
    // is closest to the screen width divided by the default span count.
    protected final int computeSpanCount(int defaultSpanCount) {
        // Without an attached view there is no width to work with, so the default is used.
        RecyclerView rv = recyclerViewRef.get();
        if (rv == null) {
            return defaultSpanCount;
        }
        // A zero width means layout has not happened yet; the listener recomputes after layout,
        // and the default applies until then.
        if (rv.getWidth() == 0) {
            rv.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(rv));
            return defaultSpanCount;
        }
        
        Context ctx = rv.getContext();
        if (ThemeUtils.isLargeScreen(ctx)) {
            final int viewWidth = rv.getWidth();
            // Worked example: screen width 1200 and default 3 give a target of 400; in a 1600-wide
            // view, 3 columns are 533 wide (diff 133), 4 are 400 (diff 0), 5 are 320 (diff 80), so
            // the loop returns 4.
            final int targetSize = ThemeUtils.getScreenWidth(ctx) / defaultSpanCount;
            
            int current = defaultSpanCount;
            int minDiff = Integer.MAX_VALUE;
            int lastDiff = minDiff;
            // Tries up to nine counts, from the default to the default plus 8; column width only
            // shrinks as the count grows, so the difference falls toward the target and then
            // rises.
            for (int x = 0; x < 9; x++) {
                int scan = defaultSpanCount + x;
                int size = viewWidth / scan;
                int diff = Math.abs(size - targetSize);
                if (diff < minDiff) {
                    minDiff = diff;
                    current = scan;
                } else if (diff > lastDiff) {
                    break;
                }
                lastDiff = diff;
            }
            return current;
        } else {
            return defaultSpanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        // super.setSpanCount applies the computed count without storing it in spanCount, keeping
        // the default intact.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // With the reference cleared, computeSpanCount returns the default until the manager is
        // attached again.
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int count) {
        super.setSpanCount(count);
        // The count is stored so computeSpanCount starts from the last default count set, not
        // from a computed one.
        spanCount = count;
    }
}
