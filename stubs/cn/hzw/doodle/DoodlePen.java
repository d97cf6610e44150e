// 替身：cn.hzw.doodle 涂鸦库的画笔种类（stand-in for the Doodle library）。
// 代码只用画刷；橡皮擦在这里是一支颜色为页面图片的画刷（见 DoodleColor(Bitmap)）。
package cn.hzw.doodle;

public enum DoodlePen {
    BRUSH
}
