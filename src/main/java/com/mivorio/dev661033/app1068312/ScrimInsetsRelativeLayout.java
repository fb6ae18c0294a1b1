/*
 * Relative layout that draws a scrim drawable over the system window inset bands after its
 * children. fitSystemWindows saves a copy of the insets, enables drawing only when the drawable
 * exists, and posts a redraw; draw then paints the top, bottom, left and right strips. The view is
 * the drawable's callback target while attached to a window.
 */
package com.mivorio.dev661033.app1068312;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {
    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        // Uses the ScrimInsetsFrameLayout styleable, whose insetForeground holds the scrim drawable.
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.ScrimInsetsFrameLayout,
                defStyle, 0);
        if (a == null) {
            return;
        }
        scrimDrawable = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        a.recycle();
        // Starts with drawing off; fitSystemWindows turns it on once insets arrive and a drawable
        // is present.
        setWillNotDraw(true);
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Copied so later changes to the passed Rect do not move the bands; returning true marks
        // the insets consumed.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        // The redraw runs on the next animation frame.
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrimDrawable != null) {
            int sc = canvas.save();
            // Translating by the scroll offset keeps the scrim fixed to the visible edges when the
            // content scrolls.
            canvas.translate(getScrollX(), getScrollY());

            // For example, with width 1080 and a top inset of 63, this band covers x 0 to 1080 and
            // y 0 to 63.
            scrimBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            scrimBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // The left band runs from the top inset down to the bottom inset, so it does not
            // overlap the top or bottom bands.
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            scrimBounds.set(width - insets.right, insets.top, width,
                    height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Restoring to the saved count undoes the translate.
            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // Makes invalidations from the drawable reach this view; the callback is cleared again
            // on detach.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public interface InsetsCallback {
    }

    private Drawable scrimDrawable;
    private Rect insets;
    /**
     * Reused for each of the four bands on every draw, so draw allocates nothing.
     */
    private Rect scrimBounds = new Rect();
    private InsetsCallback insetsCallback;
}
