/*
 * Builds in code a white full-screen page with a welcome line and one button; tapping the button
 * opens the bookshelf popup, seeded with the currently configured book id. The page holds no state
 * of its own: the popup it creates is stored in the hosting activity's bookPopup field, so the
 * activity keeps the reference and can dismiss it later.
 */
package com.melretor.reading.readingbook.main;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.melretor.reading.readingbook.mainInterfacefragment.BookShelfPopup;

/**
 * 首次启动还没有课本时显示在启动页的位置, 打开书架选择课本;
 * 选好后 MainInterfaceActivity.setTextbook 会移除本页
 */
public class TextbookSelectionFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(Color.WHITE);
        root.setClickable(true);    //挡住下面主页的点击

        TextView title = new TextView(getContext());
        title.setText("欢迎使用, 请先选择一本课本");
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        title.setGravity(Gravity.CENTER);
        root.addView(title);

        Button choose = new Button(getContext());
        choose.setText("选择课本");
        choose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //与主页的书架按钮相同, 选中的课本经 PayEvent 23 交给 setTextbook
                MainInterfaceActivity activity = (MainInterfaceActivity) getActivity();
                activity.bookPopup = new BookShelfPopup(activity, activity.getConfig().getBookId());
                activity.bookPopup.showPopupWindow();
            }
        });
        root.addView(choose);
        return root;
    }
}
