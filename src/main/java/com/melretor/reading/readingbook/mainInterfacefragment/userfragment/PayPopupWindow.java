/*
 * Builds a popup anchored to the bottom of the screen that fades, slides up to show and slides
 * down to dismiss over 200 ms. It inflates a layout holding two payment buttons and exposes them
 * so the caller can attach click handlers.
 */
package com.melretor.reading.readingbook.mainInterfacefragment.userfragment;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;

import com.melretor.reading.readingbook.R;

public class PayPopupWindow extends razerdp.basepopup.BasePopupWindow {

    /**
     * Both stay null until onCreateContentView inflates the layout, so the getters return real
     * views only after that has run.
     */
    private View weixinButton, alipayButton;

    public PayPopupWindow(Context context) {

        super(context);
        setPopupGravity(Gravity.BOTTOM);     //弹窗位于底部
        setPopupFadeEnable(true);
    }

    @Override
    protected Animation onCreateDismissAnimation() {
        return getTranslateVerticalAnimation(0.0f, 1.0f ,200);
    }

    @Override
    protected Animation onCreateShowAnimation() {
        return getTranslateVerticalAnimation(1.0f, 0.0f ,200);
    }


    @Override
    public View onCreateContentView() {
        View view = createPopupById(R.layout.popupwindow_paly);

        weixinButton = view.findViewById(R.id.weixin_paly_button);
        alipayButton = view.findViewById(R.id.zfb_paly_button);
        return view;
    }

    public View getWeixinButton() { return this.weixinButton; }
    public View getAlipayButton() { return this.alipayButton; }
}
