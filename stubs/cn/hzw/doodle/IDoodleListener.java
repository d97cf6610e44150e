// 替身：cn.hzw.doodle 涂鸦库的监听接口（stand-in for the Doodle library）。
// DoodleView 在有了尺寸时调 onReady，保存时把合成后的位图交给 onSaved。
package cn.hzw.doodle;

import android.graphics.Bitmap;

import cn.hzw.doodle.core.IDoodle;

public interface IDoodleListener {
    void onSaved(IDoodle doodle, Bitmap bitmap, Runnable runnable);

    void onReady(IDoodle doodle);
}
