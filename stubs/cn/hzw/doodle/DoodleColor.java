// 替身：cn.hzw.doodle 涂鸦库的画笔颜色（stand-in for the Doodle library）。
// 一种纯色，或一张位图（用 BitmapShader 描出位图本身，页面图片作颜色即为橡皮擦）。
package cn.hzw.doodle;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Paint;
import android.graphics.Shader;

public class DoodleColor {
    private final int color;
    private final Bitmap bitmap;

    public DoodleColor(int color) {
        this.color = color;
        this.bitmap = null;
    }

    public DoodleColor(Bitmap bitmap) {
        this.color = 0xFF000000;
        this.bitmap = bitmap;
    }

    // 把颜色设到一支笔画的画笔上
    void config(Paint paint) {
        if (bitmap != null) {
            paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        } else {
            paint.setColor(color);
        }
    }
}
