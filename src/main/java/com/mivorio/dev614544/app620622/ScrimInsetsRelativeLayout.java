/*
 * Covers the areas of this relative layout that the system window insets overlap with strips of a
 * scrim drawable, drawn after the children. fitSystemWindows keeps a copy of the insets, enables
 * drawing and asks for a redraw, and draw lays out four strips from those insets. Attaching to a
 * window makes this view the drawable's callback, and detaching removes it again.
 */
package com.mivorio.dev614544.app620622;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {
    private Drawable scrim; // Default drawable
    private Rect insets;
    private Rect scrimBounds = new Rect(); // For reuse
    private OnInsetsCallback insetsCallback;

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyles) {
        super(context, attrs, defStyles);

        initAttributes(context, attrs, defStyles);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyles) {
        // Index 0 of the styleable holds the scrim. If the attribute is absent, the scrim stays
        // null and the strips are never drawn.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyles, 0);
        if (a == null)
            return;

        scrim = a.getDrawable(0);
        a.recycle();

        setWillNotDraw(true); // No need to draw until insets are set
    }

    @Override
    public void draw(Canvas canvas) {
        // The children are drawn before the strips, which leaves the scrim on top.
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrim != null) {
            int saveCount = canvas.save();
            // Translating by the scroll position keeps the strips fixed to the edges that are on
            // screen.
            canvas.translate(getScrollX(), getScrollY());
            // Top
            scrimBounds.set(0, 0, width, insets.top);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);
            // Bottom
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);
            // Left
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);
            // Right
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            canvas.restoreToCount(saveCount);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // A copy of the insets is stored, so the caller's Rect is not shared. Drawing stays off
        // unless a scrim was read from the attributes.
        this.insets = new Rect(insets);
        setWillNotDraw(scrim == null);
        // The redraw is posted for the next animation frame.
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true; // consume insets
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // While attached, this view receives the drawable's invalidation requests. The callback is
        // cleared on detach.
        if (scrim != null)
            scrim.setCallback(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrim != null)
            scrim.setCallback(null);
    }

    public interface OnInsetsCallback {
    }

    public void setOnInsetsCallback(OnInsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }
}
