// 替身：cn.hzw.doodle 涂鸦库的 IDoodle 接口（stand-in for the Doodle library, written from its callers here）。
// 这里只给出 BookPageFragment 读到的笔画数。
package cn.hzw.doodle.core;

public interface IDoodle {
    // 已画笔画的条数
    int getItemCount();
}
