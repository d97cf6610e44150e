/*
 * Base fragment that stores its host, cast to MainInterfaceActivity, in onAttach, and sets its
 * root view to consume every touch once the activity is created.
 */
package com.melretor.reading.readingbook.mainInterfacefragment;

import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.melretor.reading.readingbook.main.MainInterfaceActivity;

public class MainActivityFragment extends Fragment implements View.OnTouchListener {

    /**
     * Null until onAttach runs.
     */
    private MainInterfaceActivity mainActivity;

    public MainInterfaceActivity getMainActivity() {
        return mainActivity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // 拦截根视图的触摸事件，防止点击穿透到下层
        getView().setOnTouchListener(this);
    }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);
        // Throws ClassCastException if the host is any other activity.
        mainActivity = (MainInterfaceActivity) context;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return true;
    }
}
