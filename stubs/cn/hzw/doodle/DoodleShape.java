// 替身：cn.hzw.doodle 涂鸦库的笔画形状（stand-in for the Doodle library）。代码只用手绘。
package cn.hzw.doodle;

public enum DoodleShape {
    HAND_WRITE
}
