/*
 * Round summary popup that cannot be closed by the back key or an outside touch, so in the
 * fragment it goes away through the dismiss calls in its redo and back handlers.
 * onCreateContentView inflates the layout and keeps its views, and the getters hand them to the
 * fragment, which fills counts, rate and stars and attaches the button handlers before showing it.
 * It fades and slides vertically in 200 milliseconds.
 */
package com.melretor.reading.readingbook.mainInterfacefragment.fillblank;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.widget.TextView;

import com.melretor.reading.readingbook.R;
import com.willy.ratingbar.ScaleRatingBar;

import razerdp.basepopup.BasePopupWindow;

public class ResultPopup extends BasePopupWindow {

    public ResultPopup(Context context) {
        super(context);
        setBackPressEnable(false);
        setOutSideDismiss(false);
        setPopupFadeEnable(true);
    }

    TextView correctTopicView;
    TextView wrongTopicView;
    ScaleRatingBar ratingBar;

    public TextView getCorrectRateView() {
        return correctRateView;
    }

    public TextView getCorrectTopicView() {
        return correctTopicView;
    }

    TextView correctRateView;
    View redoView;
    View backView;

    public View getBackView() {
        return backView;
    }

    public View getRedoView() {
        return redoView;
    }

    public ScaleRatingBar getRatingBar() {
        return ratingBar;
    }

    public TextView getWrongTopicView() {
        return wrongTopicView;
    }

    @Override
    protected Animation onCreateDismissAnimation() {
        // Slides from its resting place down by its full height when dismissed.
        return getTranslateVerticalAnimation(0.0f, 1.0f, 200);
    }

    @Override
    protected Animation onCreateShowAnimation() {
        // Slides up from one full height below into place when shown.
        return getTranslateVerticalAnimation(1.0f, 0.0f, 200);
    }

    @Override
    public View onCreateContentView() {
        View view = createPopupById(R.layout.popupwindows_evaluation_result);
        ratingBar = (ScaleRatingBar) view.findViewById(R.id.ScaleRatingBar);
        correctTopicView = (TextView) view.findViewById(R.id.correct_topic);
        wrongTopicView = (TextView) view.findViewById(R.id.wrong_topic);
        correctRateView = (TextView) view.findViewById(R.id.correct_rate);
        redoView = view.findViewById(R.id.redo_once);
        backView = view.findViewById(R.id.back_to_contents);
        return view;
    }

}
