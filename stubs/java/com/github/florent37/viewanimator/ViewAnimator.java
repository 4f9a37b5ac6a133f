// Stand-in for the ViewAnimator library's builder (com.github.florent37.viewanimator.ViewAnimator); the library isn't served here.
package com.github.florent37.viewanimator;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects animations of one view and plays them together with Android's animators:
 * ViewAnimator.animate(view).translationY(from, to).duration(ms).custom(update, from, to).onStop(stop).start().
 */
public class ViewAnimator {
    private final View mView;
    private final List<Animator> mAnimators = new ArrayList<>();
    private long mDuration = 300;
    private AnimationListener.Stop mStopListener;

    private ViewAnimator(View view) {
        mView = view;
    }

    /**
     * Takes one view and returns the ViewAnimator itself, whereas the library's animate takes any
     * number of views and returns an AnimationBuilder.
     */
    public static ViewAnimator animate(View view) {
        return new ViewAnimator(view);
    }

    public ViewAnimator translationY(float... y) {
        mAnimators.add(ObjectAnimator.ofFloat(mView, "translationY", y));
        return this;
    }

    /**
     * Runs values through a ValueAnimator and hands each frame's value to update.
     */
    public ViewAnimator custom(final AnimationListener.Update update, float... values) {
        ValueAnimator animator = ValueAnimator.ofFloat(values);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                update.update(mView, (Float) animation.getAnimatedValue());
            }
        });
        mAnimators.add(animator);
        return this;
    }

    public ViewAnimator duration(long duration) {
        mDuration = duration;
        return this;
    }

    public ViewAnimator onStop(AnimationListener.Stop stopListener) {
        mStopListener = stopListener;
        return this;
    }

    public ViewAnimator start() {
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(mAnimators);
        animatorSet.setDuration(mDuration);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (mStopListener != null) {
                    mStopListener.onStop();
                }
            }
        });
        animatorSet.start();
        return this;
    }
}
