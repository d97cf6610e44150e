/*
 * Runs once a block has landed in the answer row. It appends the tapped word to the answers,
 * redraws that row and hides the shield so taps reach the lists again.
 */
package com.melretor.reading.readingbook.mainInterfacefragment.extendedTesting.wordSortingTest;

import android.view.View;

class AddAnswerRunnable implements Runnable {

    final BlockAnimationEndListener animationEndListener;

    AddAnswerRunnable(BlockAnimationEndListener listener) {
        animationEndListener = listener;
    }

    @Override
    public void run() {
        // The stored index is the word's slot in problemItems and blockBounds. ReturnBlockListener
        // reads it to fly the word back home.
        animationEndListener.landingListener.listener.fragment.problemItems.get(animationEndListener.landingListener.index).setIndex(animationEndListener.landingListener.index);
        // The answer list gets the same object, not a copy, so the word keeps state 0 in the
        // problem list while it sits here.
        animationEndListener.landingListener.listener.fragment.userAnswerItems.add(animationEndListener.landingListener.listener.fragment.problemItems.get(animationEndListener.landingListener.index));
        animationEndListener.landingListener.listener.fragment.userAnswerRecycler.getAdapter().notifyDataSetChanged();
        animationEndListener.landingListener.listener.fragment.shield.setVisibility(View.GONE);
    }
}
