/*
 * Linear layout that paints a drawable over the system-window inset strips along its edges. The
 * constructors read the drawable from the insetForeground attribute. fitSystemWindows keeps a copy
 * of the insets and schedules a redraw. draw then paints the drawable after the children as
 * full-width top and bottom strips, plus left and right strips between them. The drawable is its
 * callback only while the view is attached to a window.
 */
package com.mivorio.dev137436.app443479;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {

    private Drawable scrimDrawable;
    private Rect insets;
    private Rect scrimBounds = new Rect();
    private InsetsCallback insetsCallback;

    public interface InsetsCallback {

    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attr) {
        super(context, attr);
        loadAttributes(context, attr, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attr, int defStyleAttr) {
        super(context, attr, defStyleAttr);
        loadAttributes(context, attr, defStyleAttr);
    }

    private void loadAttributes(Context context, AttributeSet attr, int defaultStyle) {
        // Uses the ScrimInsetsFrameLayout styleable and takes its inset foreground as the scrim.
        TypedArray styleAttr = context.obtainStyledAttributes(attr, R.styleable.ScrimInsetsFrameLayout, defaultStyle, 0);
        if (styleAttr != null) {
            scrimDrawable = styleAttr.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
            styleAttr.recycle();

            // Drawing stays off until insets arrive, because fitSystemWindows decides whether draw
            // is needed.
            setWillNotDraw(true);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        final int width = getWidth();
        final int height = getHeight();

        // Nothing is painted before the first fitSystemWindows call or without a scrim drawable.
        if ((insets != null) && (scrimDrawable != null)) {
            final int saveCount = canvas.save();
            // Adding the scroll offset cancels the canvas scroll translation, so the strips stay
            // on the visible edges and do not move with scrolled content.
            canvas.translate(getScrollX(), getScrollY());

            // Example: a 1080x1920 view with a top inset of 63 and a bottom inset of 126 gives a
            // top strip (0,0,1080,63) and a bottom strip (0,1794,1080,1920). Left and right insets
            // of 0 give zero-width side strips.
            scrimBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            scrimBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // The side strips span only between the top and bottom strips, so the corners are not
            // painted twice.
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(saveCount);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // A copy is kept, so later changes to the caller's Rect leave the stored insets unchanged.
        this.insets = new Rect(insets);
        // Clearing the will-not-draw flag when a scrim exists makes the framework call draw, so
        // the strips get painted.
        setWillNotDraw(scrimDrawable == null);
        ViewCompat.postInvalidateOnAnimation(this);
        // Returning true marks the insets as consumed by this view.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (scrimDrawable != null) {
            // Lets an animated or state-changing drawable ask this view to redraw. It is cleared
            // on detach so the drawable keeps no reference to a detached view.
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
}
