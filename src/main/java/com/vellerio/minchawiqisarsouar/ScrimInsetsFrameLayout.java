/*
 * A FrameLayout that paints a drawable over the areas taken by system-window insets.
 * fitSystemWindows stores the insets and enables drawing only when a drawable is set. draw then
 * paints the drawable as four strips, top, bottom, left and right, over the content. The
 * drawable's callback is set only while the view is attached, so the drawable can request redraws.
 */
package com.vellerio.minchawiqisarsouar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout
{
    private OnInsetsCallback insetsCallback;
    private Drawable scrimDrawable;
    /**
     * One Rect is reused for all four strips, so draw allocates nothing.
     */
    private Rect scrimBounds;
    /**
     * Null until fitSystemWindows runs; before then draw paints no strips.
     */
    private Rect insets;
    
    public ScrimInsetsFrameLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.scrimBounds = new Rect();
        this.initAttributes(context, attrs, 0);
    }
    
    public ScrimInsetsFrameLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        this.scrimBounds = new Rect();
        this.initAttributes(context, attrs, defStyle);
    }
    
    /**
     * Reads the insetForeground drawable and recycles the array; drawing stays off until insets
     * arrive.
     */
    private void initAttributes(final Context context, final AttributeSet attrs, final int defStyle) {
        final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (attributes == null) {
            return;
        }
        this.scrimDrawable = attributes.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        attributes.recycle();
        this.setWillNotDraw(true);
    }
    
    @Override
    public void draw(final Canvas canvas) {
        super.draw(canvas);
        final int width = this.getWidth();
        final int height = this.getHeight();
        if (this.insets != null && this.scrimDrawable != null) {
            final int saveCount = canvas.save();
            // Offsetting by the scroll position keeps the strips fixed to the visible bounds while
            // the content scrolls.
            canvas.translate(this.getScrollX(), this.getScrollY());
            // Example: width 1080, height 1920, insets top 72, bottom 144, left 0, right 0 give
            // strips (0,0,1080,72), (0,1776,1080,1920), an empty left strip (0,72,0,1776) and an
            // empty right strip (1080,72,1080,1776).
            this.scrimBounds.set(0, 0, width, this.insets.top);
            this.scrimDrawable.setBounds(this.scrimBounds);
            this.scrimDrawable.draw(canvas);
            this.scrimBounds.set(0, height - this.insets.bottom, width, height);
            this.scrimDrawable.setBounds(this.scrimBounds);
            this.scrimDrawable.draw(canvas);
            // The side strips span only the space between the top and bottom strips, so no corner
            // is painted twice.
            this.scrimBounds.set(0, this.insets.top, this.insets.left, height - this.insets.bottom);
            this.scrimDrawable.setBounds(this.scrimBounds);
            this.scrimDrawable.draw(canvas);
            this.scrimBounds.set(width - this.insets.right, this.insets.top, width, height - this.insets.bottom);
            this.scrimDrawable.setBounds(this.scrimBounds);
            this.scrimDrawable.draw(canvas);
            canvas.restoreToCount(saveCount);
        }
    }
    
    @Override
    protected boolean fitSystemWindows(final Rect insets) {
        // Copies the rect instead of keeping the caller's object; returning true marks the insets
        // as consumed, so they are not passed on to children.
        this.insets = new Rect(insets);
        this.setWillNotDraw(this.scrimDrawable == null);
        // Schedules a redraw on the next animation frame so the new strips appear.
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }
    
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (this.scrimDrawable != null) {
            // With the view as its callback, a changing drawable can invalidate the view; clearing
            // it on detach leaves the drawable holding no reference to a detached view.
            this.scrimDrawable.setCallback(this);
        }
    }
    
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (this.scrimDrawable != null) {
            this.scrimDrawable.setCallback(null);
        }
    }
    
    public void setOnInsetsCallback(final OnInsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }
    
    public interface OnInsetsCallback
    {
    }
}
