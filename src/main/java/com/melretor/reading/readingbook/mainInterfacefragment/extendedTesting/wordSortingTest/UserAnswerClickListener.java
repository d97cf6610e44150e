/*
 * Handles a tap on a word in the answer row. It plays the remove sound, loads the word into the
 * moving block, shows the shield and leaves the return flight to ReturnBlockListener on the next
 * layout. It holds both adapters so the later steps can notify them directly.
 */
package com.melretor.reading.readingbook.mainInterfacefragment.extendedTesting.wordSortingTest;

import android.view.View;
import android.widget.TextView;

import com.melretor.reading.readingbook.R;
import com.chad.library.adapter.base.BaseQuickAdapter;

class UserAnswerClickListener implements BaseQuickAdapter.OnItemClickListener {

    final WordSortingFragment fragment;
    final WordSortingFragment.ProblemFlowAdapter problemAdapter;
    final WordSortingFragment.UserAnswerFlowAdapter userAnswerAdapter;

    UserAnswerClickListener(WordSortingFragment f, WordSortingFragment.ProblemFlowAdapter p, WordSortingFragment.UserAnswerFlowAdapter u) {
        fragment = f;
        problemAdapter = p;
        userAnswerAdapter = u;
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        fragment.soundPool.play(fragment.moveClickDeleteSoundId, 1, 1, 0, 0, 1);

        ((TextView)fragment.movingBlock.findViewById(R.id.moving_block_text)).setText(fragment.userAnswerItems.get(position).getText());
        fragment.movingBlock.setVisibility(View.VISIBLE);
        // Shown at once, so no second tap starts a flight with this index before layout removes it.
        fragment.shield.setVisibility(View.VISIBLE);
        // The tapped item view is passed along so ReturnBlockListener can blank it while the block
        // flies.
        fragment.movingBlock.getViewTreeObserver().addOnGlobalLayoutListener(new ReturnBlockListener(this, position, view));
    }
}
