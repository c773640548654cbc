/*
 * Slides a button bar out of view on fast downward scrolls of a RecyclerView and back in on fast
 * upward ones, reusing two translate animations built once.
 */
package com.misalia.utils;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

public class RecyclerViewOnScrollListener extends RecyclerView.OnScrollListener {

    private final LinearLayout mButtonLayout;
    private Animation mScrollDown;
    private Animation mScrollUp;

    public RecyclerViewOnScrollListener(LinearLayout buttonLayout) {
        mButtonLayout = buttonLayout;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        if (mButtonLayout == null) return;
        // Animations are built on the first scroll after the bar has a measured height, since that
        // height is the slide distance; later height changes do not resize them.
        if (mButtonLayout.getHeight() <= 0) return;

        if (mScrollDown == null) {
            mScrollDown = new TranslateAnimation(0, 0, 0, mButtonLayout.getHeight());
            mScrollDown.setDuration(350);
            mScrollDown.setFillAfter(true);
        }

        if (mScrollUp == null) {
            mScrollUp = new TranslateAnimation(0, 0, mButtonLayout.getHeight(), 0);
            mScrollUp.setDuration(350);
            mScrollUp.setFillAfter(true);
        }

        // Only steps above 50 pixels trigger; fillAfter holds the bar at the animation's end while
        // its visibility becomes GONE and it stops taking input.
        if (dy > 50 && mButtonLayout.getVisibility() == View.VISIBLE) {
            mButtonLayout.startAnimation(mScrollDown);
            mButtonLayout.setVisibility(View.GONE);
            mButtonLayout.setEnabled(false);
        }
        if (dy < -50 && mButtonLayout.getVisibility() == View.GONE) {
            // Showing waits until the hide animation has ended, so a quick reversal does not cut a
            // slide short; the bar stays hidden until a later upward step.
            if (mScrollDown.hasEnded()) {
                mButtonLayout.startAnimation(mScrollUp);
                mButtonLayout.setVisibility(View.VISIBLE);
                mButtonLayout.setEnabled(true);
            }
        }
    }
}
