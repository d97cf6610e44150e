/*
 * Shows the app name full screen as the startup page and, two seconds after its view is built,
 * posts PayEvent 22 on the EventBus for the activity to handle. The delayed task sits on a handler
 * owned by this fragment, and onDestroyView cancels it, so a splash removed early never posts the
 * event.
 */
package com.melretor.reading.readingbook.main;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.melretor.reading.readingbook.R;
import com.melretor.reading.readingbook.utils.PayEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * 启动页: 显示一会儿后发出 PayEvent 22, 由 MainInterfaceActivity 切换到主页或课本选择
 */
public class SplashFragment extends Fragment {

    private Handler handler = new Handler();
    private Runnable finishTask = new Runnable() {
        @Override
        public void run() {
            EventBus.getDefault().post(new PayEvent(22, -1, null));
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = new TextView(getContext());
        view.setText(R.string.app_name);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
        view.setTextColor(Color.parseColor("#FF8C00"));
        view.setGravity(Gravity.CENTER);
        view.setBackgroundColor(Color.WHITE);
        view.setClickable(true);    //挡住下面主页的点击
        // The 2000 ms delay starts again each time the view is recreated, since onDestroyView
        // removes the pending task.
        handler.postDelayed(finishTask, 2000);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        handler.removeCallbacks(finishTask);
    }
}
