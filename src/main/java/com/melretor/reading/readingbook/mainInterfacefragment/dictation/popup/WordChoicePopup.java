/*
 * Inflates the popupwindow_word_choice layout as the popup's content, lets touches outside it
 * dismiss it, and exposes the answer list so a caller can set its layout manager and adapter.
 */
package com.melretor.reading.readingbook.mainInterfacefragment.dictation.popup;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.melretor.reading.readingbook.R;

import razerdp.basepopup.BasePopupWindow;

public class WordChoicePopup extends BasePopupWindow
{
    RecyclerView answerRecycle;


    public WordChoicePopup(Context context)
    {
        super(context);

        setOutSideTouchable(true);
    }


    @Override
    public View onCreateContentView()
    {
        View layoutView = createPopupById(R.layout.popupwindow_word_choice);

        // Stays null, so getAnswerRecycle returns null, until this method has run.
        answerRecycle = layoutView.findViewById(R.id.answer_recycle);

        return layoutView;
    }


    /**
     * WordSpellFragment calls this straight after construction to attach a LinearLayoutManager and
     * its answer adapter.
     */
    public RecyclerView getAnswerRecycle()
    {
        return answerRecycle;
    }
}
