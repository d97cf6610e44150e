/*
 * Waits for the moving block's flight into the answer row to end, then posts AddAnswerRunnable 10
 * ms later on the calling thread's looper. The answer list therefore changes after the animation
 * callback has returned.
 */
package com.melretor.reading.readingbook.mainInterfacefragment.extendedTesting.wordSortingTest;

import android.os.Handler;
import android.view.animation.Animation;

class BlockAnimationEndListener implements Animation.AnimationListener {

    final BlockLandingListener landingListener;

    BlockAnimationEndListener(BlockLandingListener listener) {
        landingListener = listener;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        new Handler().postDelayed(new AddAnswerRunnable(this), 10);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
