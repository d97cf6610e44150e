/*
 * Handles a tap on a word in the problem list. It marks the word used, loads its text into the
 * shared moving block, shows the block and the shield, and leaves the flight to
 * BlockLandingListener on the next layout.
 */
package com.melretor.reading.readingbook.mainInterfacefragment.extendedTesting.wordSortingTest;

import android.view.View;
import android.widget.TextView;

import com.melretor.reading.readingbook.R;
import com.chad.library.adapter.base.BaseQuickAdapter;

class ProblemItemClickListener implements BaseQuickAdapter.OnItemClickListener {

    WordSortingFragment fragment;

    ProblemItemClickListener(WordSortingFragment f){
        fragment = f;
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // Only a free word (state 1) can move, so taps on a used word (state 0) are ignored.
        if (fragment.problemItems.get(position).getState() != 1) return;
        fragment.soundPool.play(fragment.moveClickAddSoundId, 1, 1, 0, 0, 1);

        // The used look appears only when BlockLandingListener calls notifyItemChanged after the
        // flight starts.
        fragment.problemItems.get(position).setState(0);
        ((TextView)fragment.movingBlock.findViewById(R.id.moving_block_text)).setText(fragment.problemItems.get(position).getText());
        fragment.movingBlock.setVisibility(View.VISIBLE);
        // Shown at once, so no second tap starts another flight before layout builds this one.
        fragment.shield.setVisibility(View.VISIBLE);
        fragment.movingBlock.getViewTreeObserver().addOnGlobalLayoutListener(new BlockLandingListener(this, position));
    }
}
