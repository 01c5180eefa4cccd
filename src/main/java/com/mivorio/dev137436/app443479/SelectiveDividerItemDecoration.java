/*
 * Gives a linear RecyclerView list a divider drawable before chosen items, plus extra padding at
 * the list's ends. getItemOffsets reserves the space around each child, and onDraw paints the
 * divider into the gap above or left of the child. Both call isDividerVisible and skip adapter
 * position 0, so they agree on which children get a divider. The divider comes from the theme's
 * listDivider attribute and the spacing from the material_padding dimension.
 */
package com.mivorio.dev137436.app443479;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration
{
	/**
	 * A view holder implements this to decide for itself whether its item gets a divider; holders
	 * that don't implement it get showAllDividers instead.
	 */
	public interface DividerFilter
	{
		boolean shouldShowDivider();
	}

	private Drawable divider;
	private boolean showAllDividers;
	/**
	 * The constructor sets this to true, so the first item to get leading spacing is position 1,
	 * not 0.
	 */
	private boolean hasHeader;
	private int orientation;
	private int spacing;
	private int defaultSpacing;

	public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation)
	{
		final TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.listDivider });
		divider = a.getDrawable(0);
		a.recycle();
		
		// Only the two LinearLayoutManager orientations are accepted, because offsets and drawing
		// split on vertical versus anything else.
		if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL)
		{
			throw new IllegalArgumentException("invalid orientation");
		}
		
		this.orientation = orientation;
		
		hasHeader = true;
		
		defaultSpacing = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
		spacing = defaultSpacing;
	}

	private boolean isDividerVisible(View view, RecyclerView parent)
	{
		RecyclerView.ViewHolder vh = parent.getChildViewHolder(view);
		if (vh != null && vh instanceof DividerFilter)
		{
			return ((DividerFilter) vh).shouldShowDivider();
		}
		else
		{
			return showAllDividers;
		}
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
	{
		final int itemPosition = parent.getChildLayoutPosition(view);
		
		final int itemCount = parent.getAdapter().getItemCount();
		
		int leadingSpacing = 0;
		int trailingSpacing = 0;
		
		// Leading spacing goes to the first item after the header and trailing spacing to the last
		// item. Because of the else, with two items position 1 is both first and last but gets
		// only the leading spacing.
		if (itemPosition == (hasHeader ? 1 : 0))
		{
			leadingSpacing = spacing;
		}
		else if (itemPosition == parent.getAdapter().getItemCount() - 1)
		{
			trailingSpacing = spacing;
		}
		
		// A divider adds its thickness plus another defaultSpacing before the item. Example,
		// vertical, with spacing and defaultSpacing both 16 and a 2 px divider: position 1 gets
		// top 16+16+2 = 34 and bottom 0, the last item gets top 18 and bottom 16, and any other
		// item with a divider gets top 18 and bottom 0.
		if (itemPosition > 0 && isDividerVisible(view, parent))
		{
			leadingSpacing += defaultSpacing;
			
			if (orientation == LinearLayoutManager.VERTICAL)
			{
				outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
				outRect.set(0, leadingSpacing + divider.getIntrinsicHeight(), 0, trailingSpacing);
			}
			else
			{
				outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
				outRect.set(leadingSpacing + divider.getIntrinsicWidth(), 0, trailingSpacing, 0);
			}
		}
		else
		{
			// Without a divider only the end spacing applies, so a middle item gets an all-zero
			// rect.
			if (orientation == LinearLayoutManager.VERTICAL)
			{
				outRect.set(0, leadingSpacing, 0, trailingSpacing);
			}
			else
			{
				outRect.set(leadingSpacing, 0, trailingSpacing, 0);
			}
		}
	}

	@Override
	public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state)
	{
		if (orientation == LinearLayoutManager.VERTICAL)
		{
			final int left = parent.getPaddingLeft();
			final int right = parent.getWidth() - parent.getPaddingRight();
	
			final int childCount = parent.getChildCount();
			final int height = divider.getIntrinsicHeight();
			// As in getItemOffsets, adapter position 0 gets no divider, while any other attached
			// child, the topmost included, gets one.
			for (int i = 0; i < childCount; i++)
			{
				final View child = parent.getChildAt(i);
				if (parent.getChildLayoutPosition(child) > 0 && isDividerVisible(child, parent))
				{
					final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
					// Translation is rounded to whole pixels so the divider follows a child that
					// is being animated. The divider fills the height pixels just above the
					// child's top margin, which is the last part of the gap getItemOffsets
					// reserved.
					final int translationY = (int) (child.getTranslationY() + 0.5f);
					final int top = child.getTop() - params.topMargin + translationY - height;
					
					divider.setBounds(left, top, right, top + height);
					divider.draw(c);
				}
			}
		}
		else
		{
			final int top = parent.getPaddingTop();
			final int bottom = parent.getHeight() - parent.getPaddingBottom();
			
			final int childCount = parent.getChildCount();
			final int width = divider.getIntrinsicWidth();
			for (int i = 0; i < childCount; i++)
			{
				final View child = parent.getChildAt(i);
				if (parent.getChildLayoutPosition(child) > 0 && isDividerVisible(child, parent))
				{
					final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
					final int translationX = (int) (child.getTranslationX() + 0.5f);
					// Likewise just before the child's left margin.
					final int left = child.getLeft() - params.leftMargin + translationX - width;

					divider.setBounds(left, top, left + width, bottom);
					divider.draw(c);
				}
			}
		}
	}
}
