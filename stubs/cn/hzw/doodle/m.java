// 替身：cn.hzw.doodle 涂鸦库的触摸检测器 m（stand-in for the Doodle library）。
// 把 DoodleView 收到的按下、移动、抬起交给手势监听 e_2。
package cn.hzw.doodle;

import android.content.Context;
import android.view.MotionEvent;

public class m {
    private final e_2 listener;

    public m(Context context, e_2 listener) {
        this.listener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                listener.onDown(event);
                break;
            case MotionEvent.ACTION_MOVE:
                listener.onMove(event);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                listener.onUp(event);
                break;
        }
        return true;
    }
}
