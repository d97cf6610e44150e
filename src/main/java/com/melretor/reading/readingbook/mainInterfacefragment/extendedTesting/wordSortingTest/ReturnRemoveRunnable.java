/*
 * Runs just after a returning block lands. It redraws the home slot in the problem list, now in
 * state 1, and hides the shield so the lists take taps again.
 */
package com.melretor.reading.readingbook.mainInterfacefragment.extendedTesting.wordSortingTest;

import android.view.View;

class ReturnRemoveRunnable implements Runnable {

    final ReturnAnimationEndListener animationEndListener;

    ReturnRemoveRunnable(ReturnAnimationEndListener listener) {
        animationEndListener = listener;
    }

    @Override
    public void run() {
        animationEndListener.returnBlockListener.listener.problemAdapter.notifyItemChanged(animationEndListener.index);
        animationEndListener.returnBlockListener.listener.fragment.shield.setVisibility(View.GONE);
    }
}
