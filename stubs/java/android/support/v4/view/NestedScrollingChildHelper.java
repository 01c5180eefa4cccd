// Stand-in for the support library's NestedScrollingChildHelper: finds the nested-scrolling parent
// among the view's ancestors and dispatches scrolls and flings to it through the platform
// ViewParent calls.
package android.support.v4.view;

import android.view.View;
import android.view.ViewParent;

public class NestedScrollingChildHelper {
    private final View view;
    private ViewParent parent;
    private boolean enabled;
    private final int[] location = new int[2];

    public NestedScrollingChildHelper(View view) {
        this.view = view;
    }

    public void setNestedScrollingEnabled(boolean enabled) {
        if (this.enabled && !enabled && parent != null) {
            stopNestedScroll(0);
        }
        this.enabled = enabled;
    }

    public boolean isNestedScrollingEnabled() {
        return enabled;
    }

    public boolean hasNestedScrollingParent(int type) {
        return parent != null;
    }

    public boolean startNestedScroll(int axes, int type) {
        if (parent != null) {
            return true;
        }
        if (enabled) {
            View child = view;
            for (ViewParent p = view.getParent(); p != null; p = p.getParent()) {
                if (p.onStartNestedScroll(child, view, axes)) {
                    parent = p;
                    p.onNestedScrollAccepted(child, view, axes);
                    return true;
                }
                if (p instanceof View) {
                    child = (View) p;
                }
            }
        }
        return false;
    }

    public void stopNestedScroll(int type) {
        if (parent != null) {
            parent.onStopNestedScroll(view);
            parent = null;
        }
    }

    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        if (!enabled || parent == null) {
            return false;
        }
        if (dxConsumed == 0 && dyConsumed == 0 && dxUnconsumed == 0 && dyUnconsumed == 0) {
            if (offsetInWindow != null) {
                offsetInWindow[0] = 0;
                offsetInWindow[1] = 0;
            }
            return false;
        }
        dispatchMeasuringShift(offsetInWindow,
                () -> parent.onNestedScroll(view, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed));
        return true;
    }

    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        if (!enabled || parent == null || (dx == 0 && dy == 0)) {
            return false;
        }
        int[] used = consumed != null ? consumed : new int[2];
        used[0] = 0;
        used[1] = 0;
        dispatchMeasuringShift(offsetInWindow, () -> parent.onNestedPreScroll(view, dx, dy, used));
        return used[0] != 0 || used[1] != 0;
    }

    /** Runs the dispatch and, when asked, reports how far it moved the view in its window. */
    private void dispatchMeasuringShift(int[] offsetInWindow, Runnable dispatch) {
        if (offsetInWindow == null) {
            dispatch.run();
            return;
        }
        view.getLocationInWindow(location);
        int startX = location[0], startY = location[1];
        dispatch.run();
        view.getLocationInWindow(location);
        offsetInWindow[0] = location[0] - startX;
        offsetInWindow[1] = location[1] - startY;
    }

    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return enabled && parent != null && parent.onNestedFling(view, velocityX, velocityY, consumed);
    }

    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return enabled && parent != null && parent.onNestedPreFling(view, velocityX, velocityY);
    }
}
