/*
 * Builds an about screen showing the installed app version, a fixed two-line text, a return button
 * that pops the back stack, and one line holding two tappable links. The links are spans laid over
 * a single SpannableStringBuilder. Each ClickableSpan opens a URL read from string resources
 * through an ACTION_VIEW intent. A matching ForegroundColorSpan gives each link its color, because
 * the click spans draw no link styling of their own.
 */
package com.melretor.reading.readingbook.mainInterfacefragment.userfragment;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.melretor.reading.readingbook.R;
import com.melretor.reading.readingbook.mainInterfacefragment.MainActivityFragment;

public class AboutFragment extends MainActivityFragment{

    View rootView;

    // Method to get the version name from AndroidManifest.xml
    public static String getVersionName(Context context) {
        try {
            // If the lookup throws, this method returns null, and the caller's string
            // concatenation then shows the text null after the version label.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_about, container, false);



        ((TextView)rootView.findViewById(R.id.codeNameText)).setText("当前版本： "+getVersionName(getMainActivity()));

        ((TextView)rootView.findViewById(R.id.textView4)).setText("快乐\n点读");

        // Find and set up the Return button
        rootView.findViewById(R.id.button_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops the top back stack entry. UserCentralFragment records this screen's add
                // under the name AboutFragment, so this pop removes the screen again.
                getFragmentManager().popBackStack();
            }
        });

        rootView.findViewById(R.id.button_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        //设置超链接文字
        TextView policyLinks = rootView.findViewById(R.id.privacy_policy);
        //完整的描述文字
        SpannableStringBuilder sb = new SpannableStringBuilder();
        //设置用户协议、隐私政策
        String linkText = "服务条款 | 隐私政策";
        // The span offsets below index into this text. Characters 0 to 3 are the terms label, 4 to
        // 6 are the space, bar and space, and 7 to 10 are the policy label. So the ranges [0,4)
        // and [7,11) cover exactly the two labels, and changing the text means changing all four
        // ranges.
        sb.append(linkText);

        //开始响应点击事件的位置
        sb.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                //在此处理点击事件
                getMainActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getMainActivity().getResources().getString(R.string.User_Agreement))));

            }

            /**
             * 过滤父文本框的样式
             * @param ds
             */
            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                // Not calling super leaves out ClickableSpan's default link color and underline,
                // so the color comes only from the ForegroundColorSpan added below.
                ds.setUnderlineText(false);   //设置为无下划线

            }
        }, 0, 4, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        policyLinks.setText(sb);

        //开始响应点击事件的位置
        sb.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                //在此处理点击事件

                getMainActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getMainActivity().getResources().getString(R.string.Privacy_Policy))));
            }

            /**
             * 过滤父文本框的样式
             * @param ds
             */
            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setUnderlineText(false);   //设置为无下划线

            }
        }, 7, 11, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        policyLinks.setText(sb);

        // Two span objects are needed because setting the same span object again on a Spannable
        // moves it, which would leave only the second link colored.
        ForegroundColorSpan highlightColor1 = new ForegroundColorSpan(Color.parseColor("#066F81"));
        ForegroundColorSpan highlightColor2 = new ForegroundColorSpan(Color.parseColor("#066F81"));
        sb.setSpan(highlightColor1, 0, 4, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        sb.setSpan(highlightColor2, 7, 11, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        // Without LinkMovementMethod the TextView does not pass touches to a ClickableSpan. The
        // last setText shows the builder with both click and color spans in place.
        policyLinks.setMovementMethod(LinkMovementMethod.getInstance());
        policyLinks.setText(sb);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
