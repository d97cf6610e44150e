/*
 * Shows the dictation answer layout as a popup that neither the back key nor an outside touch can
 * close. It exposes the answer list and two buttons through getters so a caller can wire them up.
 * The views are looked up in onCreateContentView, so each getter returns null until the popup has
 * built its content.
 */
package com.melretor.reading.readingbook.mainInterfacefragment.dictation;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.melretor.reading.readingbook.R;

import razerdp.basepopup.BasePopupWindow;

public class DictationAnswerPopup extends BasePopupWindow {
    RecyclerView answerRecycler;
    View redoOnceButton;
    View backToContentsButton;

    public DictationAnswerPopup(Context context) {
        super(context);
        // Both closing routes are switched off, so the popup goes away only when a caller
        // dismisses it, for example from one of the two buttons.
        setBackPressEnable(false);
        setOutSideDismiss(false);
    }

    @Override
    public View onCreateContentView() {
        View view = createPopupById(R.layout.popupwindow_dictationword_answer);
        answerRecycler =(RecyclerView)view.findViewById(R.id.answer_recycle);
        redoOnceButton =view.findViewById(R.id.redo_once);
        backToContentsButton= view.findViewById(R.id.back_to_contents);
        return view;
    }

    public RecyclerView getAnswerRecycler() {
        return answerRecycler;
    }

    public View getBackToContentsButton() {
        return backToContentsButton;
    }

    public View getRedoOnceButton() {
        return redoOnceButton;
    }
}
