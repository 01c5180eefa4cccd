/*
 * Lays out children like a LinearLayout but, on its first draw, records the canvas's maximum
 * bitmap width and height in TextureLimits when drawing is hardware accelerated, then turns its
 * own drawing off.
 */
package com.mivorio.dev137436.app443479;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout
{
	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// LinearLayout does not normally call onDraw, so it is enabled here for the single
		// measuring pass.
		setWillNotDraw(false);
	}

	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		setWillNotDraw(false);
	}
	
	@Override
	public void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		// The maximum-bitmap queries are only called on Ice Cream Sandwich and later, and a
		// software canvas leaves TextureLimits untouched.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			if (canvas.isHardwareAccelerated()) 
			{
				TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
				TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
			} 
		}
		
		// Later frames skip onDraw, so the limits are read once per view.
		setWillNotDraw(true);
	}
}
