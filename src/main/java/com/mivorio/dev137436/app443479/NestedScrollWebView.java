/*
 * Makes a WebView take part in nested scrolling, so a scrolling parent can take vertical movement
 * before and after the page scrolls. onTouchEvent starts a nested scroll on ACTION_DOWN, offers
 * each move to the parent through pre-scroll and scroll dispatches, and stops on release, cancel
 * or a pointer change. The NestedScrollingChild methods all delegate to a
 * NestedScrollingChildHelper created in initNestedScrolling. nestedYOffset sums how far the parent
 * has shifted this view during the gesture, and is added to every event so the WebView sees steady
 * coordinates.
 */
package com.mivorio.dev137436.app443479;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements NestedScrollingChild 
{
	/**
	 * Finger y of the previous event, corrected by any shift the parent applied, used to compute
	 * each move's delta.
	 */
	private int lastMotionY;
	private NestedScrollingChildHelper childHelper;
	private int nestedYOffset;
	/**
	 * Reused across moves to avoid allocating per event; only index 1, the vertical value, is
	 * read.
	 */
	private final int[] scrollOffset = new int[2];
	private final int[] scrollConsumed = new int[2];

	public NestedScrollWebView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		initNestedScrolling();
	}

	public NestedScrollWebView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		initNestedScrolling();
	}

	private void initNestedScrolling() 
	{
		// The helper must exist before setNestedScrollingEnabled, which delegates to it.
		childHelper = new NestedScrollingChildHelper(this);
		setNestedScrollingEnabled(true);
	}

	@Override
	public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) 
	{
		return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
	}

	@Override
	public boolean dispatchNestedPreFling(float velocityX, float velocityY) 
	{
		return childHelper.dispatchNestedPreFling(velocityX, velocityY);
	}

	@Override
	public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) 
	{
		return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
	}

	@Override
	public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed,	int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) 
	{
		return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
	}

	@Override
	public boolean hasNestedScrollingParent() 
	{
		// Every nested-scroll call here uses TYPE_TOUCH, so start, query and stop refer to the same
		// nested scroll.
		return childHelper.hasNestedScrollingParent(ViewCompat.TYPE_TOUCH);
	}

	@Override
	public boolean isNestedScrollingEnabled() 
	{
		return childHelper.isNestedScrollingEnabled();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		boolean result = false;

		// Make a copy of the event, for later recycling
		MotionEvent trackedEvent = MotionEvent.obtain(event);

		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) 
			nestedYOffset = 0;

		// Read before the offsets below, so deltas are measured in raw event coordinates.
		int y = (int) event.getY();

		// Adjust the event and its copy, which a move passes on, to account for our scrolling, if any
		event.offsetLocation(0, nestedYOffset);
		trackedEvent.offsetLocation(0, nestedYOffset);

		switch (action) 
		{
			case MotionEvent.ACTION_DOWN:
			{
				lastMotionY = y;
				startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);

				// On a down nestedYOffset has just been reset, so the event reaches the WebView
				// unshifted.
				result = super.onTouchEvent(event);
				break;
			}
			// A second finger or a lifted one ends the nested scroll as well as a release or
			// cancel.
			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
			{
				stopNestedScroll();

				result = super.onTouchEvent(event);			
				break;
			}
			case MotionEvent.ACTION_MOVE: 
			{
				// Positive when the finger moves up: lastMotionY 500 and y 480 give deltaY 20.
				int deltaY = lastMotionY - y;

				// Let the parent consume first, in case it handles scrolling
				if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) 
				{
					deltaY -= scrollConsumed[1];
					trackedEvent.offsetLocation(0, scrollOffset[1]);
					nestedYOffset += scrollOffset[1];
				}

				int oldY = getScrollY();
				lastMotionY = y - scrollOffset[1];

				// Only the top is clamped; oldY 5 with deltaY -20 gives newScrollY 0, dyConsumed
				// -5 and dyUnconsumed -15, which is offered to the parent.
				int newScrollY = Math.max(0, oldY + deltaY);
				int dyConsumed = newScrollY - oldY;
				int dyUnconsumed = deltaY - dyConsumed;

				// Offer the remaining scroll to the parent
				if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, scrollOffset)) 
				{
					lastMotionY -= scrollOffset[1];
					trackedEvent.offsetLocation(0, scrollOffset[1]);
					nestedYOffset += scrollOffset[1];
				}

				// Adjust the event for the scroll that was consumed by the parent and pass it to the super view
				result = super.onTouchEvent(trackedEvent);
				break;
			}
		}

		// The copy came from MotionEvent.obtain and is recycled on every path, including actions
		// the switch ignores.
		trackedEvent.recycle();
		return result;
	}

	@Override
	public void setNestedScrollingEnabled(boolean enabled) 
	{
		childHelper.setNestedScrollingEnabled(enabled);
	}

	@Override
	public boolean startNestedScroll(int axes) 
	{
		// Every nested scroll here is started with TYPE_TOUCH, which stopNestedScroll and
		// hasNestedScrollingParent also use.
		return childHelper.startNestedScroll(axes, ViewCompat.TYPE_TOUCH);
	}

	@Override
	public void stopNestedScroll() 
	{
		childHelper.stopNestedScroll(ViewCompat.TYPE_TOUCH);
	}

	public static final String TAG = NestedScrollWebView.class.getSimpleName();
}
