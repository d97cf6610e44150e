/*
 * Flies a word from the answer row back to its home slot in the problem list, on the first layout
 * after the tap. It frees the word, blanks and removes its answer view, and moves the block over
 * 200 ms with the shield up. ReturnAnimationEndListener then carries the home slot onward so it is
 * redrawn and the shield is lowered.
 */
package com.melretor.reading.readingbook.mainInterfacefragment.extendedTesting.wordSortingTest;

import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.melretor.reading.readingbook.R;

class ReturnBlockListener implements ViewTreeObserver.OnGlobalLayoutListener {

    final UserAnswerClickListener listener;
    final int index;
    final View itemView;

    ReturnBlockListener(UserAnswerClickListener l,  int i, View v) {
        listener = l;
        index = i;
        itemView = v;
    }

    @Override
    public void onGlobalLayout() {

        // getIndex was set when the word was placed, so it names the slot in problemItems and
        // blockBounds. State 1 makes the word tappable again, but its view keeps the used look
        // until ReturnRemoveRunnable refreshes it.
        int blockIndex = listener.fragment.userAnswerItems.get(index).getIndex();
        listener.fragment.problemItems.get(blockIndex).setState(1);

        // The start point is the answer view's left and top plus the recycler's X and Y, the same
        // frame as blockBounds. Subtracting the block's own X and Y turns both points into
        // offsets: a recycler at X 16, a view left of 100 and the block at X 0 give a start of
        // 116.
        TranslateAnimation animation = new TranslateAnimation(
                listener.fragment.userAnswerRecycler.getX() + listener.fragment.userAnswerLayoutManager.findViewByPosition(index).getLeft() - listener.fragment.movingBlock.getX(), listener.fragment.blockBounds.get(listener.fragment.userAnswerItems.get(index).getIndex()).getLeft() - listener.fragment.movingBlock.getX(),
                listener.fragment.userAnswerRecycler.getY() + listener.fragment.userAnswerLayoutManager.findViewByPosition(index).getTop() - listener.fragment.movingBlock.getY(), listener.fragment.blockBounds.get(listener.fragment.userAnswerItems.get(index).getIndex()).getTop() - listener.fragment.movingBlock.getY()
        );

        animation.setAnimationListener(new ReturnAnimationEndListener(this, blockIndex));
        animation.setDuration(200);
        animation.setFillAfter(true);
        // Painting the background and the text in one colour blanks the answer view, so only the
        // moving block seems to travel. convert restores the look when the holder is reused.
        itemView.setBackgroundColor(listener.fragment.getResources().getColor(R.color.maincolor));
        ((TextView)itemView.findViewById(R.id.text)).setTextColor(listener.fragment.getResources().getColor(R.color.maincolor));
        listener.userAnswerAdapter.notifyItemRemoved(index);
        listener.fragment.userAnswerItems.remove(index);

        listener.fragment.shield.setVisibility(View.VISIBLE);
        listener.fragment.movingBlock.startAnimation(animation);
        // Removed so the flight starts only once, not on every later layout.
        listener.fragment.movingBlock.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }
}
