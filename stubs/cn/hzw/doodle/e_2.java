// 替身：cn.hzw.doodle 涂鸦库的手势监听 e_2（stand-in for the Doodle library）。
// 按下开始一笔，移动延长这一笔，抬起结束；笔画画在它管的 DoodleView 上。
package cn.hzw.doodle;

import android.view.MotionEvent;

public class e_2 {
    private final DoodleView doodleView;

    // 第二个参数是选中监听，代码里总传 null，这里不用
    public e_2(DoodleView doodleView, Object selectionListener) {
        this.doodleView = doodleView;
    }

    void onDown(MotionEvent event) {
        doodleView.startStroke(event.getX(), event.getY());
    }

    void onMove(MotionEvent event) {
        for (int i = 0; i < event.getHistorySize(); i++) {
            doodleView.moveStroke(event.getHistoricalX(i), event.getHistoricalY(i));
        }
        doodleView.moveStroke(event.getX(), event.getY());
    }

    void onUp(MotionEvent event) {
        doodleView.moveStroke(event.getX(), event.getY());
        doodleView.endStroke();
    }
}
