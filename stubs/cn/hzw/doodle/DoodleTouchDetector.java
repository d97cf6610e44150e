// 替身：cn.hzw.doodle 涂鸦库的触摸检测器（stand-in for the Doodle library）。
// 装到 DoodleView 上（setDefaultTouchDetector）它才接收触摸、画笔画；装 null 则不接收。
package cn.hzw.doodle;

import android.content.Context;

public class DoodleTouchDetector {

    public DoodleTouchDetector(Context context, DoodleOnTouchGestureListener listener) {
    }
}
