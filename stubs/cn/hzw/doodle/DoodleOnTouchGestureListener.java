// 替身：cn.hzw.doodle 涂鸦库的手势监听（stand-in for the Doodle library）。
// 代码只把它交给检测器 DoodleTouchDetector；笔画由 DoodleView 自己按触摸画出。第二个参数是选中监听，代码里总传 null。
package cn.hzw.doodle;

public class DoodleOnTouchGestureListener {

    /**
     * Both arguments are ignored, so unlike the library this gives no pinch zoom, panning or item
     * selection.
     */
    public DoodleOnTouchGestureListener(DoodleView doodleView, Object selectionListener) {
    }
}
