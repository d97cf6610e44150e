package com.melretor.reading.readingbook.mainInterfacefragment.extendedTesting.wordSortingTest;

import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.TranslateAnimation;

/**
 * Builds and starts the flight from a source slot to the next answer position, once per tap.
 */
class BlockLandingListener implements ViewTreeObserver.OnGlobalLayoutListener {

    final ProblemItemClickListener listener;
    final int index;

    BlockLandingListener(ProblemItemClickListener listener, int index) {
        this.listener = listener;
        this.index = index;
    }

    @Override
    public void onGlobalLayout() {

        TranslateAnimation animation;
        // An empty row lands the block one spacing in from its top-left. Otherwise the block
        // follows the last answer when getContentRight() is at least that answer's right edge plus three
        // spacings plus the block width. A right edge of 300, width 80 and spacing 2 need 386, and
        // the block lands 304 from the row's left. If not, it starts a new row two spacings below.
        if (listener.fragment.userAnswerItems.size() == 0) {
            animation = new TranslateAnimation(
                    listener.fragment.blockBounds.get(index).getLeft() - listener.fragment.movingBlock.getX(), listener.fragment.userAnswerRecycler.getX() + listener.fragment.itemSpacing - listener.fragment.movingBlock.getX(),
                    listener.fragment.blockBounds.get(index).getTop() - listener.fragment.movingBlock.getY(), listener.fragment.userAnswerRecycler.getY() + listener.fragment.itemSpacing - listener.fragment.movingBlock.getY()
            );
        } else if (listener.fragment.userAnswerLayoutManager.getContentRight() >=
         listener.fragment.userAnswerLayoutManager.findViewByPosition(listener.fragment.userAnswerItems.size() - 1).getRight() + listener.fragment.itemSpacing * 3 + (listener.fragment.blockBounds.get(index).getRight() - listener.fragment.blockBounds.get(index).getLeft())){
            // the block still fits behind the last answer on its row
            animation = new TranslateAnimation(
                listener.fragment.blockBounds.get(index).getLeft() - listener.fragment.movingBlock.getX(), listener.fragment.userAnswerRecycler.getX() + listener.fragment.userAnswerLayoutManager.findViewByPosition(listener.fragment.userAnswerItems.size() - 1).getRight() + listener.fragment.itemSpacing * 2 - listener.fragment.movingBlock.getX(),
                listener.fragment.blockBounds.get(index).getTop() - listener.fragment.movingBlock.getY(), listener.fragment.userAnswerRecycler.getY() + listener.fragment.userAnswerLayoutManager.findViewByPosition(listener.fragment.userAnswerItems.size() - 1).getTop() - listener.fragment.movingBlock.getY()
           );
        } else {
            // start a new row below the last answer
            animation = new TranslateAnimation(
                    listener.fragment.blockBounds.get(index).getLeft() - listener.fragment.movingBlock.getX(), listener.fragment.userAnswerRecycler.getX() + listener.fragment.itemSpacing - listener.fragment.movingBlock.getX(),
                    listener.fragment.blockBounds.get(index).getTop() - listener.fragment.movingBlock.getY(), listener.fragment.userAnswerRecycler.getY() + listener.fragment.itemSpacing * 2 + listener.fragment.userAnswerLayoutManager.findViewByPosition(listener.fragment.userAnswerItems.size() - 1).getBottom() - listener.fragment.movingBlock.getY()
            );
        }

        // The deltas are relative to movingBlock's own position, so each one subtracts its getX or
        // getY.
        animation.setAnimationListener(new BlockAnimationEndListener(this));
        animation.setDuration(200);
        // Keeps the block drawn at the target until the answer list shows the real item.
        animation.setFillAfter(true);
        // Taps stay blocked until AddAnswerRunnable hides the shield.
        listener.fragment.shield.setVisibility(View.VISIBLE);
        listener.fragment.movingBlock.startAnimation(animation);
        // Redraws the source slot in the moved style, since its state was set to 0 on tap.
        listener.fragment.problemRecycler.getAdapter().notifyItemChanged(index);
        // Removed so later layouts don't start another flight.
        listener.fragment.movingBlock.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }
}
