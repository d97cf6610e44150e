/*
 * Shows a translation in a small popup that fades in and rises from below with an overshoot. The
 * message is set once in the constructor through getContentView, so the base class must already
 * have called onCreateContentView by the time super returns.
 */
package com.melretor.reading.readingbook.mainInterfacefragment.readingtextbook;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.TextView;

import com.melretor.reading.readingbook.R;

public class TranslatePopup extends razerdp.basepopup.BasePopupWindow {

    public TranslatePopup(Context context, String msg) {
        super(context);
        setPopupFadeEnable(true);
        setOutSideTouchable(true);
        TextView view = getContentView().findViewById(R.id.translate);
        view.setText(msg);
    }

    @Override
    protected Animator onCreateShowAnimator() {
        // Starts 0.75 × getHeight() below its resting position and rises back, overshooting with tension 6
        // before settling at 0 over 500 ms.
        ObjectAnimator translationY = ObjectAnimator.ofFloat(getDisplayAnimateView(), View.TRANSLATION_Y, getHeight() * 0.75f, 0f);
        translationY.setDuration(500);
        translationY.setInterpolator(new OvershootInterpolator(6));
        return translationY;
    }

    @Override
    public View onCreateContentView() {
        // Inflates the layout holding the translate TextView that the constructor fills.
        return createPopupById(R.layout.popupwindow_translate_magnify);
    }
}
