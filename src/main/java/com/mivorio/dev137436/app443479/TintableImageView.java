/*
 * An ImageView that tints its image with a color filter taken from a ColorStateList, using the
 * color for the view's current drawable state. The tint comes from the tint attribute at
 * inflation, or later from setTint or bindTint. drawableStateChanged reapplies it when the list
 * varies by state, so a pressed color, for example, shows while the view is pressed.
 */
package com.mivorio.dev137436.app443479;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.databinding.ObservableInt;
import android.graphics.PorterDuff;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView
{
	private ColorStateList tintList;
	private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

	/**
	 * This constructor skips initTint, so the view stays untinted until setTint is called.
	 */
	public TintableImageView(Context context)
	{
		super(context);
	}

	public TintableImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initTint(context, attrs, 0);
	}

	public TintableImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initTint(context, attrs, defStyle);
	}

	private void applyTint()
	{
		if (tintList != null)
		{
			// The 0 fallback is used only when no entry in the list matches the current state.
			int color = tintList.getColorForState(getDrawableState(), 0);
	
			this.setColorFilter(color, tintMode);
		}
	}

	private void initTint(Context context, AttributeSet attrs, int defStyle)
	{
		// If the tint resource cannot be found, the view is left untinted and inflation continues.
		try
		{
			if (context != null)
			{
				TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);
				
				int tintListId = a.getResourceId(R.styleable.TintableImageView_tint, 0);
				// A resource id is resolved through AppCompatResources so color state list
				// resources work. Otherwise the attribute is read directly as a color or a list.
				if (tintListId != 0)
				{
					tintList = android.support.v7.content.res.AppCompatResources.getColorStateList(context, tintListId);
				}
				else
				{
					tintList = a.getColorStateList(R.styleable.TintableImageView_tint);
				}

				a.recycle();
				
				applyTint();
			}
		}
		catch (Resources.NotFoundException e)
		{
			// just ignore
		}
	}

	/**
	 * Wraps the observable's current color in a one-color list with SRC_IN, so the whole image
	 * takes that color in every state.
	 */
	public static void bindTint(TintableImageView view, ObservableInt tintColor)
	{
		view.setTint(ColorStateList.valueOf(tintColor.get()), PorterDuff.Mode.SRC_IN);
	}


	public final void setTint(ColorStateList tint, PorterDuff.Mode tintMode)
	{
		this.tintList = tint;
		this.tintMode = tintMode;

		// A null tint removes the color filter, while the given mode is still stored.
		if (tint != null)
		{
			super.setColorFilter(tint.getColorForState(getDrawableState(), 0), tintMode);
			invalidate();
		}
		else
		{
			super.clearColorFilter();
		}
	}

	@Override
	protected void drawableStateChanged()
	{
		super.drawableStateChanged();

		// A list that does not vary by state already shows the right color, so only lists that
		// vary by state are reapplied.
		if (tintList != null && tintList.isStateful())
		{
			applyTint();
		}
	}
}
