/*
 * Shows a modal consent popup whose body text carries two tappable links, each opening a URL read
 * from string resources through an ACTION_VIEW intent. Back press and outside taps are both
 * disabled, so the popup closes only through its buttons. The disagree button finishes the host
 * activity. The consent button gets no listener here and is handed out through getConsentButton
 * for the caller to wire. Showing and dismissing both use a 200 ms scale animation pivoting on the
 * centre.
 */
package com.melretor.reading.readingbook.mainInterfacefragment.userfragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.melretor.reading.readingbook.R;
import com.melretor.reading.readingbook.main.MainInterfaceActivity;

import razerdp.basepopup.BasePopupWindow;

public class PrivacyPolicyPopup extends BasePopupWindow {

    private View disagreeButton;
    private View consentButton;

    private MainInterfaceActivity activity;

    public PrivacyPolicyPopup(Context context) {
        super(context);
        // The cast means the popup can only be built with a MainInterfaceActivity as context; any
        // other context throws ClassCastException here.
        activity = (MainInterfaceActivity) context;
        setPopupFadeEnable(true);
        // With back press and outside dismissal both off, the user cannot skip the choice by
        // pressing back or tapping the dimmed area around the popup.
        setBackPressEnable(false);
        setOutSideDismiss(false);
    }

    @Override
    protected Animation onCreateDismissAnimation() {
        Animation animation;

        // Shrinks from full size to nothing on both axes, pivoting at 0.5 of the view's own width
        // and height, which is its centre.
        animation = new ScaleAnimation(1f, 0f, 1f, 0f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(200);

        return animation;
    }

    @Override
    protected Animation onCreateShowAnimation() {
        Animation animation;
        // Mirror of the dismiss animation: grows from nothing to full size around the same centre
        // pivot.
        animation = new ScaleAnimation(0f, 1f, 0f, 1f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(200);

        return animation;
    }

    @Override
    public View onCreateContentView() {
        View ret = createPopupById(R.layout.popupwindow_privacy_policy);
        consentButton = ret.findViewById(R.id.consentButton);
        disagreeButton = ret.findViewById(R.id.disagreeButton);
        disagreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declining closes the whole host activity, not just the popup.
                getHostActivity().finish();
            }
        });
// 绑定主体文字


        TextView bodyText = ret.findViewById(R.id.body_text);

        final String startPart = "欢迎使用本软件，请您务必认真阅读并充分了解";
        final String middlePart = "《服务条款》";
        final String joinPart = "和";
        final String endPart = "《隐私政策》";
        final String plainText = "中的各项条款，点击同意表示您已阅读并同意全部条款。";
        final String plainTextPart1 = startPart + middlePart;
        final String plainTextEnd = endPart + plainText;
        // The sentence is kept as separate pieces so the span offsets below can be derived from
        // their lengths, not from hand-counted indices.
        final String fullText = plainTextPart1 + joinPart + plainTextEnd;

        SpannableStringBuilder style = new SpannableStringBuilder();
        style.append(fullText);

        // The first link covers exactly middlePart. startPart is 21 characters and middlePart is
        // 6, so the range is [21, 27).
        style.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                getHostActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getHostActivity().getResources().getString(R.string.User_Agreement))));

            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                // Removing the default underline leaves the foreground colour span as the only
                // visual mark of the link.
                ds.setUnderlineText(false);
            }
        }, startPart.length(), plainTextPart1.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        bodyText.setText(style);


        // The second link starts one joinPart after the first and covers exactly endPart.
        style.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                getHostActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getHostActivity().getResources().getString(R.string.Privacy_Policy))));
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setUnderlineText(false);
            }
        }, plainTextPart1.length() + joinPart.length(), plainTextPart1.length() + joinPart.length() + endPart.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        bodyText.setText(style);
        // Both links get the same colour. With plainTextPart1 at 27 characters and joinPart at 1,
        // the second range is [28, 34), matching the second clickable span.
        int colorUserAgreement = Color.parseColor("#7ebdf8");
        int colorPrivacyPolicy = Color.parseColor("#7ebdf8");
        ForegroundColorSpan spanUserAgreement = new ForegroundColorSpan(colorUserAgreement);
        ForegroundColorSpan spanPrivacyPolicy = new ForegroundColorSpan(colorPrivacyPolicy);
        // The colour spans reuse the clickable spans' ranges, so the coloured text is exactly the
        // tappable text.
        style.setSpan(spanUserAgreement, startPart.length(), plainTextPart1.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        style.setSpan(spanPrivacyPolicy, plainTextPart1.length() + joinPart.length(), joinPart.length() + endPart.length() + plainTextPart1.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        // Without LinkMovementMethod, taps on the ClickableSpans are not delivered to their
        // onClick.
        bodyText.setMovementMethod(LinkMovementMethod.getInstance());
        // The final setText after every span is added makes the view show the complete styled
        // text.
        bodyText.setText(style);

        return ret;
    }

    /**
     * Stays null until onCreateContentView has run; the caller attaches the consent behaviour to
     * the returned view.
     */
    public View getConsentButton() {
        return this.consentButton;
    }

    public MainInterfaceActivity getHostActivity() {
        return this.activity;
    }
}
