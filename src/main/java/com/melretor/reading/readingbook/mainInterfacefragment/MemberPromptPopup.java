/*
 * Scaling popup built on BasePopupWindow. It grows from zero to full size around its centre when
 * shown and shrinks back when dismissed, each over 200 ms, with fading enabled. Callers reach the
 * title, message and confirm views through getters to set text and click handling.
 */
package com.melretor.reading.readingbook.mainInterfacefragment;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

import com.melretor.reading.readingbook.R;

import razerdp.basepopup.BasePopupWindow;

/**
 * Popup with a title, a message and a confirm button. The fields are filled only in
 * onCreateContentView(), so the getters return null before it runs.
 */
public class MemberPromptPopup extends BasePopupWindow {
    private TextView messageView;
    private View confirmButton;
    private TextView confirmTextView;
    private TextView titleView;

    public MemberPromptPopup(Context context) {
        super(context);
        // Fading is set in the constructor, so it applies from the first show.
        setPopupFadeEnable(true);
    }

    @Override
    protected Animation onCreateDismissAnimation() {
        // The x and y scales go from 1 to 0, pivoted at half the popup's own width and height, so
        // it collapses toward its centre.
        Animation scale = new ScaleAnimation(1,0,1,0, Animation.RELATIVE_TO_SELF, 0.5f,Animation.RELATIVE_TO_SELF, 0.5f);
        scale.setDuration(200);
        return scale;
    }

    @Override
    protected Animation onCreateShowAnimation() {
        // The mirror of the dismiss animation, scaling from 0 to 1 about the same centre pivot.
        Animation scale = new ScaleAnimation(0,1,0,1, Animation.RELATIVE_TO_SELF, 0.5f,Animation.RELATIVE_TO_SELF, 0.5f);
        scale.setDuration(200);
        return scale;
    }

    @Override
    public View onCreateContentView() {
        View view = createPopupById(R.layout.popup_member_promp_dialog);
        titleView = (TextView) view.findViewById(R.id.title);
        messageView = (TextView) view.findViewById(R.id.message);
        // The confirm button is a plain View, and its label is a separate TextView inside it.
        confirmButton = view.findViewById(R.id.confirmBtn);
        confirmTextView = (TextView) view.findViewById(R.id.confirmBtn_text);
        return view;
    }

    public TextView getMessageView() {
        return messageView;
    }

    public View getConfirmButton() {
        return confirmButton;
    }

    public TextView getConfirmTextView() {
        return confirmTextView;
    }

    public TextView getTitleView() {
        return titleView;
    }
}
