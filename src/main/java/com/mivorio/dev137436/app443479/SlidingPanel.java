/*
 * A LinearLayout panel that takes its duration from a styled attribute and loads the fade
 * animation once, when it is built. It holds a listener that sets the panel to GONE when an
 * animation it is attached to ends. It also holds a SavedState type that parcels one int after the
 * view's base state.
 */
package com.mivorio.dev137436.app443479;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout
{
    private boolean hidden = false;

    private int duration = 300;

    private Animation animation = null;

    public SlidingPanel(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);

        // When the duration attribute is unset, 300 is used, the same value as the field default.
        duration = ta.getInt(R.styleable.SlidingPanel_duration, 300);

        ta.recycle();

        animation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    /**
     * Only onAnimationEnd acts. It sets GONE, so the panel also stops taking layout space instead
     * of just becoming invisible.
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener()
    {

        public void onAnimationEnd(Animation animation)
        {
            setVisibility(View.GONE);
        }

        public void onAnimationRepeat(Animation animation)
        {
        }

        public void onAnimationStart(Animation animation)
        {
        }

    };

    /**
     * The Parcel constructor must read in the same order writeToParcel writes: base state first,
     * then savedValue. CREATOR rebuilds instances through that constructor.
     */
    static class SavedState extends BaseSavedState
    {
        int savedValue;

        private SavedState(Parcel in)
        {
            super(in);
            savedValue = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags)
        {
            super.writeToParcel(out, flags);
            out.writeInt(savedValue);
        }

        public static final Parcelable.Creator<SavedState> CREATOR
            = new Parcelable.Creator<SavedState>()
        {
            public SavedState createFromParcel(Parcel in)
            {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size)
            {
                return new SavedState[size];
            }
        };
    }
}
