/*
 * Waits for a returning block to land, then posts ReturnRemoveRunnable 10 ms later on the calling
 * thread's looper, so the problem list is redrawn after the animation callback returns.
 */
package com.melretor.reading.readingbook.mainInterfacefragment.extendedTesting.wordSortingTest;

import android.os.Handler;
import android.view.animation.Animation;

class ReturnAnimationEndListener implements Animation.AnimationListener {

    final ReturnBlockListener returnBlockListener;
    final int index;

    ReturnAnimationEndListener(ReturnBlockListener listener, int i) {
        returnBlockListener = listener;
        // i is the word's slot in problemItems, passed on so ReturnRemoveRunnable redraws that
        // block.
        index = i;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        new Handler().postDelayed(new ReturnRemoveRunnable(this), 10);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
