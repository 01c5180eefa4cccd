/*
 * Runs as a queued task that starts a stored animation on a view. The view is held only weakly, so
 * the pending task does not keep it alive, and nothing happens once the view has been collected.
 */
package com.mivorio.dev137436.app443479;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter implements Runnable {
    private final WeakReference<View> viewRef;
    private final Animation animation;

    public AnimationStarter(View inner, Animation animation) {
        this.viewRef = new WeakReference<>(inner);
        this.animation = animation;
    }

    @Override
    public final void run() {
        View target = this.viewRef.get();
        Animation anim = this.animation;
        if (target != null && anim != null) {
            // A view that is GONE is skipped, but an INVISIBLE view still gets the animation
            // started.
            if(target.getVisibility() != View.GONE) {
                target.startAnimation(anim);
            }
        }
    }
}
